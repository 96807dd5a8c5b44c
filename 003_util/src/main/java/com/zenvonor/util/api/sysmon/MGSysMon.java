/*
 * Implements a client for a remote system monitor that reports, starts and stops two services
 * (_MGEN_ and _WEBSERVER_) and manages licenses, components, logs, properties, fonts, plugins and
 * a cache. Each public operation opens a new TCP socket to Ip:MonitorPort through makeConnection.
 * It writes one named request with MessageSource, reads the reply into an MGParameterMap through
 * MessageSink, and closes the socket in a finally block. Most operations first call
 * ensureCredentials, which asks the Credentials.Provider, passing this instance, whenever no
 * credentials are held. In the shown code the Credentials field is set only by
 * validateCredentials, and only when the server answers "ok". Failures are reported differently
 * per method, as thrown MGException, sentinel strings, null or 0. getReturnedPartialLogRead
 * reports on the most recent getLogFile call.
 */
package com.zenvonor.util.api.sysmon;

import com.zenvonor.util.api.MGException;
import com.zenvonor.util.api.MGParameterMap;
import com.zenvonor.util.internal.MessageCommands;
import com.zenvonor.util.internal.MessageSink;
import com.zenvonor.util.internal.MessageSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MGSysMon implements Comparable<MGSysMon>
{
  /**
   * Command codes accepted by controlService, which maps each one to a request name and service
   * name; any other value makes controlService return without contacting the server.
   */
  public static final int MgenStart = 0;
  public static final int MgenStop = 1;
  public static final int MgenRestart = 2;
  public static final int WwwStart = 3;
  public static final int WwwStop = 4;
  public static final int WwwRestart = 5;

  /**
   * Applied with setSoTimeout, so any blocking read on the reply that waits longer than 10 seconds
   * fails with SocketTimeoutException, an IOException.
   */
  private static final int SocketReadTimeoutMs = (10000);
  /**
   * Bounds only the connect step: a host that does not answer within 20 seconds makes
   * makeConnection throw.
   */
  private static final int SocketConnectTimeoutMs = (20000);
  /**
   * Message names sent by validateCredentials and setCredentials; they are used only as opaque
   * keys shared with the server.
   */
  private static final String CheckCredentialsCommand = "xxx";
  private static final String SetCredentialsCommand = "xx1";
  /**
   * Parameter keys under which every authorized request carries the current username and password;
   * the two Text keys carry the new values in setCredentials.
   */
  private static final String UsernameParam = "yyy";
  private static final String UsernameTextParam = "yy1";
  private static final String PasswordParam = "zzz";
  private static final String PasswordTextParam = "zz1";

  /**
   * Sole identity used by equals and compareTo, so the port and credentials play no part in
   * comparisons.
   */
  private String Ip = "127.0.0.1";

  /**
   * Filled by calling the overridable getDefaultSystemMonitorPort during field initialization,
   * which runs before any subclass constructor body.
   */
  private int    MonitorPort = getDefaultSystemMonitorPort();
  /**
   * When true, catch blocks print the stack trace before turning a failure into a return value or
   * a thrown MGException.
   */
  private boolean mPrintStackOnException = true;
  /**
   * Null until validateCredentials succeeds with makeCurrent set; every authorized request reads
   * the username and password from here.
   */
  private Credentials Credentials = null;
  /**
   * Written only by the three-argument getLogFile on a successful reply; read it after that call
   * and before the next one, or it describes a different read.
   */
  private boolean mReturnedPartialLogRead = false;

  /**
   * Asked by ensureCredentials to supply credentials when none are held.
   */
  private Credentials.Provider CredentialsProvider = null;

  /**
   * Keeps the loopback address and default port; the other constructors chain here first, so the
   * provider is set before set() runs.
   */
  public MGSysMon (Credentials.Provider credentialsProvider)
  {
    CredentialsProvider = credentialsProvider;
  }

  /**
   * The server ID is parsed by set(String), so a subclass override of set also changes how this
   * constructor reads it.
   */
  public MGSysMon (String serverID, Credentials.Provider credentialsProvider)
  {
    this(credentialsProvider);
    set (serverID);
  }

  /**
   * A negative port leaves the default from getDefaultSystemMonitorPort in place, because
   * set(String,int) only assigns ports of 0 or more.
   */
  public MGSysMon (String ip, int port, Credentials.Provider credentialsProvider)
  {
    this(credentialsProvider);
    set (ip, port);
  }

  // we have nothing to clean up, but just in case a subclass
  // does we allow a destroy().

  public void destroy()
  {
  }

  /**
   * Returns the field as it stands without asking the provider, so it can be null where
   * ensureCredentials would have supplied a value.
   */
  public Credentials getCredentials()
  {
    return Credentials;
  }

  public int compareTo(MGSysMon other)
  {
    if (!(other instanceof MGSysMon))
      return (1);
    return Ip.compareTo(other.Ip);    // uniquely identify by IP address
  }

  /**
   * Two monitors with the same IP string are equal even if their ports or credentials differ,
   * which matches compareTo.
   */
  public boolean equals(Object other)
  {
    if (!(other instanceof MGSysMon))
      return (false);
    MGSysMon mgen = (MGSysMon) other;
    return Ip.equals(mgen.Ip);   // uniquely identify by IP address
  }

  /**
   * Changing the IP also changes equality and ordering, and the new address applies from the next
   * connection.
   */
  public final void setIp(String ip)
  {
    Ip=ip;
  }

  public final String getIp()
  {
    return (Ip);
  }

  public final void setPrintStackOnException(boolean printOnException)
  {
    mPrintStackOnException = printOnException;
  }

  /**
   * No range check here; the value is used as given when the next InetSocketAddress is built.
   */
  public final void setMonitorPort(int port)
  {
    MonitorPort = port;
  }

  public final int getMonitorPort()
  {
    return (MonitorPort);
  }

  /**
   * Each call returns a new connected socket that the caller owns and must close; every caller
   * here closes it in a finally block. The read timeout is set before connecting so it covers all
   * later reads.
   */
  private final Socket makeConnection() throws IOException
  {
    Socket Server = new Socket();
    SocketAddress sockAddr = new InetSocketAddress(Ip,MonitorPort);
    Server.setSoTimeout(SocketReadTimeoutMs);
    Server.connect(sockAddr, SocketConnectTimeoutMs);
    return Server;
  }

  /**
   * Sends a StatusService request for _MGEN_ and maps the reply's ServiceStatus onto
   * MGSystemStatus codes. Connection and parse exceptions propagate to updateStats, while the
   * socket is still closed.
   */
  private final int getMgenStatus()
          throws IOException,
                 MGException
  {
    int status = MGSystemStatus.MgenUnavailable;
    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"StatusService",null);

      Request.addParam("ServiceName","_MGEN_");
      Request.endMessage();

      MessageSink reply = new MessageSink (Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      // A missing ServiceStatus defaults to -1 and lands in the default branch. For example, a
      // reply with no status yields MgenUnavailable.
      switch (response.getParamAsInt("ServiceStatus",-1))
      {
        case MessageCommands.ServiceStopped:
        status = MGSystemStatus.MgenStopped;
        break;

        case MessageCommands.ServiceRunning:
        status = MGSystemStatus.MgenRunning;
        break;

        default:
        status = MGSystemStatus.MgenUnavailable;
        break;
      }
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (status);
  }

  /**
   * Synchronized so concurrent refreshes on one instance run one at a time. It makes two
   * connections: getMgenStatus uses its own socket, then a second socket carries ServerStatus. If
   * the first step throws, the second request is skipped. Either catch writes a message into the
   * version field, and a status object is returned in every case.
   */
  public final synchronized MGSystemStatus updateStats()
  {
    Socket Server = null;
    MGSystemStatus status = new MGSystemStatus();
    try
    {
      // get MGEN status
      status.setStatus(getMgenStatus());

      // get server status info
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"ServerStatus",null);

      Request.endMessage();

      MessageSink reply = new MessageSink (Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      // Reached only after the ServerStatus reply has been parsed, so any failure before this
      // point leaves availability unset.
      status.setSystemMonitorAvailable();
      status.setVersion(response.getParamAsString("VersionParam"));
      // Each counter defaults to 0 when the reply omits it.
      status.setUpTime(response.getParamAsInt("UpTime",0));
      status.setTotalRequests(response.getParamAsInt("ReqCount",0));
      status.setTotalGenerations(response.getParamAsInt("GenCount",0));
      status.setTotalErrors(response.getParamAsInt("ErrCount",0));
      // Overrides whatever status getMgenStatus produced, so a running or stopped result becomes
      // MgenDead when this flag is set.
      if (response.getParamAsBool("NoMediaGenerator"))
        status.setStatus(MGSystemStatus.MgenDead);
    }
    catch (MGException paramEx)
    {
      status.setVersion (paramEx.getMessage());
    }
    catch (Exception e)
    {
      status.setVersion("Failed to connect to System Monitor. Retrying...");
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (status);
  }

  /**
   * Returns the web server's ServiceStatus text as the server sends it. An MGException yields its
   * message, and any other failure yields the empty string.
   */
  public final String getWebServerStatus()
  {
    String status = "";
    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"StatusService",null);

      Request.addParam("ServiceName","_WEBSERVER_");
      Request.endMessage();

      MessageSink reply = new MessageSink (Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      status = response.getParamAsString("ServiceStatus");

    }
    catch (MGException ex)
    {
      status = ex.getMessage();
    }
    catch (Exception e)
    {
      // status stays empty
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (status);
  }

  /**
   * Returns without a request when ensureCredentials yields null or the code is not one of the six
   * constants. IOException is wrapped in MGException with its message, and an MGException raised
   * while reading the reply propagates as is. The reply body is read and then discarded.
   */
  public final void controlService(int cmd)
          throws MGException
  {
    if (ensureCredentials() == null)
      return;

    Socket Server = null;

    try
    {
      String cmdString = null;
      String servString = null;

      // Each pair is (request name, service name); for example, WwwRestart (5) sends
      // RestartService for _WEBSERVER_.
      if (cmd == MgenStart)
      {
        cmdString = "StartService";
        servString = "_MGEN_";
      }
      else if (cmd == MgenStop)
      {
        cmdString = "StopService";
        servString = "_MGEN_";
      }
      else if (cmd == MgenRestart)
      {
        cmdString = "RestartService";
        servString = "_MGEN_";
      }
      else if (cmd == WwwStart)
      {
        cmdString = "StartService";
        servString = "_WEBSERVER_";
      }
      else if (cmd == WwwStop)
      {
        cmdString = "StopService";
        servString = "_WEBSERVER_";
      }
      else if (cmd == WwwRestart)
      {
        cmdString = "RestartService";
        servString = "_WEBSERVER_";
      }
      else
        return;
      // The connection opens only after a valid code was chosen, so an unknown code causes no
      // network traffic.
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),cmdString,null);

      Request.addParam("ServiceName", servString);
      // Reads the field directly, which ensureCredentials just confirmed is non-null.
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink (Server.getInputStream());
      new MGParameterMap(reply);
      reply.endMessage();
    }
    catch (IOException e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
      throw (new MGException("Service control failed: " + e.getMessage()));
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * A null license sends LicenseCheck with no parameters and no credential lookup. A non-null
   * license needs credentials and sends LicenseInstall with the bytes plus username and password,
   * returning "Not logged in" if none are available. It returns the reply's LicenseStatus, and
   * connection and parse exceptions propagate.
   */
  public final String checkInstallLicense(byte[] license)
          throws IOException, MGException
  {
    Credentials cred = null;

    if (license != null)
    {
      cred = ensureCredentials();
      if (cred == null)
        return ("Not logged in");
    }

    Socket Server = null;
    
    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),
              (license == null) ? "LicenseCheck" : "LicenseInstall", null);

      if (license != null)
      {
        // The whole array is sent as one block under the key "License".
        Request.addBlockParam("License",license,license.length);
        Request.addParam(UsernameParam, cred.getUsername());
        Request.addParam(PasswordParam, cred.getPassword());
      }
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      MGParameterMap results = new MGParameterMap(reply);
      reply.endMessage();

      return(results.getParamAsString("LicenseStatus"));
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Throws MGException when no credentials are available. Otherwise it returns the server's
   * WebSvcNeedsRestart flag. IOException becomes an MGException without the underlying message.
   */
  public final boolean removeAllComponents()
          throws MGException
  {
    if (ensureCredentials() == null)
      throw (new MGException("Not logged in"));

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"AllComponentRemove",null);

      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      // rv - true is webservice restart required
      return (response.getParamAsBool("WebSvcNeedsRestart"));
    }
    catch (IOException e)
    {
      throw (new MGException("Component remove failed"));
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Same pattern as removeAllComponents, but the wrapped MGException includes the IOException
   * message.
   */
  public final boolean installLicensedComponents()
          throws MGException
  {
    if (ensureCredentials() == null)
      throw (new MGException("Not logged in"));

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"LicensedComponentInstall",null);

      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      // rv - true is webservice restart required
      return (response.getParamAsBool("WebSvcNeedsRestart"));
    }
    catch (IOException e)
    {
      throw (new MGException("Component Install Failed: " + e.getMessage()));
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Checks the license without credentials and turns every exception into one fixed message, so
   * callers cannot tell a network failure from a parse failure.
   */
  public final String checkLicense()
  {
    try
    {
      return (checkInstallLicense(null));
    }
    catch (Exception ex)
    {
      return ("License check failed.");
    }
  }

  /**
   * Delegates to checkInstallLicense, so passing null performs a check rather than an install.
   */
  public final String installLicense(byte [] license)
          throws IOException, MGException
  {
    return (checkInstallLicense(license));
  }

  /**
   * Needs no credentials, and returns the reply's "result" string; connection and parse exceptions
   * reach the caller.
   */
  public final String getReadMeText()
          throws MGException, IOException
  {
    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"ReadMeText",null);

      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      return (response.getParamAsString("result"));
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Throws when credentials are unavailable. buf must be non-null because its length is read. The
   * bytes go under the same "License" key that checkInstallLicense uses.
   */
  public final String getEULAText(byte[] buf)
          throws MGException, IOException
  {
    if (ensureCredentials() == null)
      throw (new MGException("Credentials are null"));

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"LicenseEULAText",null);

      Request.addBlockParam("License",buf,buf.length);
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      return (response.getParamAsString("result"));
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Throws only when credentials are unavailable. Any later failure is printed, if enabled, and
   * swallowed, so a normal return does not show that the uninstall happened.
   */
  public final void uninstallLicense()
          throws MGException
  {
    if (ensureCredentials() == null)
      throw (new MGException("Credentials are null"));

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"LicenseUninstall",null);
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      new MGParameterMap(reply);
      reply.endMessage();
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Needs no credentials; on any exception it falls through to a fixed failure message instead of
   * throwing.
   */
  public final String getLicenseInfo()
          throws MGException
  {
    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"LicenseInfo",null);

      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      return (response.getParamAsString("result"));
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return ("Failed to get license information.");
  }

  /**
   * Like getLicenseInfo, but it returns null on failure instead of a message.
   */
  public final String getHostInfo()
          throws MGException
  {
    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"GetHostInfo",null);

      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      return (response.getParamAsString("result"));
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (null);
  }

  /**
   * Returns "Credentials are null" without connecting when none are available. An MGException
   * yields its message, and any other exception leaves the result as the empty string.
   */
  public final String checkPath(String path, String pathModes)
  {
    if (ensureCredentials() == null)
      return ("Credentials are null");

    Socket Server = null;
    String result = "";

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"CheckPath",null);

      Request.addParam("PathParam",path);
      Request.addParam("PathModesParam",pathModes);
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      return (response.getParamAsString("result"));
    }
    catch (MGException ex)
    {
      return(ex.getMessage());
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (result);
  }

  /**
   * Same result rules as checkPath; the process ID travels as an integer parameter.
   */
  public final String killProcess(int procId)
  {
    if (ensureCredentials() == null)
      return ("Credentials are null");

    Socket Server = null;
    String result = "";

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"KillProcess",null);

      Request.addIntParam("ProcId",procId);
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      return (response.getParamAsString("result"));
    }
    catch (MGException ex)
    {
      return(ex.getMessage());
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (result);
  }

  /**
   * The FontListParam value alternates file-name lines and font-name lines, split on CR and LF.
   * For example, "a.ttf\r\nArial\r\nb.ttf\r\nBold" yields (a.ttf, Arial) and (b.ttf, Bold). It
   * returns null when there are no credentials, the parameter is missing, or an IOException
   * occurs; an MGException propagates.
   */
  public final Vector<MGFontInfo> getFonts()
          throws MGException
  {
    if (ensureCredentials() == null)
      return (null);

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"FontList",null);

      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      // StringTokenizer treats "\r\n" as a set of delimiter characters and skips empty tokens, so
      // blank lines never shift the file/font pairing.
      StringTokenizer tok = response.getParamAsTokens("FontListParam","\r\n");

      if (tok == null)
        return (null);

      Vector<MGFontInfo> fontList = new Vector<MGFontInfo>();
      boolean fileNameLine = true;
      String curFileName = "";

      while (tok.hasMoreElements())
      {
        String str = tok.nextToken();
        if (fileNameLine)
        {
          curFileName = str;
          fileNameLine = false;
          continue;
        }
        // A final file-name line with no font line after it never reaches here, so it is dropped.
        MGFontInfo fontInfo = new MGFontInfo (curFileName,str);
        fontList.add(fontInfo);
        fileNameLine = true;
      }
      return (fontList);
    }
    catch (IOException e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (null);
  }

  /**
   * The reply alternates directory lines and lines of '|'-separated plugin names, each name paired
   * with the directory before it. For example, "dir\r\nx|y" yields (dir, x) and (dir, y). Any
   * exception, including MGException, returns null.
   */
  public final Vector<MGPluginInfo> getPlugins()
  {

    if (ensureCredentials() == null)
      return (null);

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"PluginList",null);

      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      StringTokenizer tok = response.getParamAsTokens("PluginListParam","\r\n");

      if (tok == null)
        return (null);

      Vector<MGPluginInfo> pluginList = new Vector<MGPluginInfo>();
      String curDir = "";

      boolean dirLine = true;
      while (tok.hasMoreElements())
      {
        String str = tok.nextToken();
        if (dirLine)
        {
          curDir = str;
          dirLine = false;
          continue;
        }
        StringTokenizer pluginTok = new StringTokenizer(str,"|");
        while (pluginTok.hasMoreElements())
        {
          String pluginName = pluginTok.nextToken();
          MGPluginInfo pluginInfo = new MGPluginInfo (curDir, pluginName);
          pluginList.add(pluginInfo);
        }
        dirLine = true;
      }
      return (pluginList);
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
      return (null);
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * The reply lists each log as three lines: name, size and last-modified time in seconds. A log
   * is added only after its third line, so an incomplete trailing group is dropped. A non-numeric
   * size or time raises NumberFormatException, which is caught and returns null.
   */
  public final Vector<MGLogFile> getLogFiles (boolean global)
   {
    if (ensureCredentials() == null)
      return (null);

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"LogFileList",null);

      Request.addIntParam("LogScope",global ? MessageCommands.LogScopeGlobal:MessageCommands.LogScopeLocal);
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      StringTokenizer logFileInfo = response.getParamAsTokens("LogFileListParam","\n");

      if (logFileInfo == null)
        return (null);

      Vector<MGLogFile> logFileList = new Vector<MGLogFile>();
      int idx = 0;
      // This instance is replaced at idx 0 before any setter runs, so it is never added.
      MGLogFile log = new MGLogFile ();
      while (logFileInfo.hasMoreElements())
      {
        String str = logFileInfo.nextToken();
        switch (idx)
        {
          case 0:
          log = new MGLogFile();
          // Each entry is tagged with this monitor's IP, so lists from several monitors can be
          // merged.
          log.setIp(Ip);
          log.setLogName(str);
          break;

          case 1:
          log.setLogSize(Long.parseLong(str));
          break;

          case 2:
          // Seconds are converted to milliseconds; for example, 60 becomes 60000.
          log.setLastModified(Long.parseLong(str)*1000);
          logFileList.add(log);
          break;
        }
        idx = (idx + 1)%3;
      }
      return (logFileList);
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
      return (null);
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }
  
   /**
    * LogOffset is sent only when tailSize is above 0, so 0 or a negative value omits it. Failures
    * return a descriptive string rather than throwing, and mReturnedPartialLogRead keeps its
    * previous value when the call fails. With no credentials it returns the empty string.
    */
   public final String getLogFile (boolean global, String logFile, int tailSize)
   {
   
    if (ensureCredentials() == null)
      return ("");

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"GetLogFile",null);

      Request.addIntParam("LogScope",global ? MessageCommands.LogScopeGlobal:MessageCommands.LogScopeLocal);
      Request.addParam("LogName", logFile);
      if (tailSize > 0)
        {
        Request.addIntParam("LogOffset", tailSize);
         }
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();
      
      mReturnedPartialLogRead = response.getParamAsBool("LogIsPartial");
      return (response.getParamAsString("LogFileParam"));
          
    }
    catch (MGException ex)
    {
      return ("Failed to access log file: " + ex.getMessage());
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
      return ("Error reading log file: " + e.getMessage());
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }          
      }
    }
  }
  
  /**
   * Reflects only the last successful three-argument getLogFile call on this instance.
   */
  public boolean getReturnedPartialLogRead()
  {
    return (mReturnedPartialLogRead);      
  }
  
  /**
   * Passes tailSize 0, so the request carries no LogOffset.
   */
  public final String getLogFile (boolean global, String logFile)
  {
    return getLogFile (global, logFile, 0);  
  }

  /**
   * Returns true once any reply has been read, and false with no credentials or on any exception.
   */
  public final boolean clearLogFile (boolean global, String logFile)
  {
    if (ensureCredentials() == null)
      return (false);

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"ClearLogFile",null);

      Request.addIntParam("LogScope",global ? MessageCommands.LogScopeGlobal:MessageCommands.LogScopeLocal);
      Request.addParam("LogName", logFile);
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      new MGParameterMap(reply);
      reply.endMessage();

      return (true);
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
      return (false);
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * PropListParam holds five-line records: label, type, help, key and value, each wrapped in a
   * quote character that unquote strips. An incomplete trailing record is dropped. It returns null
   * when there are no credentials, the parameter is missing, or an IOException occurs; MGException
   * propagates.
   */
  public final Enumeration<MGPropertyElement> getProperties(boolean global, boolean full, String prefix)
    throws MGException
  {
    if (ensureCredentials() == null)
      return (null);

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"ListProperties",null);

      Request.addIntParam("PropertiesScope",global?MessageCommands.PropertiesScopeGlobal:MessageCommands.PropertiesScopeLocal);
      Request.addFlagParam("PropertiesAll",full);
      // A null prefix omits PropertiesSpec from the request.
      if (prefix != null)
        Request.addParam("PropertiesSpec", prefix);
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);

      StringTokenizer props = response.getParamAsTokens("PropListParam","\n");

      if (props == null)
        return (null);

      Vector<MGPropertyElement> propertyVec = new Vector <MGPropertyElement>();
      int idx = 0;
      String label = "", type = "", help = "", key = "", value = "";

      while (props.hasMoreElements())
      {
        String line = props.nextToken();
        // Each token must have at least two characters; a one-character token makes unquote throw
        // StringIndexOutOfBoundsException, which is not caught here.
        line = unquote(line);
        switch (idx)
        {
          case 0:
          label = line;
          break;

          case 1:
          type = line;
          break;

          case 2:
          help = line;
          break;

          case 3:
          key = line;
          break;

          case 4:
          value = line;
          MGPropertyElement prop = new MGPropertyElement (label, type, help, key, value); 
          propertyVec.add(prop);
          break;
        }
        idx = (idx + 1)%5;
      }
      return (propertyVec.elements());
    }
    catch (IOException e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (null);
  }

  /**
   * Requests the non-full listing with no prefix filter.
   */
  public final Enumeration<MGPropertyElement> getProperties(boolean global)
          throws MGException
  {
    return (getProperties (global,false,null));
  }

  /**
   * Sends with the append flag false.
   */
  public final void setProperties(String properties, boolean global)
          throws MGException
  {
    setProperties(properties,global,false);
  }

  /**
   * Encodes the text as UTF-8 and sends it as one block with the append flag and scope. Any
   * exception, including an MGException from the reply or a NullPointerException from a null
   * string, is rethrown as a new MGException with the original message. With no credentials it
   * returns quietly.
   */
  public final void setProperties(String properties, boolean global, boolean append)
          throws MGException
  {
    if (ensureCredentials() == null)
      return;

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"SetProperties",null);

      byte [] data = properties.getBytes("utf-8");
      Request.addBlockParam("Properties",data,data.length);
      Request.addFlagParam("PropertiesAddOK",append);
      Request.addIntParam("PropertiesScope",global?MessageCommands.PropertiesScopeGlobal:MessageCommands.PropertiesScopeLocal);

      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      new MGParameterMap(reply);
      reply.endMessage();
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
      throw (new MGException("Set properties failed: " + e.getMessage()));
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Sends the age as a decimal string and returns the server's deletion count. It returns 0 with
   * no credentials, on an IOException, or when the count is missing. An MGException propagates.
   */
  public int ClearCache(int ageSeconds)
    throws MGException
  {
    if (ensureCredentials() == null)
      return (0);

    Socket Server = null;
    int numDeleted = 0;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"ClearCache",null);

      Request.addParam("ClearCacheParam", String.valueOf(ageSeconds));
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());

      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      return (response.getParamAsInt("ClearCacheCountParam", 0));
    }
    catch (IOException e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (numDeleted);
  }

  /**
   * Lists, one entry a line, what ClearCache would remove for the same age.
   * On failure this returns an empty list rather than null. Null is returned only when no
   * credentials are available.
   */
  public Vector PreviewClearCache(int ageSeconds)
  {
    if (ensureCredentials() == null)
      return (null);
    Socket Server = null;
    // Created before connecting so every failure path after the credential check returns this list
    // rather than null.
    Vector cacheEntries = new Vector();
    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"PreviewClearCache",null);
      Request.addParam("PreviewClearCacheParam", String.valueOf(ageSeconds));
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();
      MessageSink reply = new MessageSink(Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();
      StringTokenizer tokenizer = response.getParamAsTokens("PreviewClearCacheListParam","\n");
      // The null guard makes a missing PreviewClearCacheListParam yield an empty list as well.
      while (tokenizer != null && tokenizer.hasMoreElements())
        cacheEntries.add(tokenizer.nextToken());
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (cacheEntries);
  }

  /**
   * Returns the count of broken dependencies the server reports, 0 on failure.
   */
  public int CheckDependencies()
  {
    if (ensureCredentials() == null)
      return (0);
    Socket Server = null;
    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),"CheckDependencies",null);
      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());
      Request.endMessage();
      MessageSink reply = new MessageSink(Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();
      // A missing count also gives 0, the same value returned on failure.
      return (response.getParamAsInt("CheckDependenciesCountParam", 0));
    }
    catch (Exception e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
    return (0);
  }

  /**
   * Joins the names with ';' and returns the server's dependency count. The errors buffer, if
   * given, is emptied and then filled from the reply's CheckDependentFileList. It returns 0 with
   * no credentials, and connection and parse exceptions propagate.
   */
  public final int CheckDependentFiles(String [] dependencies, StringBuffer errors)
    throws IOException, MGException
  {
    if (ensureCredentials() == null)
      return (0);

    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),
                                                "CheckDependendentFiles", null);

      Request.addParam(UsernameParam, Credentials.getUsername());
      Request.addParam(PasswordParam, Credentials.getPassword());

      // semicolon-separated list of files
      StringBuffer inputList = new StringBuffer();
      for (int i = 0; i < dependencies.length; i++)
      {
        // The separator is added only when the buffer is non-empty. So ["a","b"] gives "a;b", but
        // ["","b"] gives just "b".
        if (inputList.length() != 0)
          inputList.append(';');
        inputList.append(dependencies[i]);
      }
      Request.addParam("CheckDependentFileList", inputList.toString());

      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      if (errors != null)
      {
        // Cleared even when the reply has no list, so stale text from an earlier call never
        // remains.
        errors.setLength(0);
        String errList = response.getParamAsString("CheckDependentFileList");
        if (errList != null)
          errors.append(errList);
      }

      return (response.getParamAsInt("CheckDependenciesCountParam",0));

    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Authorizes with the current credentials and sends the new username and password as text
   * parameters. The reply is not parsed into a map, and the local Credentials field is left
   * unchanged. Failures go only to standard error.
   */
  public void setCredentials (String usernameText, String passwordText)
  {
    Socket Server = null;

    Credentials cred = ensureCredentials();

    if (cred == null)
      return;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),SetCredentialsCommand,null);

      Request.addParam(UsernameParam, cred.getUsername());
      Request.addParam(PasswordParam, cred.getPassword());
      Request.addParam(UsernameTextParam, usernameText);
      Request.addParam(PasswordTextParam, passwordText);

      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      reply.endMessage();
    }
    catch (Exception ex)
    {
      System.err.println ("Set password failed: " + ex.getMessage());
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }

  /**
   * Makes the credentials current when they check out.
   */
  public boolean validateCredentials (Credentials cred)
    throws MGException, IOException
  {
    return (validateCredentials(cred, true));
  }

  /**
   * Returns true and, if makeCurrent, stores cred only when the reply's result equals "ok",
   * ignoring case. Any other result returns false and keeps the existing credentials. cred must be
   * non-null, and IOException is rethrown after an optional trace.
   */
  public boolean validateCredentials (Credentials cred, boolean makeCurrent)
    throws MGException, IOException
  {
    Socket Server = null;

    try
    {
      Server = makeConnection();
      MessageSource Request = new MessageSource(Server.getOutputStream(),CheckCredentialsCommand,null);

      Request.addParam(UsernameParam, cred.getUsername());
      Request.addParam(PasswordParam, cred.getPassword());
      Request.endMessage();

      MessageSink reply = new MessageSink(Server.getInputStream());
      MGParameterMap response = new MGParameterMap(reply);
      reply.endMessage();

      boolean ret = false;
      if ("ok".equalsIgnoreCase(response.getParamAsString("result")))
      {
        if (makeCurrent)
          Credentials = cred;
        ret = true;
      }
      return (ret);
    }
    catch (IOException e)
    {
      if (mPrintStackOnException)
        e.printStackTrace();
      throw e;
    }
    finally
    {
      if (Server != null)
      {
        try
        {
          Server.close();
        }
        catch (IOException ioe)
        {
          // ok if we get an error on close
        }
      }
    }
  }

  /**
   *  set of utility methods, they can be overridden in subclasses
   */

  protected void set (String serverID)
  {
    // The IP is everything before the first ':'; if a second ':'
    // follows, the port is everything after it.

    int colonIndex, portIndex;

    // For example, "host:x:9000" gives IP "host" and port 9000, but "host:9000" sets only the IP
    // because the port is read after a second colon. A non-numeric port throws
    // NumberFormatException.
    if ( (colonIndex = serverID.indexOf(':')) != -1)
    {
      Ip = serverID.substring(0,colonIndex);
      if ( (portIndex = serverID.indexOf(':',colonIndex+1)) != -1)
      {
        String portStr = serverID.substring(portIndex+1);
        MonitorPort = Integer.parseInt(portStr);
      }
    }
    else        // simple
    {
      Ip = serverID;
    }
    return;
  }

  protected void set (String ip, int port)
  {
    Ip = ip;
    // A negative port keeps the current value, so callers can pass -1 to mean "unchanged".
    if (port >= 0)
      MonitorPort = port;
  }

  /**
   * Overridable default, read once while fields are initialized.
   */
  protected int getDefaultSystemMonitorPort()
  {
    return (9878);
  }

  /**
   * Strips exactly the first and last characters whatever they are; for example, "\"Port\""
   * becomes Port.
   */
  protected String unquote(String str)
  {
    StringBuffer tmp = new StringBuffer(str);
    tmp.deleteCharAt(0);
    tmp.deleteCharAt(tmp.length()-1);
    return (tmp.toString());
  }
  
  /**
   * Asks the provider only while the field is null, and then returns whatever the field holds.
   * That can still be null, which callers treat as not logged in. A non-null provider is needed
   * whenever no credentials are held.
   */
  public Credentials ensureCredentials()
  {
    if (Credentials == null)
      CredentialsProvider.provide(this);
  
    return (Credentials);
  }
}
