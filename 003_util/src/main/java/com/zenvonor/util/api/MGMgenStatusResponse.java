package com.zenvonor.util.api;

import com.zenvonor.util.BinaryStreamReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The MGMgenStatusResponse is a response to a status request. It provides
 * status and availability information of the media generator.
 */
public class MGMgenStatusResponse extends MGResponse
{
	/**
	 * The thread status information.
	 */
	public class ThreadStatus
	{
		/**
		 * Comments give byte offsets in the binary record; strings have a 2-byte length prefix.
		 */
		public long	id;					// 00-03
		public long executions;			// 04-07
		public long priority;			// 08-0B
		public long threadUpTime;		// 0C-0F	
		public long jobUpTime;			// 10-13
		public long timeSinceLastPing;	// 14-17
		public String status;			// 18-19 Length
										// .. Status
		public String clientType;		// 1A-1B Length
										// .. Client Type
	}	

	/**
	 * Called by MGMgenStatusRequest.
	 */
	MGMgenStatusResponse(MGRequest req, boolean discard)
		throws IOException, MGException
	{
		// The third argument selects a different response construction in MGResponse.
		super(req, discard, true);
	}

	/**
	 * Returns the session id for this server execution.
	 */
	public long getSessionId() throws MGException
	{
		return getLongParam("SessionId");
	}

	/**
	 * Returns the time the server has been running since it was launched.
	 */
	public double getUpTime() throws MGException
	{
		return getDoubleParam("UpTime");
	}

	/**
	 * Returns the current time of the server.
	 */
	public long getCurrentTime() throws MGException
	{
		return getLongParam("CurrentTime");
	}

	/**
	 * Returns the total number of requests processed since the server was
	 * launched.
	 */
	public int getRequestCount() throws MGException
	{
		return getIntParam("ReqCount");
	}

	/**
	 * Returns the total number of requests that have been errors since the
	 * server was launched.
	 */
	public int getErrorCount() throws MGException
	{
		return getIntParam("ErrCount");
	}

	/**
	 * Returns the total number of generations since the server was launched.
	 */
	public int getGenerationCount() throws MGException
	{
		return getIntParam("GenCount");
	}

	/**
	 * Get the thread status information from the status message.
	 *
	 * @throws IOException Thrown if the packet stream is invalid.
	 */
	public ThreadStatus[] getThreadStatus() throws IOException
	{
		MGParameterMap params = getParameterMap();
		byte[] buf = (byte[]) params.get("ThreadStatus");
		// Null means the server sent no thread data, which differs from an empty array.
		if(buf == null || buf.length <= 0) return null;
		BinaryStreamReader reader = new BinaryStreamReader(
			new ByteArrayInputStream(buf), true);
		long version = reader.readFourByteInt();	// 00
		// Only layout version 0x00020000 is understood; any other raises an IOException.
		if(version != 0x00020000L)
			throw new IOException("Unexpected thread status response version number");
		int count = reader.readTwoByteInt();
		ThreadStatus[] r = new ThreadStatus[count];
		for(int i = 0; i < count; ++i)
		{
			r[i] = new ThreadStatus();
			// Field reads must follow the record's byte order exactly; reordering corrupts every
			// later record.
			r[i].id = reader.readFourByteInt();
			r[i].executions = reader.readFourByteInt();
			r[i].priority = reader.readFourByteInt();
			r[i].threadUpTime = reader.readFourByteInt();
			r[i].jobUpTime = reader.readFourByteInt();
			r[i].timeSinceLastPing = reader.readFourByteInt();
			r[i].status = reader.read2ByteLengthString();
			r[i].clientType = reader.read2ByteLengthString();
		}
		return r;
	}

	/**
	 * Get the list of thread ids that are available.
	 *
	 * @throws IOException Thrown if the packet stream is invalid.
	 */
	public long[] getThreadAvailability() throws IOException
	{
		MGParameterMap params = getParameterMap();
		byte[] buf = (byte[]) params.get("ThreadAvail");
		if(buf == null || buf.length <= 0) return null;
		BinaryStreamReader reader = new BinaryStreamReader(
			new ByteArrayInputStream(buf), true);
		// A 2-byte count followed by that many 4-byte thread ids.
		int count = reader.readTwoByteInt();
		long[] r = new long[count];
		for(int i = 0; i < count; ++i)
			r[i] = reader.readFourByteInt();
		return r;
	}
}
