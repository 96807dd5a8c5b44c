/*
 * Wraps log4j loggers in a cache keyed by name, so each name has one wrapper, and adds a
 * per-logger threshold above which messages carry a stack trace. The static block sets up a
 * console with the root at WARN. configViaJFig or configViaProperties then read levels, roll
 * sizes, the pattern and a destination list, and appendDests turns that list into root appenders.
 * Each logging call asks getStackTraceLevel, which walks cached dotted-name ancestors up to root.
 */
package com.zenvonor.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import org.apache.log4j.Appender;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.igfay.jfig.JFig;
import org.igfay.jfig.JFigIF;

public class Logger
{
  private org.apache.log4j.Logger mBaseLogger;
  /**
   * Threshold for appending stack traces; read only when mStackTraceLevelSet is true, otherwise it
   * is inherited from an ancestor.
   */
  private Level                   mStackTraceLevel;
  private boolean                 mStackTraceLevelSet;

  /**
   * getNextAnscestor searches only this cache, so an ancestor counts only once it has been
   * requested through getLogger.
   */
  private static Hashtable        sLoggerCache    = new Hashtable();
  private final static String     kDefaultPattern = "%d [%t] %-5p %c - %m%n";

  /**
   * Used by appendDests; until a config method runs both ints are 0, so files keep the appender's
   * own size limit and get a backup index of 0.
   */
  private static String           sStandardPattern;
  private static int              sMaxFileSize;
  private static int              sMaxBackupIndex;

  // Private constructor to force use of static method

  private Logger(String name)
  {
    // "root" selects log4j's root logger instead of creating an ordinary logger with that name.
    if (name.equals("root"))
      mBaseLogger = org.apache.log4j.Logger.getRootLogger();
    else
      mBaseLogger = org.apache.log4j.Logger.getLogger(name);

    mStackTraceLevelSet = false;
  }

  static {
    // Static initializers run in text order, so sLoggerCache already exists here. The console
    // appender added here stays until appendDests gets a list whose first entry lacks a '+'.
    BasicConfigurator.configure();
    getRootLogger().setLevel(Level.WARN);
    sStandardPattern = kDefaultPattern;
  }

  public static void configViaJFig() throws java.io.IOException
  {
    JFigIF jfig = JFig.getInstance();

    // Level.toLevel falls back to the given default for missing or unknown names, so "verbose"
    // gives WARN; foreignlevel goes to the root, level to com.zenvonor and its children.
    getRootLogger().setLevel(Level.toLevel(jfig.getValue("logger", "foreignlevel", "warn"), Level.WARN));
    getLogger("com.zenvonor").setLevel(Level.toLevel(jfig.getValue("logger", "level", "warn"), Level.WARN));
    getRootLogger().setStackTraceLevel(Level.toLevel(jfig.getValue("logger", "stacktracelevel", "off"), Level.OFF));

    sMaxBackupIndex = jfig.getIntegerValue("logger", "maxbackupindex", "10");
    // Kilobytes; a negative value also rolls each file over once when appendDests opens it.
    sMaxFileSize = jfig.getIntegerValue("logger", "maxfilesize", "2048");

    sStandardPattern = jfig.getValue("logger", "pattern", kDefaultPattern);

    // The default empty list leaves the current appenders in place.
    String dests = jfig.getValue("logger", "destinations", "");
    appendDests(dests);
  }

  public static void configViaProperties(PropertiesEx props) throws java.io.IOException
  {
    getRootLogger().setLevel(Level.toLevel(props.getProperty("logger.foreignlevel", "warn"), Level.WARN));
    getLogger("com.zenvonor").setLevel(Level.toLevel(props.getProperty("logger.level", "warn"), Level.WARN));
    getRootLogger().setStackTraceLevel(Level.toLevel(props.getProperty("logger.stacktracelevel", "off"), Level.OFF));

    sMaxBackupIndex = props.getProperty("logger.maxbackupindex", 10);
    sMaxFileSize = props.getProperty("logger.maxfilesize", 2048);

    sStandardPattern = props.getProperty("logger.pattern", kDefaultPattern);

    // A missing key yields null, and appendDests then returns at once.
    String dests = props.getMappedProperty("logger.destinations");
    appendDests(dests);
  }

  /**
   * Entries are comma separated: console or system.out, system.err, or a file path. For example,
   * "+system.err,%HOME%/app.log" keeps existing appenders, adds stderr and adds a rolling file
   * under the home directory. Without the leading '+', all root appenders are removed first.
   */
  public static void appendDests(String dests) throws java.io.IOException
  {
    if (dests == null)
      return;

    PatternLayout layout = new PatternLayout(sStandardPattern);
    String[] locations = dests.split(",");
    // split on "" gives one empty element; this test skips that case. A list that begins with a
    // comma has an empty first element, which is not a '+'.
    if ((locations.length > 1) || (locations[0].length() > 0)) {
      String errors = "";
      if (locations[0].startsWith("+"))
        locations[0] = locations[0].substring(1);
      else
        getRootLogger().removeAllAppenders();

      for (int i = 0; i < locations.length; i++) {
        if (locations[i].length() > 0) {
          if (locations[i].equalsIgnoreCase("console") || locations[i].equalsIgnoreCase("system.out"))
            getRootLogger().addAppender(new ConsoleAppender(layout, ConsoleAppender.SYSTEM_OUT));
          else if (locations[i].equalsIgnoreCase("system.err"))
            getRootLogger().addAppender(new ConsoleAppender(layout, ConsoleAppender.SYSTEM_ERR));
          else {
            String actual = locations[i];
            try {
              // Only the first %HOME% is replaced; missing parent directories are then created so
              // the appender can open the file.
              actual = actual.replaceFirst("%HOME%", System.getProperty("user.home"));
              (new FileEx(actual)).getAbsoluteFile().getParentFile().mkdirs();
              RollingFileAppender appender = new RollingFileAppender(layout, actual, true);
              if (sMaxBackupIndex >= 0)
                appender.setMaxBackupIndex(sMaxBackupIndex);

              // 2048 becomes the string "2097152" bytes; -2048 gives the same limit after rolling
              // the existing file aside.
              if (sMaxFileSize != 0) {
                if (sMaxFileSize < 0)
                  appender.rollOver();
                appender.setMaxFileSize(Integer.toString(Math.abs(sMaxFileSize) * 1024));
              }
              getRootLogger().addAppender(appender);
            }
            catch (Exception e) {
              errors += "Failed to add log location '" + actual + "': " + e.getMessage() + "\n";
            }
          }
        }
      }
      // Failures are logged into a fallback file in the temp directory, so they are recorded even
      // when no requested file opened.
      if (errors.length() > 0) {
        String tmpdir = System.getProperty("java.io.tmpdir", "/tmp");
        RollingFileAppender appender = new RollingFileAppender(layout, tmpdir + "/com.zenvonor.util.Logger.log", true);
        getRootLogger().addAppender(appender);
        getRootLogger().warn(errors);
      }
    }
  }

