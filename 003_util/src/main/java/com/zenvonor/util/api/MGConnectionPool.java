package com.zenvonor.util.api;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A MGConnectionPool manages a pool of Media Generators and allows the acquisition of Managed Connections of these
 * Media Generator pools.
 */
public class MGConnectionPool
{
	/**
	 * Creates a new (empty) MGConnectionPool.
	 */
	public MGConnectionPool()
	{
		super();
		mMediaGenerators = new LinkedList();
		mTimer = new Timer(true);
		// The daemon timer lets the JVM exit while the pool is alive; every 100 ms it retries
		// pools marked invalid.
		mTimer.schedule(new DoTimer(), 100, 100);
	}

	/**
	 * Creates a connection from the list of MediaGenerators, picking them in turn.
	 *
	 * @return MGManagedConnection A managed connection.
	 * @throws Exception When no connection could be made.
	 */
	public MGManagedConnection getConnection() throws Exception
	{
		return getConnection(null);
	}

	/**
	 * Creates a connection from the list of MediaGenerators, taking only those from the host list given. If the
	 * host list is null, any MediaGenerator in the pool may be used; they are picked in turn.
	 *
	 * @param hostlist The host list. This is a list of strings containing valid host names. These hosts must have
	 *                    been added (as media generators) prior to calling this method.
	 * @return MGManagedConnection A managed connection to a MediaGenerator whose host name matches one of the names in
	 *         the list.
	 * @throws Exception When no connection could be made.
	 */
	public MGManagedConnection getConnection(String[] hostlist) throws Exception
	{
		return getNextConnection(hostlist);
	}

	/**
	 * Returns an enumeration of the valid connections to the MediaGenerator pool. This enumeration may not contain
	 * all possible connections, but only those that are valid at the time this call is made.
	 *
	 * @return Enumeration An enumeration of connections.
	 */
	public Enumeration getEnumerator()
	{
		synchronized(this)
		{
			// Snapshot under the lock, so the enumeration is unaffected by later add or remove
			// calls.
			return new MGMediaGenerators(new LinkedList(mMediaGenerators));
		}
	}

	/**
	 * Returns a linked list of generators in the connection pool.
	 *
	 * @return LinkedList     A list of generators in the pool.
	 */
	public LinkedList getGeneratorPools()
	{
		synchronized(this)
		{
			return new LinkedList(mMediaGenerators);
		}
	}

	/**
	 * Returns the status objects for the generators in the pool.
	 *
	 * @return LinkedList     A list of status nodes.
	 */
	public LinkedList getStatus()
	{
		// Status calls run outside the lock on a copy, so a slow generator does not block the
		// pool.
		LinkedList generators;
		synchronized(this)
		{
			generators = new LinkedList(mMediaGenerators);
		}
		LinkedList resp = new LinkedList();
		for(int i = 0; i < generators.size(); ++i)
		{
			MGPool p = (MGPool) generators.get(i);
			resp.add(p.getStatus());
		}
		return resp;
	}

