package com.zenvonor.util.api;

import com.zenvonor.util.internal.MessageParameter;
import com.zenvonor.util.internal.MessageSink;
import com.zenvonor.util.internal.MessageSource;

import java.net.Socket;

/**
 * Gets the simple status of a media generator.
 */
public class MGMediaGeneratorStatus
{
	public String mHost;
	public int	  mPort;

	public MGMediaGeneratorStatus(String hostName, int port)
	{
		mHost = hostName;
		mPort = port;
	}

	/**
	 * Uses a separate socket with no pool involvement; it has no timeout, so an unresponsive host
	 * can block this call.
	 */
	void update()
		throws Exception // On communication error.
	{
		// Connect our socket
		Socket socket = new Socket(mHost, mPort);

		try
		{
			// Send our request. Which is really just a command with no values.
			MessageSource source = new MessageSource(socket.getOutputStream(), "GetMgenStatus", MGRequest.getClientType());
			source.endMessage();

			// Get the response command.
			MessageSink resp = new MessageSink(socket.getInputStream());
			MessageParameter p = resp.getNextParam();
			while(p != null)
			{
				if(p.getKey().equals("UpTime"))
					mUpTime = Double.parseDouble(p.getValue());
				else if(p.getKey().equals("ReqCount"))
					mReqCount = Integer.parseInt(p.getValue());
				else if(p.getKey().equals("ErrCount"))
					mErrCount = Integer.parseInt(p.getValue());
				else if(p.getKey().equals("GenCount"))
					mGenCount = Integer.parseInt(p.getValue());
				else if(p.getKey().equals("error"))
				{
					resp.endMessage();
					socket.close();
					// A reply carrying an "error" key ends the read and becomes the exception message.
					throw new Exception(p.getValue());
				}
				p = resp.getNextParam();
			}

			// We're done
			resp.endMessage();
			socket.close();
		}
		finally
		{
			// The socket is closed on a bad value or a failed read as well.
			socket.close();
		}
	}

	/**
	 * Never throws; on failure mErrorMessage is set and the counters keep their defaults, uptime
	 * -1.
	 */
	public static MGMediaGeneratorStatus getStatus(String hostName, int port)
	{
		MGMediaGeneratorStatus stats = new MGMediaGeneratorStatus(hostName, port);
		try
		{
			stats.update();
		}
		catch(Exception ex)
		{
			stats.mErrorMessage = ex.getMessage();
		}
		return stats;
	}

	public String mErrorMessage = null;
	public double mUpTime = -1;
	public int	  mReqCount = 0;
	public int	  mErrCount = 0;
	public int	  mGenCount = 0;
}
