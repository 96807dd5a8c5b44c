package com.zenvonor.util.api.sysmon;

import com.zenvonor.util.StringConvert;
import com.zenvonor.util.internal.MessageParamType;
import com.zenvonor.util.internal.MessageParameter;
import com.zenvonor.util.internal.MessageSink;
import com.zenvonor.util.internal.MessageSource;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MGSysMon implements Comparable
{
	public static final int MgenStart = 0;
	public static final int MgenStop = 1;
	public static final int MgenRestart = 2;

	public static final int WwwStart = 3;
	public static final int WwwStop = 4;
	public static final int WwwRestart = 5;

	public static final int MgenRunning = 0;
	public static final int MgenDead = 1;
	public static final int MgenStopped = 2;
	public static final int MgenUnavailable = 3;

	private static final int SocketTimeoutMs = 10000;
	private static final String VersionUnknown = "Unknown";
	private static final String VersionConnecting = "Trying to connect...";
	private static final String CheckCredentialsCommand = "xxx";
	private static final String SetCredentialsCommand = "xx1";
	private static final String UsernameParam = "yyy";
	private static final String UsernameTextParam = "yy1";
	private static final String PasswordParam = "zzz";
	private static final String PasswordTextParam = "zz1";

	private String Ip = "127.0.0.1";
	private int MonitorPort = getDefaultSystemMonitorPort();

	private int Status = MgenUnavailable;
	private String Version = VersionConnecting;
	private long UpTime = 0;
	private long TotalRequests = 0;
	private long TotalGenerations = 0;
	private long TotalErrors = 0;

	private String LastMGError = null;

	private boolean mPrintStackOnException = true;

	private Credentials Credentials = null;
	private Credentials.Provider CredentialsProvider = null;

	public MGSysMon(Credentials.Provider provider)
	{
		CredentialsProvider = provider;
	}

	public MGSysMon(String server, Credentials.Provider provider)
	{
		this(provider);
		set(server);
	}

	public MGSysMon(String host, int port, Credentials.Provider provider)
	{
		this(provider);
		set(host, port);
	}

	public void destroy()
	{

	}

	public Credentials getCredentials()
	{
		return Credentials;
	}

	/**
	 * Ordering and equality use only the address, so two monitors on different ports of the same
	 * host compare equal. hashCode is not overridden to match.
	 */
	public int compareTo(Object o)
	{
		if (!(o instanceof MGSysMon))
			return 1;

		MGSysMon other = (MGSysMon) o;
		return Ip.compareTo(other.Ip);
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof MGSysMon))
			return false;

		MGSysMon other = (MGSysMon) o;
		return Ip.equals(other.Ip);
	}

	public final void setIp(String ip)
	{
		Ip = ip;
	}

	public final String getIp()
	{
		return Ip;
	}

	public final void setPrintStackOnException(boolean value)
	{
		mPrintStackOnException = value;
	}

	public final void setMonitorPort(int port)
	{
		MonitorPort = port;
	}

	public final int getMonitorPort()
	{
		return MonitorPort;
	}

	public final synchronized int getStatus()
	{
		return Status;
	}

	public final synchronized String getVersion()
	{
		return Version;
	}

	public final synchronized long getUpTime()
	{
		return UpTime;
	}

	public final synchronized long getTotalRequests()
	{
		return TotalRequests;
	}

	public final synchronized long getTotalGenerations()
	{
		return TotalGenerations;
	}

	public final synchronized long getTotalErrors()
	{
		return TotalErrors;
	}


	/**
	 * Opens its own connection. Any failure, including a non-numeric ServiceStatus, gives
	 * MgenUnavailable. Server code 1 maps to stopped, 2 to running, and any other code to
	 * unavailable.
	 */
	private final int getMgenStatus()
	{
		int mgenStatus = MgenUnavailable;
		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "StatusService", null);
			msgSrc.addParam("ServiceName", "_MGEN_");
			msgSrc.endMessage();
			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			MessageParameter param;
			while((param = msgSnk.getNextParam()) != null)
			{
				if ( param.getKey().equals("ServiceStatus") )
				{
					switch(Integer.parseInt(param.getValue()))
					{
						case 1:
							mgenStatus = MgenStopped;
							break;
						case 2:
							mgenStatus = MgenRunning;
							break;
						default:
							mgenStatus = MgenUnavailable;
					}
					break;
				}
			}
			msgSnk.endMessage();
		}
		catch( Exception exception )
		{

		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
		return mgenStatus;
	}

	/**
	 * Every field is reset before the request, so a partial reply leaves zeros rather than stale
	 * values. Any exception after the reset sets Version to "Unknown" and keeps the other values
	 * reached so far. Status comes from a separate connection made first. An "error" reply
	 * downgrades it to dead, except when the service is already reported stopped.
	 */
	public final synchronized void updateStats()
	{
		Socket mgSocket = null;
		try
		{
			Status = getMgenStatus();
			Version = VersionConnecting;
			UpTime = 0;
			TotalRequests = 0;
			TotalGenerations = 0;
			TotalErrors = 0;

			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "ServerStatus", null);
			msgSrc.endMessage();
			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			MessageParameter param;
			while((param = msgSnk.getNextParam()) != null)
			{
				if ( param.getKey().equals("VersionParam") )
				{
					Version = param.getValue();
				}
				else if ( param.getKey().equals("UpTime") )
				{
					// Counters are parsed as int and then widened to long. A value above
					// Integer.MAX_VALUE throws, which ends up as the "Unknown" version.
					UpTime = Integer.parseInt(param.getValue());
				}
				else if ( param.getKey().equals("ReqCount") )
				{
					TotalRequests = Integer.parseInt(param.getValue());
				}
				else if ( param.getKey().equals("GenCount") )
				{
					TotalGenerations = Integer.parseInt(param.getValue());
				}
				else if ( param.getKey().equals("ErrCount") )
				{
					TotalErrors = Integer.parseInt(param.getValue());
				}
				else if ( param.getKey().equals("error") )
				{
					if (Status != MgenStopped)
						Status = MgenDead;
				}
				else
				{
					System.err.println("Got unexpected message " + param.getKey());
				}
			}
			msgSnk.endMessage();
		}
		catch( Exception exception )
		{
			Version = VersionUnknown;
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
	}

	public final String getWebServerStatus()
	{
		String webStatusMsg = "";
		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "StatusService", null);
			msgSrc.addParam("ServiceName", "_WEBSERVER_");
			msgSrc.endMessage();
			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			MessageParameter param;
			while((param = msgSnk.getNextParam()) != null)
			{
				if ( param.getKey().equals("ServiceStatus") )
				{
					if (param.getType() == MessageParamType.Block)
					{
						byte[] msgBytes = new byte[param.getLength()];
						msgSnk.readBlockData(msgBytes, param.getLength());
						webStatusMsg = StringConvert.toString(msgBytes);
					}
					else
					{
						webStatusMsg = param.getValue();
					}
					break;
				}
				else if ( param.getKey().equals("error") )
				{
					webStatusMsg = param.getValue();
					System.out.println("Error: " + webStatusMsg);
				}
			}
			msgSnk.endMessage();
		}
		catch( Exception exception )
		{

		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
		return webStatusMsg;
	}

	public final void controlService(int command)
	{
		// Credentials are obtained before the command is checked, so an unknown command can still
		// trigger the provider's login before returning without sending anything.
		Credentials credentials = ensureCredentials();
		if (credentials == null)
			return;

		Socket mgSocket = null;
		try
		{
			String commandStr = null;
			String serviceName = null;

			if(command == MgenStart)
			{
				commandStr = "StartService";
				serviceName = "_MGEN_";
			}
			else if(command == MgenStop)
			{
				commandStr = "StopService";
				serviceName = "_MGEN_";
			}
			else if(command == MgenRestart)
			{
				commandStr = "RestartService";
				serviceName = "_MGEN_";
			}
			else if(command == WwwStart)
			{
				commandStr = "StartService";
				serviceName = "_WEBSERVER_";
			}
			else if(command == WwwStop)
			{
				commandStr = "StopService";
				serviceName = "_WEBSERVER_";
			}
			else if(command == WwwRestart)
			{
				commandStr = "RestartService";
				serviceName = "_WEBSERVER_";
			}
			else
				return;

			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), commandStr, null);
			msgSrc.addParam("ServiceName", serviceName);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			msgSnk.endMessage();
		}
		catch( Exception exception )
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
	}

	/**
	 * Reads parameters until the wanted key appears or the stream ends. The body may come as a raw
	 * block or as a plain value. Each "error" seen on the way overwrites LastMGError, which is
	 * cleared at the start so a message never carries over from an earlier call. Returns null when
	 * the key never arrives.
	 */
	private final String getBlockStringParam(MessageSink msgSnk, String paramName)
		throws IOException
	{
		String msgStr = null;
		MessageParameter recvParam;
		LastMGError = null;
		for ( ; (recvParam = msgSnk.getNextParam()) != null ; )
		{
			if(recvParam.getKey().equals(paramName))
			{
				if(recvParam.getType() == MessageParamType.Block)
				{
					byte[] msgBytes = new byte[recvParam.getLength()];
					msgSnk.readBlockData(msgBytes, recvParam.getLength());
					msgStr =  StringConvert.toString(msgBytes);
				}
				else
				{
					msgStr = recvParam.getValue();
				}
				break;
			}
			else if (recvParam.getKey().equals("error"))
			{
				LastMGError = recvParam.getValue();
				System.out.println("Error: " + LastMGError);
			}
		}
		return msgStr;
	}

	/**
	 * A null key means a plain check, which needs no login. A key triggers an install, which
	 * requires credentials. Any exception turns into a fixed failure string, while a reply without
	 * LicenseStatus returns null.
	 */
	public final String checkInstallLicense(byte[] licenseKey)
	{
		Credentials credentials = null;
		if (licenseKey != null)
		{
			credentials = ensureCredentials();
			if(credentials == null)
				return "Not logged in";
		}

		String result = null;
		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);

			String issueStr = (licenseKey == null) ? "LicenseCheck" : "LicenseInstall";

			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), issueStr, null);
			if (licenseKey != null)
			{
				msgSrc.addBlockParam("License", licenseKey, licenseKey.length);
				msgSrc.addParam(UsernameParam, credentials.getUsername());
				msgSrc.addParam(PasswordParam, credentials.getPassword());
			}
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			result = getBlockStringParam(msgSnk, "LicenseStatus");
			msgSnk.endMessage();
		}
		catch( Exception exception )
		{
			result = "License Check Failed";
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
		return result;
	}
	public final String checkLicense()
	{
		return checkInstallLicense(null);
	}

	public final String installLicense(byte[] licenseKey)
	{
		return checkInstallLicense(licenseKey);
	}

	public final Vector getFonts()
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return null;

		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);

			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "FontList", null);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			String msgStr = getBlockStringParam(msgSnk, "FontListParam");
			msgSnk.endMessage();

			if(msgStr == null)
				return null;

			// The reply alternates lines: a key line, then a value line. A trailing key with no
			// value line is dropped. Because the tokenizer merges consecutive \r and \n, blank
			// lines are skipped and would shift the pairing.
			Vector fonts = new Vector();
			StringTokenizer tokenizer = new StringTokenizer(msgStr, "\r\n");
			String fontKey = "";
			var expectKey = true;
			while(tokenizer.hasMoreElements())
			{
				String entry = tokenizer.nextToken();
				if(expectKey)
				{
					fontKey = entry;
					expectKey = false;
				}
				else
				{
					fonts.add(new MGFontInfo(fontKey, entry));
					expectKey = true;
				}
			}

			return fonts;
		}
		catch(Exception exception)
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
			return null;
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
	}

	public final Vector getPlugins()
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return null;

		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);

			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "PluginList", null);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			String msgStr = getBlockStringParam(msgSnk, "PluginListParam");
			msgSnk.endMessage();

			if(msgStr == null)
				return null;

			Vector plugins = new Vector();
			StringTokenizer tokenizer = new StringTokenizer(msgStr, "\r\n");
			var expectKey = true;
			String pluginKey = "";
			while(tokenizer.hasMoreElements())
			{
				String entry = tokenizer.nextToken();
				if(expectKey)
				{
					pluginKey = entry;
					expectKey = false;
				}
				else
				{
					// One value line may name several entries separated by '|'. Each entry becomes
					// a separate MGPluginInfo under the same key.
					StringTokenizer subTok = new StringTokenizer(entry, "|");
					while(subTok.hasMoreElements())
					{
						String subEntry = subTok.nextToken();
						plugins.add(new MGPluginInfo(pluginKey, subEntry));
					}
					expectKey = true;
				}
			}

			return plugins;
		}
		catch( Exception exception )
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
			return null;
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
	}

	public final Vector getLogFiles(boolean isSystem)
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return null;

		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);

			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "LogFileList", null);
			msgSrc.addIntParam("LogScope", isSystem ? 1 : 2);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			String msgStr = getBlockStringParam(msgSnk, "LogFileListParam");
			msgSnk.endMessage();

			if(msgStr == null)
				return null;

			Vector logFiles = new Vector();
			// Each log file takes three lines: name, size, and last-modified time in seconds. The
			// time is multiplied by 1000 to give milliseconds, for example 1700000000 becomes
			// 1700000000000. An entry is added only after its third line, so an incomplete final
			// group is dropped.
			StringTokenizer tokenizer = new StringTokenizer(msgStr, "\n");
			int logFileMember = 0;
			MGLogFile currentLogFile = new MGLogFile();
			while(tokenizer.hasMoreElements())
			{
				String nextToken = tokenizer.nextToken();
				switch(logFileMember)
				{
				 case 0:
					currentLogFile = new MGLogFile();
					currentLogFile.setIp(Ip);
					currentLogFile.setLogName(nextToken);
					break;
				 case 1:
					currentLogFile.setLogSize(Long.parseLong(nextToken));
					break;
				 case 2:
					currentLogFile.setLastModified(Long.parseLong(nextToken) * 1000);
					logFiles.add(currentLogFile);
					break;
				}
				logFileMember = (logFileMember + 1) % 3;
			}

			return logFiles;
		}
		catch( Exception exception )
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
			return null;
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
	}

	public final String getLogFile(boolean isSystem, String logName)
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return "";

		String logStr = "";
		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);

			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "GetLogFile", null);
			msgSrc.addIntParam("LogScope", isSystem ? 1 : 2);
			msgSrc.addParam("LogName", logName);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			logStr = getBlockStringParam(msgSnk, "LogFileParam");
			msgSnk.endMessage();

			// LastMGError is the last error seen while reading this reply, and may be null.
			if(logStr == null)
				logStr = "Could not read log file: " + LastMGError;
		}
		catch( Exception exception )
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
			logStr = "Error reading log file: " + exception.getMessage();
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
		return logStr;
	}

	public final boolean clearLogFile(boolean isSystem, String logName)
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return false;

		boolean OK = false;
		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "ClearLogFile", null);

			msgSrc.addIntParam("LogScope", isSystem ? 1 : 2);
			msgSrc.addParam("LogName", logName);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			// Success is assumed unless an "error" parameter arrives. An empty reply counts as
			// success.
			OK = true;
			MessageParameter recvParam;
			exit_while:
			while((recvParam = msgSnk.getNextParam()) != null)
			{
				if(recvParam.getKey().equals("error"))
				{
					OK = false;
					break exit_while;
				}
			}
			msgSnk.endMessage();
		}
		catch(Exception exception)
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
			OK = false;
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
		return OK;
	}

	public final Enumeration getProperties(boolean isSystem, boolean doReset, String propList)
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return null;

		String propStr = "";
		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "ListProperties", null);

			msgSrc.addIntParam("PropertiesScope", isSystem ? 1 : 2);
			msgSrc.addFlagParam("PropertiesAll", doReset);
			if (propList != null)
				msgSrc.addParam("PropertiesSpec", propList);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			propStr = getBlockStringParam(msgSnk, "PropListParam");

			if(propStr == null)
				return null;

			Vector properties = new Vector();
			// Each property takes five quoted lines: key, value, type, size and state. The record
			// is added only on the fifth line, so a short final group is dropped. Note that
			// msgSnk.endMessage is not called on this path.
			StringTokenizer tokenizer = new StringTokenizer(propStr, "\n");
			int memberNo = 0;
			String lastKey = "";
			String lastValue = "";
			String lastType = "";
			String lastSize = "";
			String lastState = "";
			while(tokenizer.hasMoreElements())
			{
				String nextToken = unquote(tokenizer.nextToken());
				switch(memberNo)
				{
					case 0:
						lastKey = nextToken;
						break;
					case 1:
						lastValue = nextToken;
						break;
					case 2:
						lastType = nextToken;
						break;
					case 3:
						lastSize = nextToken;
						break;
					case 4:
						lastState = nextToken;
						properties.add(new MGPropertyElement(
										lastKey, lastValue, lastType, lastSize, lastState));
						break;
				}
				memberNo = (memberNo + 1) % 5;
			}

			return properties.elements();
		}
		catch( Exception exception )
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
			return null;
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
	}

	public final Enumeration getProperties(boolean isSystem)
	{
		return(getProperties(isSystem, false, null));
	}

	public final void setProperties(String value, boolean isSystem)
	{
		setProperties(value, isSystem, false);
	}

	public final void setProperties(String value, boolean isSystem, boolean allowAdd)
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return;

		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);

			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "SetProperties", null);
			// The body is sent as UTF-8 bytes in a block parameter. A null value throws
			// NullPointerException, which is caught and only printed.
			byte[] valueBytes = value.getBytes("utf-8");
			msgSrc.addBlockParam("Properties", valueBytes, valueBytes.length);
			msgSrc.addFlagParam("PropertiesAddOK", allowAdd);
			msgSrc.addIntParam("PropertiesScope", isSystem ? 1 : 2);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			msgSnk.endMessage();
		}
		catch( Exception exception )
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
	}

	public Vector PreviewClearCache(int cType)
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return null;

		Socket mgSocket = null;
		String msgStr = null;
		// On failure this returns an empty list rather than null. Null is returned only when no
		// credentials are available.
		Vector envStrLst = new Vector();
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "PreviewClearCache", null);

			msgSrc.addParam("PreviewClearCacheParam", String.valueOf(cType));
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			msgStr = getBlockStringParam(msgSnk, "PreviewClearCacheListParam");
			if(msgStr != null)
			{
				StringTokenizer tokenizer = new StringTokenizer(msgStr, "\n");
				while(tokenizer.hasMoreElements())
					envStrLst.add(tokenizer.nextToken());
			}
		}
		catch( Exception exception )
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
		return envStrLst;
	}

	public int ClearCache(int cType)
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return 0;

		int cleared = 0;

		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "ClearCache", null);
			msgSrc.addParam("ClearCacheParam", String.valueOf(cType));
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			MessageParameter recvParam = null;
			while ((recvParam = msgSnk.getNextParam()) != null)
			{
				if (recvParam.getKey().equals("ClearCacheCountParam"))
				{
					// If the count arrives more than once, the last one wins. An error stops
					// reading, and the count stays at whatever was parsed before it.
					cleared = Integer.parseInt(recvParam.getValue());
				}
				else if (recvParam.getKey().equals("error"))
				{
					System.err.println("Error: " + recvParam.getValue());
					break;
				}
			}
			msgSnk.endMessage();
		}
		catch (Exception exception)
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
		return cleared;
	}

	public int CheckDependencies()
	{
		Credentials credentials = ensureCredentials();
		if(credentials == null)
			return 0;

		int brokenCnt = 0;
		Socket mgSocket = null;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), "CheckDependencies", null);

			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			MessageParameter recvParam;
			while ((recvParam = msgSnk.getNextParam()) != null)
			{
				if(recvParam.getKey().equals("CheckDependenciesCountParam"))
				{
					brokenCnt = Integer.parseInt(recvParam.getValue());
				}
				else if (recvParam.getKey().equals("error"))
				{
					System.err.println("Error: " + recvParam.getValue());
					break;
				}
			}
			msgSnk.endMessage();
		}
		catch (Exception exception)
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
		return brokenCnt;
	}

	/**
	 * This sends the current credentials to authenticate the change and the new pair as separate
	 * parameters. The stored credentials are not updated, so later requests still send the old
	 * pair. Failures are only printed, and the socket is never closed here.
	 */
	public void setCredentials(String username, String password)
	{
		Credentials currentCreds = ensureCredentials();
		if(currentCreds != null)
		{
			Socket mgSocket = null;
			try
			{
				mgSocket = new Socket(Ip, MonitorPort);
				mgSocket.setSoTimeout(SocketTimeoutMs);
				MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), SetCredentialsCommand, null);
				msgSrc.addParam(UsernameParam, currentCreds.getUsername());
				msgSrc.addParam(PasswordParam, currentCreds.getPassword());
				msgSrc.addParam(UsernameTextParam, username);
				msgSrc.addParam(PasswordTextParam, password);
				msgSrc.endMessage();

				new MessageSink(mgSocket.getInputStream()).endMessage();
			}
			catch (Exception e)
			{
				System.err.println("Set password failed: " + e.getMessage());
			}
		}
	}

	/**
	 * Stores the credentials only when the server replies "result" equal to "ok", ignoring case.
	 * An "error" reply or a closed stream returns false and keeps the current credentials. Unlike
	 * the other calls, socket and protocol failures are rethrown to the caller.
	 */
	public boolean validateCredentials(Credentials credentials) throws Exception
	{
		Socket mgSocket = null;
		boolean isValid = false;
		try
		{
			mgSocket = new Socket(Ip, MonitorPort);
			mgSocket.setSoTimeout(SocketTimeoutMs);
			MessageSource msgSrc = new MessageSource(mgSocket.getOutputStream(), CheckCredentialsCommand, null);
			msgSrc.addParam(UsernameParam, credentials.getUsername());
			msgSrc.addParam(PasswordParam, credentials.getPassword());
			msgSrc.endMessage();

			MessageSink msgSnk = new MessageSink(mgSocket.getInputStream());
			MessageParameter recvParam;
			while((recvParam = msgSnk.getNextParam()) != null)
			{
				String key = recvParam.getKey();
				if (key.equals("result"))
				{
					isValid = recvParam.getValue().equalsIgnoreCase("ok");
				}
				else if(key.equals("error"))
				{
					System.err.println("Error: " + recvParam.getValue());
					break;
				}
			}
			msgSnk.endMessage();

			if (isValid)
			{
				Credentials = credentials;
			}
			return isValid;
		}
		catch (Exception exception)
		{
			if (mPrintStackOnException)
				exception.printStackTrace();
			throw exception;
		}
		finally
		{
			if(mgSocket != null)
			{
				try { mgSocket.close(); }
				catch(IOException e) {}
			}
		}
	}




	/**
	 * A server string with no colon is taken as the whole host. With one colon, the text before it
	 * becomes the host and the port is left unchanged. Only a second colon sets the port, from
	 * everything after it: "h:x:9000" gives host "h" and port 9000, while "h:9000" keeps the
	 * default port. A non-numeric port throws NumberFormatException out of the constructor.
	 */
	protected void set(String server)
	{
		int dpos = 0;
		if((dpos = server.indexOf(':')) != -1)
		{
			Ip = server.substring(0, dpos);

			int dpos2 = 0;
			if((dpos2 = server.indexOf(':', dpos + 1)) != -1)
			{
				String portStr = server.substring(dpos2 + 1);
				MonitorPort = new Integer(portStr).intValue();
			}
		}
		else
		{
			Ip = server;
		}
	}

	/**
	 * A negative port keeps the current port, which is the default unless it was changed earlier.
	 */
	protected void set(String host, int port)
	{
		Ip = host;
		if( port >= 0 )
		{
			MonitorPort = port;
		}
	}

	protected int getDefaultSystemMonitorPort()
	{
		return 9878;
	}

	/**
	 * Strips exactly one character from each end and does not check that they are quotes; an empty
	 * input throws StringIndexOutOfBoundsException, and a one-character input throws on the second
	 * delete.
	 */
	protected String unquote(String inputLine)
	{
		StringBuffer buf = new StringBuffer(inputLine);
		buf.deleteCharAt(0);
		buf.deleteCharAt(buf.length()-1);
		return buf.toString();
	}

	/**
	 * The provider is expected to call back into this object, normally through
	 * validateCredentials, which stores credentials only when the server accepts them. If the
	 * provider sets nothing, this returns null and every caller quietly skips its request. A null
	 * provider throws NullPointerException on the first call that needs credentials.
	 */
	public Credentials ensureCredentials()
	{
		if (Credentials == null)
		{
			CredentialsProvider.provide(this);
		}
		return Credentials;
	}

}