	/**
	 * This sets the list of media generators.
	 *
	 * @param generatorList    A comma delimited list of MediaGenerators and thier ports.
	 *			(host1:port1,host2:port2,host3)
	 */
	public void setMediaGenerators(String generatorList) throws Exception
	{
		try
		{
			generatorList = generatorList.trim();
			if(generatorList.length() == 0)
			{
				synchronized(this)
				{
					if(mMediaGenerators.size() != 0) 
						mMediaGenerators.clear();
				}
			}
			else
			{
				String[] generators = generatorList.split(",");
				String[] hostNames = new String[generators.length];
				int[] ports = new int[generators.length];
				int[] sysPorts = new int[generators.length];
				for(int i = 0; i < generators.length; ++i)
				{
					String s = generators[i].trim();
					// Defaults when the entry omits ports: "host1" gives 9877 and 9878,
					// "host1:5000" gives 5000 and 9878.
					ports[i] = 9877;
					sysPorts[i] = 9878;
					String[] hostPort = s.split(":");
					if(hostPort == null || hostPort.length == 0 ||
						hostPort.length > 3)
					{
						// Caught below and rethrown with the format message, as are number parse
						// errors.
						throw new Exception();
					}
					hostNames[i] = hostPort[0].trim();
					if(hostPort.length > 1)
						ports[i] = Integer.parseInt(hostPort[1].trim());
					if(hostPort.length > 2)
						sysPorts[i] = Integer.parseInt(hostPort[2].trim());
				}

				synchronized(this) 
				{
					// Resets round robin so the next pick starts at the first generator.
					mCurrent = -1;
					boolean[] addHost = new boolean[hostNames.length];
					MGPool[] removeGenerator = 
						new MGPool[mMediaGenerators.size()];
					for(int i = 0; i < hostNames.length; ++i)
						addHost[i] = true;
					for(int i = 0; i < mMediaGenerators.size(); ++i)
						removeGenerator[i] = (MGPool)mMediaGenerators.get(i);

					// Existing pools are matched by host and port only; a changed sysmon port
					// alone keeps the old pool.
					for(int i = 0; i < hostNames.length; ++i)
					{
						for(int j = 0; j < mMediaGenerators.size(); ++j)
						{
							MGPool p = (MGPool)mMediaGenerators.get(j);
							if(p.match(hostNames[i], ports[i]))
							{
								removeGenerator[j] = null;
								addHost[i] = false;
								break;
							}
						}
					}
					// Removal and addition happen after matching so the indexes in removeGenerator
					// stay aligned with the list.
					for(int i = 0; i < removeGenerator.length; ++i)
					{
						if(removeGenerator[i] != null)
							mMediaGenerators.remove(removeGenerator[i]);
					}
					for(int i = 0; i < addHost.length; ++i)
					{
						if(addHost[i])
							add(hostNames[i], ports[i], sysPorts[i]);
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any failure, including a null list, surfaces as this format message and loses the
			// original cause.
			throw new Exception("MediaGenerator Hosts must be of the format hostname[:port[:sysmonport]][,hostname2[:port...]]");
		}
	}

	/**
	 * Adds a new MediaGenerator (not persistent) to the MediaGenerator pool.
	 *
	 * @param hostname The host name of the MediaGenerator.
	 * @param port     The port on the Media Generator.
	 * @param sysPort    The sysmon port on the Media Generator.
	 */
	public void add(String hostname, int port, int sysPort)
	{
		synchronized(this)
		{
			for(int i = 0; i < mMediaGenerators.size(); ++i)
			{
				MGPool p = (MGPool)mMediaGenerators.get(i);
				// Duplicate host and port pairs are ignored, so the first sysmon port given wins.
				if(p.match(hostname, port)) return;
			}
			mMediaGenerators.add(new MGPool(hostname, port, sysPort));
			mCurrent = -1;
		}
	}

	/**
	 * Removes the MediaGenerator (not persistent) from the MediaGenerator pool.
	 *
	 * @param hostname The host name of the MediaGenerator.
	 * @param port     The port on the Media Generator.
	 */
	public void remove(String hostname, int port)
	{
		synchronized(this)
		{
			for(int i = 0; i < mMediaGenerators.size(); ++i)
			{
				MGPool p = (MGPool)mMediaGenerators.get(i);
				if(p.match(hostname, port))
				{
					mMediaGenerators.remove(i);
					break;
				}
			}
			mCurrent = -1;
		}
	}

	/**
	 * A null host list matches every host; host names compare without regard to case.
	 */
	private static boolean matchesHostList(String[] hostlist, String host)
	{
		if(hostlist == null) return true;
		for(int j = 0; j < hostlist.length; ++j)
		{
			if(host.equalsIgnoreCase(hostlist[j])) return true;
		}
		return false;
	}

	/**
	 * The first pass walks each pool once, starting after the last one used; failing pools are
	 * invalidated.
	 */
	private MGManagedConnection getNextConnection(String[] hostlist)
		throws Exception
	{
		synchronized(this)
		{
			int total = mMediaGenerators.size();
			if(total > 0)
			{
				for(int i = 0; i < total; ++i)
				{
					// Wraps mCurrent, for example with 3 pools the sequence is 0, 1, 2, 0.
					if(++mCurrent >= total) mCurrent = 0;
					MGPool p = (MGPool) mMediaGenerators.get(mCurrent);
					if(matchesHostList(hostlist, p.getHostName()) && 
						p.isValid())
					{
						try
						{
							MGManagedConnection conn = p.getConnection();
							if(conn == null) 
								p.invalidate();
							else
								return conn;
						}
						catch(Exception ex)
						{
							// Failure for some other reason.
							p.invalidate();
						}
					}
				}
				// The second pass retries every matching pool, invalid ones included, before
				// giving up.
				for(int i = 0; i < total; ++i)
				{
					MGPool p = (MGPool) mMediaGenerators.get(i);
					if(matchesHostList(hostlist, p.getHostName()))
					{
						MGManagedConnection c = p.retryConnection();
						if(c != null)
						{
							mCurrent = i;
							return c;
						}
					}
				}
				throw new Exception("Could not establish a connection to any MediaGenerator.");
			}
			throw new Exception("Media Generator Pool is empty");
		}
	}

	private void resurrectDeadPools() throws IOException
	{
		// Unlocked size check is only a shortcut; the copy below is taken under the lock.
		if(mMediaGenerators.size() == 0) return;

		LinkedList current;
		synchronized(this)
		{
			current = new LinkedList(mMediaGenerators);
		}

		for(int i = 0; i < current.size(); ++i)
		{
			MGPool p = (MGPool) current.get(i);
			if(!p.isValid())
			{
				// The retry connection is closed at once; only its success matters here.
				MGManagedConnection c = p.retryConnection();
				if(c != null) c.close();
			}
		}
	}

	/**
	 * This class provides an enumeration of all the MediaGenerators in a MediaGenerators group.
	 *
	 * It classifies the state as of a certain state in time.
	 */
	public class MGMediaGenerators implements Enumeration
	{
		/**
		 * Creates a new MediaGenerators enumeration of all the MediaGenerator pools.
		 */
		public MGMediaGenerators(LinkedList generators)
		{
			mGenerators = generators.iterator();
			// Looks one element ahead so hasMoreElements can answer without opening a connection.
			findNext();
		}

		public boolean hasMoreElements()
		{
			return (mNextElement != null);
		}

		public Object nextElement()
		{
			Object resp = mNextElement;
			// Each nextElement opens the next connection; pools whose connection attempt throws
			// are skipped.
			if(mNextElement != null) findNext();
			return resp;
		}

		private void findNext()
		{
			while(mGenerators.hasNext())
			{
				MGPool p = (MGPool)mGenerators.next();
				if(p.isValid())
				{
					try
					{
						mNextElement = p.getConnection();
						return;
					}
					catch(Exception ex)
					{
					}
				}
			}
			mNextElement = null;
		}

		private Iterator mGenerators;			
		private Object	mNextElement;
	}

	private int mCurrent = -1;

	private LinkedList mMediaGenerators;
	private Timer mTimer;

	class DoTimer extends TimerTask
	{
		public void run()
		{
			try
			{
				resurrectDeadPools();
			}
			catch(Exception ex)
			{
			}
		}
	}
}
