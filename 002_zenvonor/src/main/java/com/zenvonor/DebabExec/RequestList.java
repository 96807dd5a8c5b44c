package com.zenvonor.DebabExec;

import com.zenvonor.util.Logger;
import com.zenvonor.util.MessageFormatEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An interface to a 'database' of batchprocess requests. Each request is represented by a single xml file in the
 * configured reqest directory of the type: BATCHNUMBER.xml.
 */
public class RequestList {

    /**
     * an entry point for submitting buildposter requests.
     */
    public interface JobSubmitter {
        public void submit( BPRequest request );
    }

    /**
     * Create the singleton request list.
     * @param requestDir the directory on disk which has all the request files.
     * @param submitter  an interface for submitting new requests.
     */
    public static void create( File requestDir, JobSubmitter submitter ) throws IOException {
        // Only the first call has any effect. Later calls keep the existing list and submitter.
        synchronized( RequestList.class ) {
            if( sRequestList == null ) {
                sSubmitter = submitter;
                sRequestList = new RequestList();
            }
        }
    }

    /**
     * Get an individual request based on a known batch number.
     * @param number the batch number for the request.
     * @return the batch process request.
     */
    public BPRequest getRequest( int number ) {
        // mRequests is kept sorted by batch number, and COMPARE_BY_NUMBER compares a bare Integer
        // key against BPRequest entries.
        int index = Collections.binarySearch( mRequests, new Integer( number), COMPARE_BY_NUMBER );
        BPRequest request = null;

        if( index >= 0 ) {
            request = (BPRequest)mRequests.get( index );
        }

        return request;
    }

    /**
     * Get an individual request based on its index in the list. Please don't modify the list but if you do
     * make sure to synchronize on the list.
     * @param index the index in the list to get.
     * @return the batch process request.
     */
    public BPRequest getRequestAt( int index ) {
        return (BPRequest)mRequests.get( index );
    }

    /**
     * Get a count of the number of request managed.
     * @return the request count.
     */
    public int getCount() {
        return mRequests.size();
    }

    /**
     * Get the global request list.
     * @return the list.
     */
    public static RequestList getRequests() {
        return sRequestList;
    }

    /**
     * Get the requests which still need results. Caller is not allowed to make changes to the request list.
     * @return the array of requests.
     */
    public BPRequest[] getActiveRequests() {
        ArrayList active = new ArrayList();
        // The list's own lock, which removals take too.
        synchronized( mRequests ) {
            for( int i = 0 ; i < mRequests.size() ; ++i ) {
                BPRequest request = (BPRequest)mRequests.get( i );
                if( request.needsResults() ) {
                    active.add( request );
                }
            }
        }

        return (BPRequest[])active.toArray( new BPRequest[active.size()] );
    }

    /**
     * Remove the request matching the given the given batch number.
     * @param number the batch number to remove.
     */
    public void removeRequestWithBatchNumber( int number ) throws IOException {
        int index = Collections.binarySearch( mRequests, new Integer( number ), COMPARE_BY_NUMBER );
        // A negative index from a failed search makes removeRequest do nothing.
        removeRequest( index );
    }

    /**
     * Remove the request at the given index.
     * @param index the request index to remove.
     */
    public void removeRequest( int index ) {
        if( index >= 0 ) {
            synchronized( mRequests ) {
                BPRequest request = (BPRequest)mRequests.get( index );
                // The request file is deleted along with the entry, so the next directory scan
                // does not load it again.
                File reqFile = new File( request.getFilePath() );

                if( reqFile.exists() ){
                    reqFile.delete();
                }

                mRequests.remove( index );
            }
        }
    }

    /**
     * Remove all the completed requests.
     */
    public void removeAllCompleted() {
        synchronized( mRequests ) {
            // Iterates backwards so removing by index does not shift the entries not yet visited.
            for( int i = mRequests.size() - 1 ; i >= 0 ; --i ) {
                if( ((BPRequest)mRequests.get( i)).isComplete() ) {
                    removeRequest( i );
                }
            }
        }
    }

    /**
     * Remove all the requests.
     */
    public void removeAll() {
        synchronized( mRequests ) {
            for( int i = mRequests.size() - 1 ; i >= 0 ; --i ) {
                removeRequest( i );
            }
        }
    }

    /**
     * Write the current request list. Currently does nothing.
     */
    public void write() {
    }

    /**
     * Scan the directory for files and load new requests / remove request for cancelled requests.
     * @return false if a shutdown request was found.
     */
    public boolean update() {
        boolean success = true;

        synchronized( this ) {
            // The scan runs only when the directory's modification time has moved past the last
            // one seen.
            if( needsUpdate() ) {
                success = doUpdate();
            }
        }

        return success;
    }

    private RequestList() {
        mRequests = new ArrayList();

        doUpdate();
    }

