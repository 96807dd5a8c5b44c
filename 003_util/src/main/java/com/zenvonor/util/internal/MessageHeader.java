/*
 * Parses and formats the first line of a message: the prefix EMSG, a protocol version, a space, a
 * command, a space, and the command's own version. The stream constructor reads that line through
 * MessageSink.receiveLine and rejects a foreign protocol major version. The other two constructors
 * build a header that MessageSource writes with toString.
 */
package com.zenvonor.util.internal;

/**
 * Internal class to MessageSink.
 * Developers should never access the members of this class directly.
 */
class MessageHeader {
  private static final int MESSAGE_MAJOR_VERSION_INT = 3;
  private static final int MESSAGE_MINOR_VERSION_INT = 0;
  private static final String MAGIC_HEADER_STR = "EMSG";
  private static final Integer MESSAGE_MAJOR_VERSION = new Integer(MESSAGE_MAJOR_VERSION_INT);
  private static final Integer MESSAGE_MINOR_VERSION = new Integer(MESSAGE_MINOR_VERSION_INT);
  private static final int DEFAULT_MAJOR_VERSION = 1;
  private static final int DEFAULT_MINOR_VERSION = 0;
  /**
   * The arguments are the protocol major and minor, the command, and then the command major and
   * minor. For command "render" at version 2.1 this yields "EMSG3.0 render 2.1".
   */
  private static final String HEADER_FORMAT = "EMSG{0}.{1} {2} {3}.{4}";

  String command;
  int majorVersion = DEFAULT_MAJOR_VERSION;
  int minorVersion = DEFAULT_MINOR_VERSION;

  MessageHeader(MessageSink sink) throws java.io.IOException {
    String line = sink.receiveLine();
    if(!line.startsWith(MAGIC_HEADER_STR)) throw new java.io.IOException("Message didn't begin with '"+MAGIC_HEADER_STR+"'");
    line = line.substring(MAGIC_HEADER_STR.length());
    int protocolMajorVersion = -1;
    int protocolMinorVersion = -1;
    try {
      // Traced for "EMSG3.0 render 2.1": once the prefix is cut, the text "3.0 render 2.1" gives
      // protocol 3.0, command "render" and command version 2.1. If a separator is missing, indexOf
      // returns -1 and substring or parseInt throws, which the catch turns into an IOException.
      int pos = line.indexOf('.');
      protocolMajorVersion = Integer.parseInt(line.substring(0,pos));
      pos++;
      int npos = line.indexOf(' ');
      protocolMinorVersion = Integer.parseInt(line.substring(pos, npos));
      pos = npos+1;
      npos = line.indexOf(' ', pos);
      command = line.substring(pos, npos);
      pos = npos+1;
      npos = line.indexOf('.', pos);
      majorVersion = Integer.parseInt(line.substring(pos, npos));
      minorVersion = Integer.parseInt(line.substring(npos+1));
    }
    catch(Exception ex) { throw new java.io.IOException("Initial line of message didn't parse correctly"); }
    // Only the major protocol version must equal 3; the minor version is parsed but any value is
    // accepted.
    if(protocolMajorVersion != MESSAGE_MAJOR_VERSION_INT) {
      throw new java.io.IOException("Received message protocol version "+protocolMajorVersion+"."+protocolMinorVersion+" (expecting "+MESSAGE_MAJOR_VERSION+".x)");
    }
  }

  MessageHeader(String command) {
    this.command = command;
  }
  
  MessageHeader(String command, int commandMajorVersion, int commandMinorVersion) {
    this(command);
    majorVersion = commandMajorVersion;
    minorVersion = commandMinorVersion;
  }

  String getCommand() { 
    return command; 
  }
  
  int getMajorVersion() {
    return majorVersion;
  }

  int getMinorVersion() {
    return minorVersion;
  }

  public String toString() {
    return java.text.MessageFormat.format(HEADER_FORMAT, 
      new Object[] {MESSAGE_MAJOR_VERSION, MESSAGE_MINOR_VERSION, command, new Integer(majorVersion), new Integer(minorVersion)});
  }
}
