/*
 * Adds static format overloads taking one to five arguments, each packing them into an array for
 * MessageFormat's static format.
 */
package com.zenvonor.util;

import java.text.MessageFormat;
import java.util.Locale;

public class MessageFormatEx extends MessageFormat
{
  private static final long serialVersionUID = 1L;

  public MessageFormatEx(String pattern)
  {
    super(pattern);
  }

  public MessageFormatEx(String pattern, Locale locale)
  {
    super(pattern, locale);
  }

  /**
   * arg1 fills {0}, arg2 {1}, and so on; format("{0} of {1}", 3, 10) gives "3 of 10".
   */
  public static String format(String pattern, Object arg1)
  {
    return format(pattern, new Object[]{arg1});
  }

  public static String format(String pattern, Object arg1, Object arg2)
  {
    return format(pattern, new Object[]{arg1, arg2});
  }

  public static String format(String pattern, Object arg1, Object arg2, Object arg3)
  {
    return format(pattern, new Object[]{arg1, arg2, arg3});
  }

  public static String format(String pattern, Object arg1, Object arg2, Object arg3, Object arg4)
  {
    return format(pattern, new Object[]{arg1, arg2, arg3, arg4});
  }

  public static String format(String pattern, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
  {
    return format(pattern, new Object[]{arg1, arg2, arg3, arg4, arg5});
  }
}
