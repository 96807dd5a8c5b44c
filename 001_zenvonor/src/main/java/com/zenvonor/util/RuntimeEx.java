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
   * Output is read only after the process exits, so a process that fills its pipe buffer can block
   * here.
   */
  private static int finishExec(Process process, StringBuffer output, StringBuffer errors, String input) throws java.io.IOException,
                                                                                                                java.lang.InterruptedException
  {
    if (input != null) {
      OutputStreamWriter writer = new OutputStreamWriter(process.getOutputStream());
      writer.write(input);
      writer.close();
    }

    process.waitFor();

    char[] buffer = new char[4096];
    int length;

    if (output != null) {
      InputStreamReader ir = new InputStreamReader(process.getInputStream());
      // Stops on 0 or -1; stdout is fully read before stderr.
      while ((length = ir.read(buffer)) > 0)
        output.append(buffer, 0, length);
      ir.close();
    }

    if (errors != null) {
      InputStreamReader ir = new InputStreamReader(process.getErrorStream());
      while ((length = ir.read(buffer)) > 0)
        errors.append(buffer, 0, length);
      ir.close();
    }

    // Streams passed as null are left unread.
    return process.exitValue();
  }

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
    // Any non-zero exit code gives "", which cannot be told apart from a run that printed nothing.
    StringBuffer output = new StringBuffer();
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
    return execToString(command, null, null);
  }

  public static String execToString(String[] command) throws java.io.IOException,
                                                             java.lang.InterruptedException
  {
    return execToString(command, null, null);
  }
}
