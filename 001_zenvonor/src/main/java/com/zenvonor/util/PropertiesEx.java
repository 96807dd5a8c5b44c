/*
 * Extends Properties with loading from the system classpath or a file, with typed getters that
 * fall back to a default, and with getMappedProperty, which expands $name$ references from system
 * properties.
 */
package com.zenvonor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertiesEx extends Properties
{
  private static final long serialVersionUID = 1L;

  public PropertiesEx()
  {
    super();
  }

  public PropertiesEx(Properties defaults)
  {
    super(defaults);
  }

  /**
   * Returns false when the system class loader finds no such resource; the stream is closed even
   * if load throws.
   */
  public boolean loadFromClasspath(String location) throws IOException
  {
    InputStream is = ClassLoader.getSystemResourceAsStream(location);
    if (is != null) {
      try {
        load(is);
      }
      finally {
        is.close();
      }
      return true;
    }
    return false;
  }

  public boolean loadFromFile(File location) throws IOException
  {
    // FileInputStream throws when the file is missing, so this method never returns false.
    InputStream is = new FileInputStream(location);
    if (is != null) {
      try {
        load(is);
      }
      finally {
        is.close();
      }
      return true;
    }
    return false;
  }

  // Convenience functions for other primitive types

  public int getProperty(String name, int defaultValue)
  {
    // The default is returned both for a missing key and for unparsable text, such as "12x" or
    // "1.5" for an int.
    int value = defaultValue;
    String aValue = getProperty(name);
    if (aValue != null) {
      try    { value = Integer.parseInt(aValue); }
      catch (Exception e) {}
    }
    return value;
  }

  public long getProperty(String name, long defaultValue)
  {
    long value = defaultValue;
    String aValue = getProperty(name);
    if (aValue != null) {
      try    { value = Long.parseLong(aValue); }
      catch (Exception e) {}
    }
    return value;
  }

  public double getProperty(String name, double defaultValue)
  {
    double value = defaultValue;
    String aValue = getProperty(name);
    if (aValue != null) {
      try    { value = Double.parseDouble(aValue); }
      catch (Exception e) {}
    }
    return value;
  }

  // Support for system property mapping in string values

  private final Pattern MAPPING_PATTERN = Pattern.compile("\\$([^\\$]+)\\$");

  /**
   * Each $name$ becomes that system property, or nothing when it is unset, so "$user.home$/logs"
   * becomes the home directory plus "/logs". A value without references, including "$$", which the
   * pattern cannot match, is returned as is.
   */
  public String getMappedProperty(String name)
  {
    String value = getProperty(name);
    if (value != null) {
      Matcher matcher = MAPPING_PATTERN.matcher(value);
      StringBuffer newValue = new StringBuffer();
      boolean mapped = false;
      while (matcher.find()) {
        String property = System.getProperty(matcher.group(1), "");
        // Appending the property after an empty replacement keeps any '$' or '\' in its value from
        // being read as group references.
        matcher.appendReplacement(newValue, "");
        newValue.append(property);
        mapped = true;
      }
      if (mapped) {
        matcher.appendTail(newValue);
        return newValue.toString();
      }
      return value;
    }
    return null;
  }

}
