package com.zenvonor.util.api;

import java.io.IOException;
import java.util.LinkedList;

/**
 * Keeps reusable connections for one host and port. A null queue marks the pool invalid until a
 * status check or a retry builds a new one.
 */
public class MGPool
{
	private String mHostName;
	private int mPort, mSystemMonitorPort;
	private ConnectionQueue mConnections;
	
	public MGPool(String host, int port, int sysport)
	{
		mHostName = host;
		mPort = port;
		mSystemMonitorPort = sysport;
		// A pool starts out valid, with an empty queue.
		mConnections = new ConnectionQueue(this);
	}
	
	public void setPoolConnectionTimeout(int milliseconds)
	{
		this.mPoolConnectionTimeout = milliseconds;
	}
	
	public int getPoolConnectionTimeout()
	{
		return this.mPoolConnectionTimeout;
	}
	
	public String getHostName()
	{
		return mHostName;
	}
	
	public int getPort()
	{
		return mPort;
	}
	
	public int getSysMonitorPort()
	{
		return mSystemMonitorPort;
	}
	
	public MGMediaGeneratorStatus getStatus()
	{
		MGMediaGeneratorStatus status = new MGMediaGeneratorStatus(mHostName, mPort);
		try
		{
			status.update();
			
			// If we can make the request, we can safely assume the server is valid again
			synchronized (this)
			{
				// A successful status update builds a fresh queue only if the pool had been
				// invalidated, so idle connections already in the queue are kept.
				if (mConnections == null)
				{
					mConnections = new ConnectionQueue(this);
				}
			}	
		}
		catch (Exception ex)
		{
			// Make sure future requests get a re-check from the server
			status.mErrorMessage = ex.getMessage();
			// Status failures invalidate the pool, so getConnection throws until a later status
			// check or retryConnection builds a new queue.
			invalidate();		
		}
		return status;
	}
	
	public boolean match(String host, int port)
	{
		return ((host == null ? mHostName == null : host.equals(mHostName)) && port == mPort);
	}
	
	boolean isValid()
	{
		synchronized (this)
		{
			return (mConnections != null);
		}
	}
	
	void invalidate()
	{
		synchronized(this)
		{
			mConnections = null;
		}
	}
	
	MGManagedConnection getConnection() throws Exception
	{
		synchronized (this)
		{
			try
			{
				// If the pool has been invalidated, mConnections is null and this throws; the
				// catch leaves the pool invalid and rethrows.
				return mConnections.getConnection(mHostName, mPort);
			}
			catch(Exception ex)
			{
				mConnections = null;
				throw ex;
			}
		}
	}
	
	MGManagedConnection retryConnection()
	{
		synchronized (this)
		{
			// Only an invalid pool is retried. A valid pool returns null here, so callers cannot
			// tell that case apart from a failed reconnect.
			if (mConnections == null)
			{
				MGConnection c = null;
				try {
					c = new MGConnection(mHostName, mPort, mPoolConnectionTimeout);
				}
				catch (Exception ex)
				{
					return null;
				}
				
				// The new queue is installed only after the direct connection succeeds, so a
				// failed retry leaves the pool invalid.
				mConnections = new ConnectionQueue(this);
				return new MGManagedConnection(c, mConnections);	
			}
			return null;
		}
	}
	
	
	class ConnectionQueue
	{
		private LinkedList mQueue = new LinkedList();
		private MGPool mPool;
		
		public ConnectionQueue(MGPool pool)
		{
			mPool = pool;
		}
		
		synchronized MGManagedConnection getConnection(String host, int port) throws IOException
		{
			if (mQueue.size() > 0)
			{
				// The most recently added connection comes from the tail; if its ping fails it is
				// closed and a new connection is opened.
				MGConnection conn = (MGConnection)mQueue.removeLast();
				if (conn.ping() == true)
				{
					return new MGManagedConnection(conn, this);
				}		
				conn.close();
			}
			MGConnection c = new MGConnection(host, port, mPoolConnectionTimeout);
			return new MGManagedConnection(c, this);
		}
		
		void putConnection(MGManagedConnection conn) throws IOException
		{
			// Healthy connections go to the head, while getConnection takes from the tail, so the
			// queue works as first in, first out. The pool is invalidated outside the queue's lock,
			// as getConnection takes the pool's lock before the queue's.
			if (conn.getConnection().getConnectionError() == false)
			{
				synchronized (this)
				{
					mQueue.addFirst(conn.getConnection());
				}
			}
			else
			{
				conn.getConnection().close();
				// One failed connection invalidates the whole pool, not just that connection.
				mPool.invalidate();
			}
		}
	}
	
	/**
	 * Connect timeout in milliseconds, 30000 = 30 s by default; it is read when each new
	 * connection is made.
	 */
	private int mPoolConnectionTimeout = 30000;

}
