/*
 * Reads one message from an input stream, and the constructor consumes the header line first.
 * Parameters then arrive as "key:value" text lines or as "key@length" lines followed by that many
 * raw bytes, until a line holding only ":" ends the message. getNextParam is the single parser:
 * loadParams gathers its results into a map, and readBlockData streams a block's bytes after
 * getNextParam returns that block. blockParamBytesLeft counts block bytes not yet read, and any
 * that remain are discarded before the next line, so callers may skip blocks.
 */
package com.zenvonor.util.internal;

import com.zenvonor.util.StringConvert;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class MessageSink {
  private static final byte EOL              		          = 10;
  private static final int DEFAULT_BUFFER_SIZE              = 200;
  private static final int kLoadFlag_None                   = 0x0;
  private static final int kLoadFlag_LoadParams             = 0x1;
  private static final int kLoadFlag_LoadBlockParams        = 0x2;

  private java.io.InputStream stream;
  private int blockParamBytesLeft;
  private boolean ended;
  /**
   * One-slot pushback: ungetParam fills it and the next getNextParam returns it first, while a
   * second ungetParam simply replaces it.
   */
  private MessageParameter nextParam;
  private java.util.HashMap params;
  private MessageHeader header;

  public MessageSink(java.io.InputStream stream, String fileParamDir, int loadFlags) throws java.io.IOException {
    this.stream = stream;
    header = new MessageHeader(this);
    ended = false;

    // Only the LoadParams bit triggers eager loading here; LoadBlockParams has an effect only
    // alongside it.
    if(((loadFlags & kLoadFlag_LoadParams) != 0)) {
      loadParams(loadFlags);
    }
  }

  public MessageSink(java.io.InputStream stream, String fileParamDir) throws java.io.IOException
  {
    this(stream, fileParamDir, kLoadFlag_None);
  }

  public MessageSink(java.io.InputStream stream, int loadFlags) throws java.io.IOException {
    this(stream, null, loadFlags);
  }

  public MessageSink(java.io.InputStream stream) throws java.io.IOException {
    this(stream, null, kLoadFlag_None);
  }

  protected void finalize() throws Throwable {
    super.finalize();
    endMessage();
  }

  public String getCommand() {
    return header.getCommand();
  }

  public int getMajorVersion() {
    return header.getMajorVersion();
  }

  public int getMinorVersion() {
    return header.getMinorVersion();
  }

  public MessageParameter getNextParam() throws java.io.IOException {
    if (nextParam != null) {
      MessageParameter result = nextParam;
      nextParam = null;
      return result;
    }
    if(ended) return null;
    while(blockParamBytesLeft > 0) {
      byte [] buf = new byte[4096];
      readBlockData(buf, buf.length);
    }
    String line = receiveLine();
    if(line.equals(":")) {
      ended = true;
      return null;
    }

    // Splitting at the first colon means keys cannot contain ':' but values can. A line without a
    // colon must be "label@length" with a non-empty label, and a non-numeric length throws an
    // unchecked NumberFormatException.
    int colonPos = line.indexOf(':');
    MessageParameter result;
    if (colonPos < 0) {
      int atPos = line.indexOf('@');
      if(atPos <= 0) throw new java.io.IOException("Badly formed property line");
      String label = line.substring(0, atPos);
      int length = Integer.parseInt(line.substring(atPos+1));
      if(length < 0) throw new java.io.IOException("Badly formed property line");
      // The block's bytes follow at once in the stream, so this count must be used up by
      // readBlockData or the skip loop above before another line is read.
      blockParamBytesLeft = length;
      result = new MessageParameter(label, length);
    }
    else {
      String label = line.substring(0, colonPos);
      String val = line.substring(colonPos+1);
      val = unescapeSlashes(val);
      result = new MessageParameter(label, val);
    }
    return result;
  }

  public void ungetParam(MessageParameter param) {
    nextParam = param;
  }

  public void loadParams(int loadFlags) throws java.io.IOException {
    if(params == null) params = new HashMap();
    if(ended) return;
    boolean loadBlocks = (loadFlags & kLoadFlag_LoadBlockParams) != 0;
    MessageParameter param;
    while((param = getNextParam()) != null) {
      if(param.getType() == MessageParamType.Block) {
        // Without the LoadBlockParams bit, loading stops at the first block: it is pushed back,
        // and it and every later parameter stay for getNextParam.
        if(!loadBlocks) {
          ungetParam(param);
          return;
        }
        java.io.ByteArrayOutputStream block = new java.io.ByteArrayOutputStream(Math.min(param.getLength(), 4096));
        byte [] chunk = new byte[4096];
        int read;
        // Each call returns at most 4096 bytes and returns 0 once the block is used up, so a
        // 10000-byte block arrives as 4096, 4096 and 1808.
        while((read = readBlockData(chunk, chunk.length)) > 0) {
          block.write(chunk, 0, read);
        }
        param.setBlock(block.toByteArray());
      }
      // A repeated key overwrites the earlier entry.
      params.put(param.getKey(), param);
    }
  }

  public void loadParams() throws java.io.IOException {
    loadParams(kLoadFlag_None);
  }

  public int readBlockData(byte [] data, int len) throws java.io.IOException {
    if(ended) return 0;
    if (len < 0) len = data.length;
    // Clamped to the bytes left in the current block. The loop is needed because InputStream.read
    // may return fewer bytes than asked, and an end of stream before the count is met throws.
    len = (blockParamBytesLeft < len ? blockParamBytesLeft : len);
    int remLen = len;
    int ofs = 0;
    while(remLen > 0) {
      int read = stream.read(data, ofs, remLen);
      if(read <= 0) throw new IOException("failed to read MediaGenerator response.");
      blockParamBytesLeft -= read;
      remLen -= read;
      ofs += read;
    }
    return len;
  }

  public int readBlockData(byte [] data) throws java.io.IOException {
    return readBlockData(data, -1);
  }

  public void endMessage() throws java.io.IOException {
    for(MessageParameter param = getNextParam(); param != null; param = getNextParam()) {
    }
  }

  public String getParamValue(String key) throws java.io.IOException
  {
    // Loads without blocks, so parameters behind a pending block stay unread; returns null for an
    // absent key or a block parameter.
    loadParams();
    if(!params.containsKey(key))
    {
      return null;
    }
    MessageParameter param = (MessageParameter)params.get(key);
    if(param.getType() != MessageParamType.String)
    {
      return null;
    }
    return (param.getValue());
  }

  String receiveLine() throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE);
    StringBuffer outString = new StringBuffer(DEFAULT_BUFFER_SIZE);
    // Reads one byte at a time up to LF and drops zero bytes. Bytes pass to StringConvert.decode
    // in 200-byte batches, with true only on the final call, and an end of stream before LF throws
    // with the text read so far.
    int c = stream.read();
    while (c >= 0 && c != EOL) {
      if(c > 0) {
        buf.put((byte)c);
        if(buf.remaining() == 0) {
          buf.flip();
          StringConvert.decode(outString, buf, false);
        }
      }
      c = stream.read();
    }
    buf.flip();
    StringConvert.decode(outString, buf, true);
    if(c != EOL) {
      throw new java.io.IOException("Badly formed MediaGenerator response encountered.\nPlease check the MediaGenerator.log file for errors\nReceived [msg]: [" + outString + "]");
    }
    return outString.toString();
  }

  private static String unescapeSlashes(String data) {
    int length = data.length();
    StringBuffer sb = new StringBuffer( length );
    for( int i=0; i < length; i++ ) {
      char c = data.charAt( i );
      if( c == '\\' ) {
        // Only \n, \r and \\ are recognised: the text a\nb decodes to a, a newline and b, while a
        // trailing backslash or any other escape throws IllegalStateException.
        if( ++i == length ) throw new IllegalStateException( "Illegal message" );
        char next = data.charAt( i );
        switch( next ) {
          case 'n': sb.append( '\n' ); break;
          case 'r': sb.append( '\r' ); break;
          case '\\': sb.append( '\\' ); break;
          default: throw new IllegalStateException( "Illegal escape char " + next );
        }
      }
      else {
        sb.append( c );
      }
    }
    return sb.toString();
  }
}
