/*
 * Holds one parameter decoded by MessageSink: its key, its kind, and either a string value or a
 * byte block.
 */
package com.zenvonor.util.internal;

/**
 * Internal class to MessageSink.
 * Developers should never access the members of this class directly.
 */
public class MessageParameter {
  static final int MESSAGE_TYPE_STRING = 0;
  static final int MESSAGE_TYPE_BLOCK = 1;

  private String key = null;
  private Object val = null;
  private int length = 0;
  private MessageParamType type = MessageParamType.String;

  MessageParameter(String key, String val) {
    this.key = key;
    this.val = val;
    this.length = val.length();
    this.type = MessageParamType.String;
  }

  /**
   * A block parameter starts with no data. Its length is the byte count announced in the stream,
   * and the bytes are attached later through setBlock.
   */
  MessageParameter(String key, int length) {
    this.key = key;
    this.val = null;
    this.length = length;
    this.type = MessageParamType.Block;
  }

  public String getKey() {
    return key;
  }
  /**
   * Each getter casts val, so asking a string parameter for its block throws ClassCastException.
   */
  public String getValue() {
    return (String)val;
  }
  public byte [] getBlock() {
    return (byte [])val;
  }
  public int getLength() {
    return length;
  }
  public MessageParamType getType() {
    return type;
  }
  public void setBlock(byte [] block) {
    val = block;
  }
}
