package com.zenvonor.DebabExec;

import com.zenvonor.util.FileEx;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Converts between local and host paths.
 */
public class DebabPathManager {

    private static volatile DebabPathManager manager = null;

    private Hashtable vfsCache = new Hashtable();

    /**
     * Get the singleton instance.
     * @return the path manager.
     */
    public static DebabPathManager getInstance() {
        if( manager == null ) {
            // Double-checked locking on the class object; the field is volatile, so the first
            // check sees a fully built instance.
            synchronized( DebabPathManager.class ) {
                if( manager == null ) {
                    manager = new DebabPathManager();
                }
            }
        }

        return manager;
    }

    private DebabPathManager() {
        ; // empty
    }

    /**
     * Convert a local path to a path on the ultima host.
     * @param filePath the local path.
     * @param host     the host to convert to.
     * @return the path on the host, or null if the paths can't be mapped.
     */
    public String mapPathToVFS( String filePath, HostSessionSpec host ) throws IOException {
        File file = new File( filePath );
        VFSSpec vfs = findVfsRoot( file, host );
        if( vfs == null )
            return null;

        return vfs.mapPath( file );
    }

    static String stripSpecifier( String vfsPath ) {
        // indexOf returns -1 when there is no colon, so start becomes 0 and the whole string is
        // kept. For "vol:/a/b" start is 4, it is bumped past the slash, and the result is "a/b".
        int start = vfsPath.indexOf( ":" ) + 1;
        // charAt throws on an empty string, or when the colon is the last character.
        char c = vfsPath.charAt( start );
        if( c == '/' || c == '\\' ) {
            start++;
        }

        return (start != 0)? vfsPath.substring( start ) : vfsPath;
    }

    private VFSSpec findVfsRoot( File file, HostSessionSpec spec ) throws IOException {
        // Walks up from a file to its nearest existing directory, because vfs marker files live
        // only in directories.
        while( file != null && !file.isDirectory() ) {
            file = file.getParentFile();
        }

        // if we've hit the top then we can't find a vfs
        if( file == null ) {
            return null;
        }

        // see if we've got a cached entry for the vfs
        String path = file.getCanonicalPath();
        // A cached entry is only reused while its session id still matches the host's. Otherwise
        // it is dropped and the disk is checked again.
        if( vfsCache.containsKey( path ) ) {
            VFSSpec vfsSpec = (VFSSpec)vfsCache.get( path );
            if( vfsSpec.matchesHost( spec ) ) {
                return vfsSpec;
            }

            // no look we thought it was still valid, remove it.
            vfsCache.remove( path );
        }

        // see if this directory's vfs matches the host
        FileEx vfsFileEx = new FileEx( path + "/.mgvfs/s_" + spec.getIpAddress() + ".vfs" );
        if( vfsFileEx.exists() ) {
            try {
                String vfsData = vfsFileEx.read();
                String[] vfsDetails = vfsData.split( "," );
                // A non-numeric id or a missing second field throws, and the catch below then
                // falls through to the parent directory.
                if( Long.parseLong( vfsDetails[0] ) == spec.getSessionId() ) {
                    VFSSpec vfsSpec = new VFSSpec( file, spec, vfsDetails[1] );
                    vfsCache.put( path, vfsSpec );

                    return vfsSpec;
                }

                // seems we found a vfs file, but it doesn't match the active session so remove it.
                vfsFileEx.delete();
            }
            catch( Exception ex ) {
                // ignore: we'll try and find a vfs in the parent directory
            }
       }

        // Recurses toward the filesystem root, and returns null once getParentFile gives null.
        return findVfsRoot( file.getParentFile(), spec );
    }

    private static class VFSSpec {

        private String root;
        private String vfs;

        private HostSessionSpec host;

        VFSSpec( File vfsRoot, HostSessionSpec host, String vfs ) throws IOException{
            this.root = vfsRoot.getCanonicalPath();
            this.vfs = vfs;
            this.host = host;
        }

        VFSSpec( File vfsRoot, HostSessionSpec host ) throws IOException {
            this.root = vfsRoot.getCanonicalPath();
            this.host = host;
            this.vfs = null;
        }

        boolean matchesHost( HostSessionSpec host ) {
            return host.getSessionId() == this.host.getSessionId();
        }

        /**
         * Assumes the file lies under root. The root prefix is cut off by length, so "/r/x/y" with
         * root "/r" becomes "vfs:/x/y".
         */
        String mapPath( File file ) throws IOException {
            String path = file.getCanonicalPath();
            return vfs + ":" + path.substring( root.length() );
        }
    }
}
