package com.zenvonor.util.api;

import java.io.IOException;

/**
 * A ManagedConnection wraps a connection to the Media Generator that belongs to a MGConnectionPool.
 */
public class MGManagedConnection
{
	/**
	 * Closes the connection. This returns the connection to the connection pool from which it came.
	 * The connection will no longer be valid.
	 */
	public void close()
		throws IOException		// On io error.
	{
		// Cleanup runs before the connection goes back to the queue; afterwards this object is
		// unusable and any call throws NullPointerException.
		mConnection.cleanup();
		mQueue.putConnection(this);
		mConnection = null;
	}

	/**
	 * Returns the host name of this connection.
	 *
	 * @return String	The host name.
	 */
	public String getHostName()
	{
		return mConnection.getHostName();
	}

	/**
	 * Returns the port number of this connection.
	 *
	 * @return int	The port number.
	 */
	public int getPort()
	{
		return mConnection.getPort();
	}

	/**
	 * Returns the connection timeout.
	 *
	 * @return int	The connection timeout.
	 */
	public int getConnectionTimeout()
	{
		return mConnection.getConnectionTimeout();
	}

	/**
	 * Creates a general request to the Media Generator.
	 */
	public MGRequest createRequest()
		throws IOException
	{
		return mConnection.createRequest();
	}

	/**
	 * Creates a batch request.
	 */
	public MGBatch createBatch()
		throws MGException, IOException
	{
		return mConnection.createBatch();
	}

	/**
	 * Creates a batch request with the given name.
	 */
	public MGBatch createBatch(String batchName)
		throws MGException, IOException
	{
		return mConnection.createBatch(batchName);
	}

	/**
	 * Creates a hotfolder request for the given subcommand.
	 */
	public MGHotFolderRequest createHotFolderRequest(String subCommand)
		throws IOException
	{
		return mConnection.createHotFolderRequest(subCommand);
	}

	/**
	 * Requests a file from the Media Generator's remote filestore.
	 */
	public MGFileResponse requestFile(String path)
		throws MGException, IOException
	{
		return mConnection.requestFile(path);
	}

	/**
	 * Requests a file from the Media Generator's remote filestore. It requests from the file
	 * at the given offset.
	 */
	public MGFileResponse requestFile(String path, int offset)
		throws IOException, MGException
	{
		return mConnection.requestFile(path, offset);
	}

	/**
	 * Gets the status of a batch that has been sent, but not completed
	 *
	 * @param id		The uid of the batch
	 *
	 * @return MGBatchStatusResponse	The batch status.
	 */
	public MGBatchStatusResponse batchStatus(int id)
		throws MGException, IOException
	{
		return mConnection.batchStatus(id);
	}

	/**
	 * Return information about the batches that are currently executing.
	 */
	public MGBatchesExecutingResponse batchesExecuting()
		throws MGException, IOException
	{
		return mConnection.batchesExecuting();
	}

	/**
	 * Aborts an ongoing batch execution.
	 */
	public void batchAbort(int batchId, String batchName)
		throws IOException
	{
		mConnection.batchAbort(batchId, batchName);
    }
    
    
    /**
     * Requests a session id from the Media Generator.
     * 
     * @return  A session id.
     * @throws MGException  If thrown an error occured.
     */
    public long requestSessionId() throws MGException
    {
        return mConnection.requestSessionId();
    }

	MGManagedConnection(MGConnection conn, MGPool.ConnectionQueue pool)
	{
		mConnection = conn;
		mQueue = pool;
	}

	MGConnection getConnection() { return mConnection; }

	protected void finalize() throws Throwable
	{
		// Returns a connection the caller forgot to close when this object is collected; close
		// sets mConnection to null, so this never returns it twice.
		if(mConnection != null)
			close();
	}

	private MGConnection mConnection;
	private MGPool.ConnectionQueue mQueue;
}
