/*
 * Lazily builds one shared preferences object. It loads properties in this order:
 * DebabExec.properties, then a Windows or Mac file chosen by os.name, then local.properties from
 * the classpath, and finally the user preferences file named by path.prefsfile. The combined
 * properties then configure logging, locate and create the requests directory, and set a default
 * client id. The getters read settings from these properties, with defaults for thread count,
 * buffer size and the mail fields, and save writes them all back to the preferences file. A
 * failure while building the instance prints the stack trace and exits the process.
 */
package com.zenvonor.DebabExec;

import com.zenvonor.util.Logger;
import com.zenvonor.util.MessageFormatEx;
import com.zenvonor.util.PropertiesEx;
import com.zenvonor.util.api.MGRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Batch processor wrapper for the application properties file, providing simple
 * option configuration for the main application.
 */
public class BPPrefs
{
  private static BPPrefs prefs = null;
  private PropertiesEx appProperties = null;
  
  private File mRequestDirectory = null;
  private String mClientId = null;
  
  private final static String kDefaultClientId = "DebabClient";
  
  /**
   * Because a failed construction ends the process with exit code 1, a call that returns always
   * yields a built instance.
   */
  public static BPPrefs getInstance()
  {
    if ( prefs == null )
    {
      try
      {
        prefs = new BPPrefs();
      }
      catch ( Exception ex )
      {
        ex.printStackTrace();
        System.exit( 1 );
      }
    }
    return prefs;
  }
  
  /**
   * Goes through getInstance, so the first call here also builds the preferences.
   */
  public static PropertiesEx getPropsInstance()
  {
    return getInstance().appProperties;
  }
  
  public String getSentinalFileName()
  {
    return "MediaGenerator.vfs";
  }
  
  public synchronized String getClientId()
  {
    return mClientId;
  }
  
  /**
   * clientId must not be null, since equals is called on it; setClientType is called only when the
   * id actually changes, which includes the first call, while mClientId is still null.
   */
  public synchronized void setClientId( String clientId )
  {
    if ( !clientId.equals( mClientId ) )
    {
    	mClientId = clientId;
    	MGRequest.setClientType( -785985723490040742L, mClientId );
    }
  }
  
  /**
   * For example, client id host1 and job 3 give temp:/DebabExecTemp/host1_3.
   */
  public String getMediaRichOutputLocation( int jobNumber )
  {
    return "temp:/DebabExecTemp/" + mClientId + "_" + String.valueOf( jobNumber );
  }
  
  public File getRequestDir()
  {
    return mRequestDirectory;
  }
  
  /**
   * The shutdown and suspend files both sit inside the requests directory and are built from it on
   * each call.
   */
  public File getShutdownFile()
  {
  	return new File( getRequestDir(), getShutdownFileName() );
  }
  
  public String getShutdownFileName()
  {
  	return "shutdown";
  }
  
  public File getSuspendFile()
  {
  	return new File( getRequestDir(), getSuspendFileName() );
  }
  
  public String getSuspendFileName()
  {
  	return "suspend";
  }
  
  /**
   * Unlike the getters below, this setting has no default; a missing property is reported as an
   * IOException.
   */
  public File getLockFilePath() throws IOException
  {
    String pathname = appProperties.getMappedProperty( "path.lockfile" );
    if ( pathname == null )
      throw new IOException( "Failed to find required property \"path.lockfile\"." );
    return new File( pathname );
  }
  
  public int getThreadCount()
  {
    return appProperties.getProperty( "server.threads", 1 );
  }

  public int getFileBufferSize()
  {
    // 16 * 1024 * 1024 = 16777216 bytes, used only when server.buffersize is unset.
    return appProperties.getProperty( "server.buffersize", 16 * 1024 * 1024 ); // 16mbs
  }

  public String getMailServer()
  {
    // An empty string, not null, is returned when no SMTP server is set.
    return appProperties.getProperty( "server.smtpserver", "" );
  }
  
  public String getMailFromUser()
  {
    return appProperties.getProperty( "server.mailfrom", "" );
  }
  
  /**
   * Failures are logged, not thrown; the output stream is closed either way.
   */
  public void save()
  {
    String prefsPath = null;
    try
    {
      prefsPath = appProperties.getMappedProperty( "path.prefsfile" );
      File prefsFile = new File( prefsPath );
      FileOutputStream outStream = new FileOutputStream( prefsFile );
      try
      {
        appProperties.store( outStream, "User properties" );
      }
      finally
      {
        outStream.close();
      }
    }
    catch( IOException ex )
    {
      Logger.getLogger( BPPrefs.class ).error( MessageFormat.format( "Failed to save preferences file {0}", prefsPath ), ex );
    }
  }
  
	private BPPrefs() throws IOException
	{
		appProperties = new PropertiesEx();
    
    // System properties.
    appProperties.loadFromClasspath( "DebabExec" + ".properties" );
    
    // Platform properties.
    String osString = System.getProperty("os.name").toLowerCase();
    // os.name is lower-cased so these prefix tests ignore case; any other platform loads no
    // platform file.
    if (osString.startsWith("windows"))
    {
      appProperties.loadFromClasspath( "DebabExec" + ".windows.properties" );
    }
    else if (osString.startsWith("mac"))
    {
      appProperties.loadFromClasspath( "DebabExec" + ".mac.properties" );
    }
    
    // User properties.
    appProperties.loadFromClasspath( "local" + ".properties" );
    
    // User preferences.
    String prefsProperty = appProperties.getMappedProperty( "path.prefsfile" );
    if ( prefsProperty == null )
      throw new IOException( "Required property \"path.prefsfile\" not found." );
    File prefsFile = new File( prefsProperty );
    // Only the path is required; a missing preferences file is skipped, and save creates it later.
    if ( prefsFile.exists() )
      appProperties.loadFromFile( prefsFile );
    
    // Logging is configured only after every layer is loaded, so logging settings from the user
    // preferences file take part.
    Logger.configViaProperties( appProperties );
    
    // Validate Request directory, required property.
    String requestDir = appProperties.getMappedProperty( "path.requests" );
    if ( requestDir == null )
      throw new IOException( "Failed to find required property \"path.requests\"." );
    mRequestDirectory = new File( requestDir );
    // The result of mkdirs is not checked here; the test below catches a directory that still
    // doesn't exist or can't be used.
    if ( !mRequestDirectory.exists() )
      mRequestDirectory.mkdirs();
    // In MessageFormat, two single quotes produce one literal quote around the path.
    if ( !mRequestDirectory.isDirectory() || !mRequestDirectory.canRead() || !mRequestDirectory.canWrite() )
      throw new IOException( MessageFormatEx.format( "Requests directory ''{0}'' does not exist or is inaccessible.", requestDir ) );
    // set default client id
    setClientId( kDefaultClientId );
	}
}
