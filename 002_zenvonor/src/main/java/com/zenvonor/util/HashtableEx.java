/*
 * A Hashtable with typed getters that convert stored values and fall back along an optional parent
 * chain. Each getter first looks in this table and, if the key is absent, asks the parent; only
 * the last table in the chain returns the caller's fallback or throws NoSuchFieldException. A key
 * found in a nearer table hides the same key in any parent, even when its value cannot be
 * converted. The put overloads box primitives so that the getters can read them back.
 */
package com.zenvonor.util;

import java.util.Hashtable;
import java.util.Map;

public class HashtableEx extends Hashtable
{
  /**
   * Set by the parent constructor or by setParent; null ends the lookup chain.
   */
  private HashtableEx mParent;
  
  public HashtableEx(int initSize, float loadFactor) {
    super (initSize, loadFactor);
  }
  
  public HashtableEx(int initSize) {
    super (initSize);
  }
  
  public HashtableEx(HashtableEx parent) {
    super();
    mParent = parent;
  }
  
  public HashtableEx() {
    super();
  }
  
  public HashtableEx(Map map) {
    super (map);
  }
  
  public void setParent(HashtableEx parent) {
     mParent = parent;
  }
  
  /**
   * Accepts an Integer or a decimal String; a String that does not parse throws
   * NumberFormatException, and any other type throws ClassCastException instead of falling back.
   */
  public int getInt(Object key, int fallback) throws ClassCastException {
    if (containsKey(key)) {
      Object v = get(key);
      if (Integer.class.isInstance(v))
      	return ((Integer) v).intValue();
      else if (String.class.isInstance(v)) 
      {
      	return Integer.parseInt((String) v);
      }
      else
	      throw new ClassCastException("Value is not of a type convertable to an integer");
    } else {
      if (mParent != null) {
      	return mParent.getInt(key, fallback);
      } else {
      	return fallback;
      }
    }
  }
  
  /**
   * The 0 passed below is never returned as a fallback because the key is known to be present; it
   * only routes the call to the converting overload.
   */
  public int getInt(Object key) throws NoSuchFieldException {
    if (containsKey(key))
      return getInt(key, 0);
    else {
      if (mParent != null) {
      	return mParent.getInt(key); 
      } else {
      	throw new NoSuchFieldException("That key does not exist");
      }
    }
  }
  
  public double getDouble(Object key, double fallback) throws ClassCastException {
    if (containsKey(key))
    {
      Object v = get(key);
      // Accepts Double, Float, Integer or String; a Long or any other type throws
      // ClassCastException.
      if (Double.class.isInstance(v))
        return ((Double)v).doubleValue();
    	else if (Float.class.isInstance(v))
      	return ((Float) v).floatValue();
      else if (Integer.class.isInstance(v))
      	return ((Integer) v).intValue();
      else if (String.class.isInstance(v)) 
      {
      	return Double.parseDouble((String) v);
      }
      else
      	throw new ClassCastException("Value is not of a type convertable to a float");
    }
    else {
      if (mParent != null) {
      	return mParent.getDouble(key, fallback);
      } else {
        return fallback;
      }
    }
  }

  public double getDouble(Object key) throws NoSuchFieldException {
    if (containsKey(key))
      return getDouble(key, 0.0);
    else {
      if (mParent != null) {
      	return mParent.getDouble(key); 
      } else {
      	throw new NoSuchFieldException("That key does not exist");
      }
    }
  }
  
  public float getFloat(Object key, float fallback) throws ClassCastException {
    if (containsKey(key))
    {
      Object v = get(key);
      // Double is not accepted, so a value stored with put(key, double) makes this throw
      // ClassCastException.
      if (Float.class.isInstance(v))
      	return ((Float) v).floatValue();
      else if (Integer.class.isInstance(v))
      	return ((Integer) v).intValue();
      else if (String.class.isInstance(v)) 
      {
      	return Float.parseFloat((String) v);
      }
      else
      	throw new ClassCastException("Value is not of a type convertable to a float");
    }
    else {
      if (mParent != null) {
      	return mParent.getFloat(key, fallback);
      } else {
      	return fallback;
      }
    }
  }

  public float getFloat(Object key) throws NoSuchFieldException {
    if (containsKey(key))
      return getFloat(key, (float)0.0);
    else {
      if (mParent != null) {
      	return mParent.getFloat(key); 
      } else {
      	throw new NoSuchFieldException("That key does not exist");
      }
    }
  }
  
  public boolean getBoolean(Object key, boolean fallback) throws ClassCastException {
    if (containsKey(key)) {
      Object v = get(key);
      // Nonzero numbers count as true and Strings go through isTrue, so Integer 1 gives true while
      // the String "1" gives false.
      if (Double.class.isInstance(v))
      	return ((Double) v).doubleValue() != 0.0;
      else if (Float.class.isInstance(v))
      	return ((Float) v).floatValue() != 0.0;
      else if (Integer.class.isInstance(v))
      	return ((Integer) v).intValue() != 0;
      else if (String.class.isInstance(v))
			{
				return isTrue((String) v);
			}
      else
      	throw new ClassCastException("Value is not of a type convertable to a float");
    }
    else {
      if (mParent != null) {
      	return mParent.getBoolean(key, fallback);
      } else {
      	return fallback;
      }
    }
  }

  public boolean getBoolean(Object key) throws NoSuchFieldException {
    if (containsKey(key))
      return getBoolean(key, false);
    else {
      if (mParent != null) {
      	return mParent.getBoolean(key); 
      } else {
      	throw new NoSuchFieldException("That key does not exist");
      }
    }
  }
  
  public String getString(Object key, String fallback) throws ClassCastException {
    if (containsKey(key)) {
      Object v = get(key);
	    // Any stored type is accepted and turned into text with toString.
	    return v.toString();
    } else {
    	if (mParent != null) {
      	return mParent.getString(key, fallback); 
    	} else {
      	return fallback;
      }
    }
  }

	public String getString(Object key) throws NoSuchFieldException {
    if (containsKey(key))
      return getString(key, "");
    else {
      if (mParent != null) {
      	return mParent.getString(key); 
      } else {
      	throw new NoSuchFieldException("That key does not exist");
      }
    }
	}
	
  /**
   * Stored as an Integer, which getInt, getDouble, getFloat and getBoolean all accept.
   */
  public void put(Object key, int val) {
    put(key, new Integer(val));
  }

  public void put(Object key, float val) {
    put(key, new Float(val));
  }
  
  public void put(Object key, double val) {
    put(key, new Double(val));
  }
   
  /**
   * Case-insensitive: "true", "t", "yes" or any text ending in y counts as true, so "Y" and "okay"
   * give true while "false" and "no" give false.
   */
  private boolean isTrue(String val) {
    String s = val.toLowerCase();
		return s.equals("true") || s.equals("t") || s.equals("yes") || s.endsWith("y");
	}
}
