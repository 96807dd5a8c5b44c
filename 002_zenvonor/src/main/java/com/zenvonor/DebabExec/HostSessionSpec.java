/*
 * Pairs a HostSpec with a session id, where 0 means not yet known. getSessionId fetches the id
 * lazily over a fresh connection and caches it. DebabPathManager compares these ids and uses
 * getIpAddress to name its vfs files.
 */
package com.zenvonor.DebabExec;

import com.zenvonor.util.api.MGConnection;

import java.net.UnknownHostException;

/**
 * A class which manages creating a connection to an ultima host, id and session.
 */
public class HostSessionSpec {

    public HostSessionSpec( String hostString ) {
        mHost = new HostList.HostSpec( hostString );
        mSessionId = 0;
    }

    public HostSessionSpec( HostList.HostSpec host, long sessionId ) {
        mHost = host;
        mSessionId = sessionId;
    }

    public String getName() {
        return mHost.hasPort() ? mHost.getHost() + ":" + mHost.getPort() : mHost.getHost();
    }

    public HostList.HostSpec getHost() {
        return mHost;
    }

    /**
     * Falls back to "unknown" when name resolution fails, so the address-based vfs file name then
     * uses that text.
     */
    public String getIpAddress() {
        String ipString = "unknown";
        try {
            ipString = mHost.getIpAddress();
        }
        catch( UnknownHostException ex ) {
            // ignore
        }

        return ipString;
    }

    public void setSessionId( long sessionId ) {
        mSessionId = sessionId;
    }

    /**
     * A failed request leaves the id at 0, so the next call reconnects and retries. The connection
     * is always handed to closeConnection, and is null if getConnection threw.
     */
    public long getSessionId() {
        if( mSessionId == 0 ) {
            MGConnection conn = null;
            try {
                conn = mHost.getConnection();
                mSessionId = conn.requestSessionId();
            }
            catch( Exception e ) {
                // ignore
            }
            finally {
                BPRequest.closeConnection( conn );
            }
        }
        return mSessionId;
    }

    private HostList.HostSpec mHost;
    private long mSessionId;
}
