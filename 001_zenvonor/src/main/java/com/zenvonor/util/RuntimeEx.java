/*
 * Runs external commands through the JVM's Runtime and returns their exit code. Callers can feed
 * text to standard input and collect standard output and error into their own buffers. Every exec
 * overload ends in finishExec, which starts one reader thread per stream, writes the input, then
 * waits for the process and both readers. The execToString variants return the output only when
 * the exit code is zero.
 */
package com.zenvonor.util;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class RuntimeEx
{
  static Runtime sRuntime;

  static
  {
    sRuntime = Runtime.getRuntime();
  }

  /**
   * Input is written and the stream closed before waiting, so the process sees end of input.
   * Output and errors are read on threads of their own while the process runs, so a process
   * that fills a pipe buffer does not block.
   */
  private static int finishExec(Process process, StringBuffer output, StringBuffer errors, String input) throws java.io.IOException,
                                                                                                                java.lang.InterruptedException
  {
    // Readers start before input is written, so a process printing while it reads a large input
    // cannot stall on a full pipe.
    Thread outReader = readAll(process.getInputStream(), output);
    Thread errReader = readAll(process.getErrorStream(), errors);

    if (input != null) {
      // Encodes with the platform default charset.
      OutputStreamWriter writer = new OutputStreamWriter(process.getOutputStream());
      writer.write(input);
      writer.close();
    }

    process.waitFor();
    // Joining after waitFor ensures both buffers hold all the text before the caller reads them.
    outReader.join();
    errReader.join();

    return process.exitValue();
  }

  /**
   * Reads the stream to its end on a new thread, into the buffer; with a null buffer the text is
   * dropped.
   */
  private static Thread readAll(final java.io.InputStream stream, final StringBuffer into)
  {
    Thread reader = new Thread() {
      public void run() {
        char[] buffer = new char[4096];
        int length;
        try {
          // Decodes with the platform default charset; an IOException ends reading quietly and
          // keeps what was already read.
          InputStreamReader ir = new InputStreamReader(stream);
          // Stops on 0 or -1.
          while ((length = ir.read(buffer)) > 0)
            if (into != null)
              into.append(buffer, 0, length);
          ir.close();
        }
        catch (java.io.IOException ex) {
        }
      }
    };
    reader.start();
    return reader;
  }

  /**
   * The single-string form lets Runtime split the command on whitespace, so an argument containing
   * spaces needs the array form.
   */
  public static int exec(String command, StringBuffer output, StringBuffer errors, String input) throws java.io.IOException,
                                                                                                       java.lang.InterruptedException
  {
    return finishExec(sRuntime.exec(command), output, errors, input);
  }

  public static int exec(String[] command, StringBuffer output, StringBuffer errors, String input) throws java.io.IOException,
                                                                                                          java.lang.InterruptedException
  {
    return finishExec(sRuntime.exec(command), output, errors, input);
  }

  public static int exec(String command) throws java.io.IOException,
                                                java.lang.InterruptedException
  {
    return exec(command, null, null, null);
 }

  public static int exec(String[] command) throws java.io.IOException,
                                                  java.lang.InterruptedException
  {
    return exec(command, null, null, null);
  }

  // ----------------------
  // Run with output return
  // ----------------------

  public static String execToString(String command, StringBuffer errors, String input) throws java.io.IOException,
                                                                                              java.lang.InterruptedException
  {
    StringBuffer output = new StringBuffer();
    // A non-zero exit discards the output and returns "", so an empty result means either failure
    // or no output; errors are still collected.
    if (exec(command, output, errors, input) != 0)
      return "";
    return output.toString();
  }

  public static String execToString(String[] command, StringBuffer errors, String input) throws java.io.IOException,
                                                                                                java.lang.InterruptedException
  {
    StringBuffer output = new StringBuffer();
    if (exec(command, output, errors, input) != 0)
      return "";
    return output.toString();
  }

  public static String execToString(String command) throws java.io.IOException,
                                                           java.lang.InterruptedException
  {
    // Standard error is dropped and nothing is written to standard input.
    return execToString(command, null, null);
  }

  public static String execToString(String[] command) throws java.io.IOException,
                                                             java.lang.InterruptedException
  {
    return execToString(command, null, null);
  }
}
