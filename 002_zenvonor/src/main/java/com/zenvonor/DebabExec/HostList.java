package com.zenvonor.DebabExec;

import com.zenvonor.util.Logger;
import com.zenvonor.util.MessageFormatEx;
import com.zenvonor.util.api.MGConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of valid ultima hosts.
 */
public class HostList {

    private static volatile HostList mHosts = null;

    private ArrayList mHostList = new ArrayList();

    private static final Logger LOGGER = Logger.getLogger( HostList.class );

    /**
     * A class which manages creating a connection to an ultima host or id.
     */
    public static class HostSpec {

        /**
         * Create a new host specification.
         * @param hostString a host which can be given names like: 'host.example', 'host.example:8787', '127.0.0.1' etc.
         */
        public HostSpec( String hostString ) {
            // Only the first colon splits host from port, and a non-numeric port throws
            // NumberFormatException.
            int colIndex = hostString.indexOf( ':' );
            if( colIndex == -1 ) {
                hostName = hostString;
            }
            else {
                hostName = hostString.substring( 0, colIndex );
                port = Integer.parseInt( hostString.substring( colIndex + 1 ) );

                hasPort = true;
            }
        }

        public boolean hasPort(){
            return hasPort;
        }

        public int getPort() {
            // Without an explicit port, 9877 is still returned, but a warning is logged.
            if( !hasPort )
                LOGGER.warn( "Request for port when default should be used!" );

            return port;
        }

        public String getHost() {
            return hostName;
        }

        public String getIpAddress() throws UnknownHostException {
            // The resolved address is cached after the first successful lookup. A lookup failure
            // leaves it null, so the next call retries.
            if( ipAddress == null ) {
                if( hostName.equals( "localhost" ) ) {
                    ipAddress = InetAddress.getLocalHost().getHostAddress();
                }
                else {
                    ipAddress = InetAddress.getByName( hostName ).getHostAddress();
                }
            }

            return ipAddress;
        }

        public MGConnection getConnection() throws IOException {
            // With no explicit port, MGConnection chooses its own default port.
            if( hasPort ) {
                return new MGConnection( hostName, port );
            }

            return new MGConnection( hostName );
        }

        private String hostName;
        private int    port = 9877;

        private boolean hasPort = false;

        private String ipAddress = null;
    }

    public static HostList getInstance() {
        if( mHosts == null ) {
            synchronized( HostList.class ) {
                if( mHosts == null ) {
                    mHosts = new HostList();
                }
            }
        }

        return mHosts;
    }

    /**
     * Determine if a host is valid by searching the known hosts, then by trying to connect to it.
     * @param hostString the host to search for.
     * @return true if the host is valid.
     * @throws DebabExecException if the host string can't be verified.
     */
    boolean validateHost( String hostString ) throws DebabExecException {
        // mHostList must stay sorted case-insensitively for binarySearch. Insertion at -(index+1)
        // keeps that order.
        int index = Collections.binarySearch( mHostList, hostString, String.CASE_INSENSITIVE_ORDER );
        if( index >= 0 ) {
            return true;
        }

        // doesn't appear to be in the list so try connecting to the host.
        MGConnection thisHost = null;
        try {
            thisHost = new HostSpec( hostString ).getConnection();
            thisHost.close();
            // Cleared after close so the finally block does not close the connection a second
            // time.
            thisHost = null;

            // Only hosts that accepted a connection are remembered, so later checks skip the
            // network.
            mHostList.add( -(index + 1), hostString );

            return true;
        }
        catch( Exception ex ) {
            LOGGER.info( ex.getMessage() );
        }
        finally {
            // Closes the connection if the constructor succeeded but close was never reached.
            BPRequest.closeConnection( thisHost );
        }

        // Reached only when connecting failed, with the cause already logged at info level.
        throw new DebabExecException( "Failed to connect to host \"{0}\"", hostString );
    }

    private HostList() {
        ;// empty
    }
}
