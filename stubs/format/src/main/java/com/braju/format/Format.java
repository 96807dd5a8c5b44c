/*
 * Stand-in for the com.braju.format library (not served by any registry): only the member that
 * ProofSheet calls, formatting through String.format.
 */
package com.braju.format;

public class Format {
  /** Formats the arguments C-style, as printf does. */
  public static String sprintf(String format, Object[] args) {
    return String.format(format, args);
  }
}