  public void setStackTraceLevel(Level level)
  {
    mStackTraceLevelSet = true;
    mStackTraceLevel = level;
  }

  public static Logger getLogger(String name)
  {
    if (sLoggerCache.containsKey(name))
      return (Logger)sLoggerCache.get(name);

    Logger logger = new Logger(name);
    sLoggerCache.put(name, logger);
    return logger;
  }

  public static Logger getLogger(Class theClass)
  {
    return getLogger(theClass.getName());
  }

  public static Logger getRootLogger()
  {
    return getLogger("root");
  }

  public boolean isDebug()
  {
    return mBaseLogger.isDebugEnabled();
  }

  public boolean isInfo()
  {
    return mBaseLogger.isInfoEnabled();
  }

  public void debug(Object message)
  {
    mBaseLogger.debug(addStackTrace(message, Level.DEBUG));
  }

  public void info(Object message)
  {
    mBaseLogger.info(addStackTrace(message, Level.INFO));
  }

  public void warn(Object message)
  {
    mBaseLogger.warn(addStackTrace(message, Level.WARN));
  }

  public void error(Object message)
  {
    mBaseLogger.error(addStackTrace(message, Level.ERROR));
  }

  public void error(Throwable throwable)
  {
    error(null, throwable);
  }

  /**
   * throwable must not be null, since both branches read it. With the default OFF threshold,
   * error("save", e) logs "save: " and then e's message, with no trace.
   */
  public void error(Object message, Throwable throwable)
  {
    StringBuffer text = new StringBuffer();

    if (message != null) {
      text.append(message.toString());
      text.append(": ");
    }

    if (Level.ERROR.isGreaterOrEqual(getStackTraceLevel())) {
      if (text.length() > 0)
        text.append("\n");
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      throwable.printStackTrace(pw);
      text.append(sw.toString());
    }
    else if (throwable.getMessage() != null)
      text.append(throwable.getMessage());

    mBaseLogger.error(text.toString());
  }

  public void removeAllAppenders()
  {
    mBaseLogger.removeAllAppenders();
  }

  public void addAppender(Appender appender)
  {
    mBaseLogger.addAppender(appender);
  }

  public void setLevel(Level level)
  {
    mBaseLogger.setLevel(level);
  }

  private String getName()
  {
    return mBaseLogger.getName();
  }

  /**
   * Builds the current call stack by printing a new exception's stack trace into a buffer, so
   * System.err is left alone.
   */
  private String addStackTrace(Object message, Level level)
  {
    if (!level.isGreaterOrEqual(getStackTraceLevel()))
      return message.toString();

    ByteArrayOutputStream stackBytes = new ByteArrayOutputStream();
    new Exception("Stack trace").printStackTrace(new PrintStream(stackBytes));
    String[] stackLines = stackBytes.toString().split("\n");

    StringBuffer text = new StringBuffer();
    text.append(message.toString());
    text.append("\n");
    // Skips the first three lines of the dump, which belong to the logging path rather than the
    // caller.
    for (int i = 3; i < stackLines.length; i++) {
      text.append(stackLines[i]);
      text.append("\n");
    }
    return text.toString();
  }

  /**
   * Falls back to OFF when no logger on the path to root has a setting, so by default no traces
   * are added.
   */
  private Level getStackTraceLevel()
  {
    if (mStackTraceLevelSet)
      return mStackTraceLevel;

    Logger anscestor = getNextAnscestor();
    if (anscestor != null)
      return anscestor.getStackTraceLevel();

    return Level.OFF;
  }

  /**
   * For a.b.c this tries a.b, then a, then root; a name with no dot goes straight to root. Returns
   * null for root itself.
   */
  private Logger getNextAnscestor()
  {
    int dotPos;
    String name = getName();

    if (name.equals("root"))
      return null;

    dotPos = name.lastIndexOf('.');
    if (dotPos >= 0) {
      while (dotPos >= 0) {
        name = name.substring(0, dotPos);
        if (sLoggerCache.containsKey(name))
          return (Logger)sLoggerCache.get(name);

        dotPos = name.lastIndexOf('.');
      }
      if (sLoggerCache.containsKey(name))
        return (Logger)sLoggerCache.get(name);
    }

    if (sLoggerCache.containsKey("root"))
      return (Logger)sLoggerCache.get("root");

    return null;
  }

}
