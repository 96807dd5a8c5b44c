/*
 * Writes a message in the layout MessageSink reads. The constructor sends the header line at once,
 * each add method appends one parameter, and endMessage writes the closing ":" line and flushes. A
 * file parameter announces a byte count and then takes its data through writeFileParamData calls.
 * MessageState records whether the message is open, waiting for file bytes, or ended, and
 * checkState uses it to refuse new parameters until every announced byte is written and after the
 * message has ended.
 */
package com.zenvonor.util.internal;

import com.zenvonor.util.StringConvert;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class MessageSource {

  private static final byte PARAM_SEPARATOR =       ':';
  private static final byte BLOCK_SEPARATOR =       '@';
  private static final byte EOL             =       10;

  private java.io.OutputStream stream;

  private static final class MessageState {
    private static final int Started        = 0;
    private static final int MoreFileData   = 1;
    private static final int Ended          = 2;
    private int state = Started;

    MessageState() { }

    int getState() { return state; }
    void setState(int state) {
      this.state = state;
    }
  }

  private MessageState currState = new MessageState();
  private int fileParamBytesLeft;

  static final int CHAR_BUF_SIZE = 200;

  /**
   * A non-null client type becomes a "client" string parameter right after the header.
   */
  private MessageSource(java.io.OutputStream stream, MessageHeader header, String clientType) throws java.io.IOException {
    this.stream = stream;
    fileParamBytesLeft = 0;
    sendLine(header.toString());
    if (clientType != null) {
      addParam("client", clientType);
    }
  }

  public MessageSource(java.io.OutputStream stream, String command, int majorVersion, int minorVersion, String clientType) throws java.io.IOException {
    this(stream, new MessageHeader(command, majorVersion, minorVersion), clientType);
  }

  public MessageSource(java.io.OutputStream stream, String command, String clientType) throws java.io.IOException {
    this(stream, new MessageHeader(command), clientType);
  }

  public MessageSource(java.io.OutputStream stream, String command) throws java.io.IOException {
    this(stream, command, null);
  }

  public void addParam(String key, String val) throws java.io.IOException {
    checkState();
    sendStringParam(key, val);
  }

  public void addDoubleParam(String key, double val) throws java.io.IOException {
    addParam(key, String.valueOf(val));
  }

  public void addIntParam(String key, int val) throws java.io.IOException {
    addParam(key, String.valueOf(val));
  }

  public void addFlagParam(String key, boolean val) throws java.io.IOException {
    addParam(key, val ? "1" : "0");
  }

  public void addBlockParam(String key, byte[] data, int len) throws java.io.IOException {
    checkState();
    sendBlockParam(key, data, len);
  }

  /**
   * Sends a "FileParam@len@fileName" line. A length of 0 leaves the state at Started, so no data
   * calls are expected.
   */
  public void addFileParam(String fileName, int len) throws java.io.IOException {
    checkState();
    sendFileParamHeader("FileParam", fileName, len);
    fileParamBytesLeft = len;
    if(fileParamBytesLeft > 0) {
      currState.setState(MessageState.MoreFileData);
    }
  }

  public void writeFileParamData(byte[] data, int len) throws java.io.IOException {
    if(currState.getState() != MessageState.MoreFileData)
      throw new IllegalStateException("File param write not expected.");
    // An oversized write is rejected before anything is sent. After a 10-byte file parameter,
    // writes of 6 and 4 return the state to Started, while 6 followed by 5 throws on the second
    // write.
    if(len > fileParamBytesLeft)
      throw new IllegalStateException("Too many bytes written to file param.");
    stream.write(data, 0, len);
    fileParamBytesLeft -= len;
    if(fileParamBytesLeft == 0) {
      currState.setState(MessageState.Started);
    }
  }

  public void endMessage() throws java.io.IOException {
    // Ending while file bytes are owed closes the stream and throws. In the Ended state nothing is
    // written, so a second call has no effect.
    if(currState.getState() == MessageState.MoreFileData) {
      stream.close();
      throw new IllegalStateException("Message ended before all file param data written.");
    }
    if(currState.getState() == MessageState.Started) {
      stream.write(':');
      sendLine("");
      stream.flush();
      currState.setState(MessageState.Ended);
    }
  }

  public void sendLine(String line) throws java.io.IOException {
    sendString(line);
    stream.write(EOL);
  }

  private void sendString(String line) throws java.io.IOException {
    ByteBuffer bb = StringConvert.toBytes(line);
    stream.write(bb.array(), 0, bb.limit());
  }

  private void sendStringParam(String key, String val) throws java.io.IOException {
    sendString(key);
    stream.write(PARAM_SEPARATOR);
    // Newline, CR and backslash become two-character escapes, which MessageSink.unescapeSlashes
    // reverses, and characters gather in a 200-char buffer.
    CharBuffer charBuf = CharBuffer.allocate(CHAR_BUF_SIZE);
    for(int i = 0; i < val.length(); i++) {
      char c = val.charAt(i);
      switch(c) {
        case '\n':
          charBuf.put('\\');
          charBuf.put('n');
          break;
        case '\r':
          charBuf.put('\\');
          charBuf.put('r');
          break;
        case '\\':
          charBuf.put('\\');
          charBuf.put('\\');
          break;
        default:
          charBuf.put(c);
          break;
      }
      // The buffer is flushed while at least 2 slots remain, because the next character may need
      // two puts; waiting longer could overflow the CharBuffer.
      if(charBuf.remaining() < 2) {
        charBuf.flip();
        ByteBuffer bytes = StringConvert.toBytes(charBuf);
        stream.write(bytes.array(), 0, bytes.limit());
        charBuf.clear();
      }
    }
    // Writes whatever characters remain after the loop.
    if(charBuf.position() != 0) {
      charBuf.flip();
      ByteBuffer bytes = StringConvert.toBytes(charBuf);
      stream.write(bytes.array(), 0, bytes.limit());
    }
    stream.write(EOL);
  }

  private void sendBlockParam(String key, byte[] data, int len) throws java.io.IOException {
    sendString(key);
    stream.write(BLOCK_SEPARATOR);
    // The length line is followed by raw bytes with no closing newline; the reader counts the
    // bytes instead.
    sendLine(String.valueOf(len));
    stream.write(data, 0, len);
  }

  private void sendFileParamHeader(String key, String fileParam, int len) throws java.io.IOException {
    sendString(key);
    stream.write(BLOCK_SEPARATOR);
    sendString(String.valueOf(len));
    stream.write(BLOCK_SEPARATOR);
    sendLine(fileParam);
  }

  private void checkState() {
    if(currState.getState() == MessageState.MoreFileData) {
      throw new IllegalStateException("Illegal attempt to add param before all file param data written.");
    }
    if(currState.getState() == MessageState.Ended) {
      throw new IllegalStateException("Illegal attempt to add param to an ended message.");
    }
  }

  protected void finalize() throws Throwable {
    super.finalize();
    endMessage();
  }
}
