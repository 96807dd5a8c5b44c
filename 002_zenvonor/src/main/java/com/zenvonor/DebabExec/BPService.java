package com.zenvonor.DebabExec;

import com.zenvonor.util.BlockingQueue;
import com.zenvonor.util.Logger;
import com.zenvonor.util.MessageFormatEx;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Batch Processor Background Service. This class provides the background processing component for
 * the client application. The main function starts the worker threads used for processing and a
 * response thread that updates the status of active requests.
 * To ensure that only one instance of this process is running we grab a lock file for exclusive use.
 */
public class BPService
{
  static final int kResponseCheckInterval = 10000;
  
	private static Logger LOGGER = null;
	private static BPService sService = null;
	
	/**
	 * Loading the preferences here also fails fast; any error exits the process before main runs.
	 */
	static
	{
		try
		{
			Logger.configViaProperties( BPPrefs.getPropsInstance() );
			LOGGER = Logger.getLogger( BPService.class );
		}
		catch( Exception ex )
		{
			LOGGER = null;
			System.err.println( "Exception occurred." );
			ex.printStackTrace();
			System.exit( 1 );
		}
	}
	
  public static void main( String args[] )
  {
  	if ( LOGGER == null )
  		return;
  	
    FileOutputStream lockOut = null;
    FileLock lock = null;

    try
    {
      // An exclusive lock on the lock file allows one running service; if tryLock returns null,
      // another instance holds it and main exits quietly.
      File lockFile = BPPrefs.getInstance().getLockFilePath();
      lockOut = new FileOutputStream( lockFile );
      FileChannel channel = lockOut.getChannel();
      lock = channel.tryLock();
      if ( lock != null )
      {
      	// The lock file is deleted only on a normal JVM exit.
      	lockFile.deleteOnExit();
        try
        {
          sService = new BPService( args );
          sService.run();
        }
        catch ( Exception error )
        {
        	LOGGER.error( "BatchService terminated unexpectedly", error );
        }
      }
    }
    catch ( Exception ex )
    {
    	LOGGER.error( "Failed to start because: " + ex.getMessage() );
    }
    finally
    {
      // The lock is released before its stream is closed, and errors on release are ignored
      // because the process is ending anyway.
      try
      {
        if ( lock != null )
          lock.release();
        if ( lockOut != null )
          lockOut.close();
      }
      catch ( Exception ex )
      {
        // not much we can do here...
      }
    }
  }
  
  public static BPService getService()
  {
    return sService;
  }
  
  /**
   * A leftover shutdown file is removed first, or the service could stop as soon as it starts.
   */
  private BPService( String args[] ) throws IOException
  {
    File shutdownFile = BPPrefs.getInstance().getShutdownFile();
    if ( shutdownFile.exists() )
    	shutdownFile.delete();
    
    // Get client id automatically, based on hostname.
    String clientId = InetAddress.getLocalHost().getCanonicalHostName();
    LOGGER.info( "Client id is " + clientId );
    BPPrefs.getInstance().setClientId( clientId );
  }
  
  private BlockingQueue mRequestQueue;
  private Thread[] mWorkerThreads;
  private int mBufferSize;

  /**
   * Workers and the response thread are daemons, so they end when this loop exits after update()
   * returns false.
   */
  private void run() throws Exception
  {
  	LOGGER.info( "BPService Started" );
    
    BPPrefs prefs = BPPrefs.getInstance();
    mRequestQueue = new BlockingQueue();
    mBufferSize = prefs.getFileBufferSize();
    
    LOGGER.debug( "Creating worker threads" );
    
    int numThreads = prefs.getThreadCount();
      mWorkerThreads = new Thread[ numThreads ];
      for ( int i = 0; i < numThreads; i++ )
      {
		// Each worker blocks on the shared queue and runs one request at a time; thread count
		// comes from server.threads, default 1.
		mWorkerThreads[ i ] = new Thread( new WorkerThread() );
		mWorkerThreads[ i ].setName( "worker" + i );
		mWorkerThreads[ i ].setDaemon( true ); // kill the thread with the app
		mWorkerThreads[ i ].start();
      }
    
    LOGGER.debug( "Creating RequestList" );
    
    RequestList.create( prefs.getRequestDir(), new SubmitRequest() );
    
    // Status server
    StatusServer statusServer = new StatusServer( RequestList.getRequests() );
    statusServer.start();
    
    // response checker - updates pending statuses
    Thread responseThread = new Thread( new ResponseThread() );
    responseThread.setDaemon( true );
    responseThread.start();
    
    boolean running = true;
    while ( running && mRequestQueue != null )
    {
      try
      {
        running = RequestList.getRequests().update();
      }
      catch ( Exception ioError )
      {
      	LOGGER.error( "Failed to update requests", ioError );
      }
      
      try
      {
		Thread.sleep( 500 ); // sleep for half a second
      }
      catch ( InterruptedException threadError )
      {
        // Nothing we can do here...
      }
    }

    statusServer.stop();
    
  	LOGGER.info( "BPService Terminated" );
  }

	private class SubmitRequest
    implements RequestList.JobSubmitter
  {
    /**
     * The request is marked queued before it is enqueued, so a worker never takes it in an earlier
     * state.
     */
    public void submit( BPRequest newJob )
    {
      newJob.setRequestQueued();
      mRequestQueue.enqueue( newJob );
    }
  }
	
	private class WorkerThread
    implements Runnable
  {
    public void run()
    {
      String threadName = Thread.currentThread().getName();
      LOGGER.debug( MessageFormatEx.format( "Worker thread {0} started", threadName ) );
      try
      {
        // An exception from one request is logged and the worker moves to the next.
        while ( mRequestQueue != null )
        {
          BPRequest request = (BPRequest) mRequestQueue.dequeue();
          try
          {
          	LOGGER.info( MessageFormatEx.format( "Executing request {0}", request.getBatchName() ) );
            request.execute( mBufferSize );
          }
          catch ( Exception ex )
          {
          	LOGGER.error( MessageFormatEx.format( "Error occured executing request {0}", request.getBatchName() ), ex );
          }
        }
      }
      catch ( InterruptedException stopped )
      {
        // An interrupt while waiting for a request ends the worker.
      }
      finally
      {
      	LOGGER.info( "Worker thread exiting..." );
      }
    }
  }

  private class ResponseThread
    implements Runnable
  {
    public void run()
    {
      LOGGER.debug( "Response thread started" );
      
      // Polls active requests every kResponseCheckInterval ms (10 seconds); errors are logged and
      // the loop waits as after any other pass.
      while ( true )
      {
        try
        {
          BPRequest[] activeRequests = RequestList.getRequests().getActiveRequests();
          for ( int i = 0; i < activeRequests.length; i++ )
          {
          	activeRequests[ i ].updateStatus();
          }
        }
        catch ( Exception generalError )
        {
        	LOGGER.error( "ResponseThread error: " + generalError.getMessage(), generalError );
        }

        try
        {
          Thread.sleep( kResponseCheckInterval );
        }
        catch ( InterruptedException threadError )
        {
          // Nothing we can do here...
        }
      }
    }
  }
}