    private boolean needsUpdate() {
        boolean doUpdate = false;

        // check if we need to read the directory for updates.
        BPPrefs prefs = BPPrefs.getInstance();
        long lastModTime = prefs.getRequestDir().lastModified();
        if( lastModTime > mAccessTime ) { // directory has changed
            mAccessTime = lastModTime;

            doUpdate = true;
        }

        return doUpdate;
    }

    private boolean doUpdate() {
        boolean success = true;

        // get the directory.
        BPPrefs prefs = BPPrefs.getInstance();
        File requestDir = prefs.getRequestDir();

        // A suspend file skips the scan but still reports success, and it takes priority over
        // shutdown.
        if( prefs.getSuspendFile().exists() ) {
            LOGGER.debug( "found suspend" );
            return success;
        }
        else if( prefs.getShutdownFile().exists() ) {
            LOGGER.debug( "found shutdown" );
            // The shutdown file is consumed, so false is reported only once.
            prefs.getShutdownFile().delete();
            return !success;
        }

        // we need to make sure a shutdown command isn't missed if we're just waiting on the last
        // update time. need to wait around until the accesstime is different to the current time.
        while( new Date().getTime() == mAccessTime ) {
            try {
                Thread.sleep( 100 );
            }
            catch( InterruptedException e ) {
                ;
            }
        }

        // lock during updates.
        synchronized( mRequests ) {
            // remove any requests whose files seem to have gone (maybe cancelled via some manual method?)
            for( Iterator itor = mRequests.iterator() ; itor.hasNext() ; ) {
                BPRequest request = (BPRequest)itor.next();
                File reqFile = new File( request.getFilePath() );
                if( !reqFile.exists() ) {
                    LOGGER.debug( "removing request " + request.getBatchNumber() );
                    itor.remove();
                }
            }

            // scan the directory for request changes.
            File[] requestFiles = requestDir.listFiles();
            // listFiles returns null if the directory cannot be read; there is nothing to scan then.
            for( int i = 0 ; requestFiles != null && i < requestFiles.length ; ++i ) {
                Matcher m = REQUEST_FILE_PATTERN.matcher( requestFiles[i].getName() );
                if( m.matches() ) {
                    try {
                        int batchNumber = Integer.parseInt( m.group( 1 ) );
                        int index = Collections.binarySearch( mRequests, new Integer( batchNumber ), COMPARE_BY_NUMBER );
                        // An "N.rm" file cancels a known request. For an unknown batch number, the
                        // stray rm file is simply deleted.
                        if( m.group( 2 ).equals( "rm" ) ) { // change of state to cancelled?
                            LOGGER.debug( "found cancel file for " +batchNumber );
                            if( index < 0 ) {
                                requestFiles[i].delete();
                            }
                            else {
                                BPRequest request = (BPRequest)mRequests.get( index );
                                request.cancel();
                            }
                        }
                        else { // new request?
                            if( index < 0 ) {
                                LOGGER.debug( "creating request " +batchNumber );
                                BPRequest request = BPRequest.create( batchNumber );
                                if( request != null ) {
                                    // Inserting at the binary search point keeps the list sorted.
                                    // Only requests that report a new job are handed to the
                                    // submitter.
                                    mRequests.add( -(index + 1), request );
                                    if( request.isNewJob() ) {
                                        LOGGER.debug( "queueing request " + batchNumber );
                                        sSubmitter.submit( request );
                                    }
                                }
                            }
                        }
                    }
                    catch( Exception ex ) {
                        // An error on one file is logged, and the rest of the directory is still
                        // scanned.
                        LOGGER.error( "Exception in RequestList.Update", ex );
                    }
                }
            }
        }

        return success;
    }

    private static class RequestComparer implements Comparator {

        public int compare( Object a, Object b ) {
            return getValue( a ).compareTo( getValue( b ) );
        }

        private Integer getValue( Object value ) {
            if( value instanceof Integer ) {
                return (Integer)value;
            }
            else if( value instanceof BPRequest ) {
                return new Integer( ((BPRequest)value).getBatchNumber() );
            }

            // Only Integer keys and BPRequest values can be compared. Anything else throws, and a
            // null throws NullPointerException from toString.
            throw new IllegalArgumentException( MessageFormatEx.format( "Invalid argument to RequestCompare: {0}", value.toString() ) );
        }
    }

    private ArrayList mRequests = null;
    /**
     * Starts at the epoch, so the first needsUpdate always finds a newer directory time.
     */
    private long       mAccessTime = new Date( 0 ).getTime();

    private static final Pattern REQUEST_FILE_PATTERN = Pattern.compile( "^(\\d+)\\.(xml|rm)$" );
    private static final RequestComparer COMPARE_BY_NUMBER = new RequestComparer();

    private static RequestList sRequestList = null;
    private static JobSubmitter sSubmitter = null;

    private static final Logger LOGGER = Logger.getLogger( RequestList.class );
}
