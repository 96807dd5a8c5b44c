/*
 * A fixed pair of instances that tell a text parameter from a raw byte block; they are compared by
 * identity.
 */
package com.zenvonor.util.internal;

public class MessageParamType {

  public static MessageParamType String = new MessageParamType(0);
  public static MessageParamType Block = new MessageParamType(1);

  private int type;

  private MessageParamType(int type) {
    this.type = type;
  }

  public String toString() {
    return (type == 0 ? "String" : (type == 1 ? "Block" : "Unknown"));
  }
}
