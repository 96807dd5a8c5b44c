package com.zenvonor.DebabExec;

import com.zenvonor.util.api.MGFileResponse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Combines several byte buffers into a single dataset as required by debab.
 */
public class DebabResponseInputStream extends InputStream {
    static final private String HEADER_STRING = "<?xml version=\"1.0\" encoding=\"utf-8\"?><results>";
    static final private String TAILER_STRING = "</results>";

    MGFileResponse      resp;
    int                 offset = 0;

    byte[]              buffer;
    int                 bufOffset;
    int                 respSize = 0;

    /**
     * Create a stream which combines an Ultima response with debab's xml requirements.
     * @param resp  the response to convert.
     * @throws IOException if the response isn't a text file.
     */
    public DebabResponseInputStream( MGFileResponse resp ) throws IOException{
        // Starting bufOffset at the buffer length forces a readContent on the first content byte.
        buffer = new byte[BUFFER_SIZE];
        bufOffset = BUFFER_SIZE;

        this.resp = resp;
        if( resp.hasContent() ){
            // If the file has a mime type then make sure it's a text file, otherwise it
            // probably is if not we might want to return an error.
            String mimeType = resp.getContentMimeType();
            // A missing mime type is accepted as text. Any other non-text type is rejected here,
            // before any bytes are read.
            if( mimeType == null || mimeType.startsWith( "text" ) ){
                respSize = resp.getContentLength();
            }
            else {
                throw new IOException( "File content not text" );
            }
        }
    }

    /**
     * Get the size of the response content.
     * @return the data size.
     */
    public int getSizeRead() {
        return respSize;
    }

    /**
     * Get the next byte in the stream.
     * @return the next byte in the stream or -1 if end of steam.
     */
    public int read() throws IOException {
        int ret = -1;

        // The stream is the header, then respSize content bytes, then the tailer, all addressed by
        // one running offset. Past the end, read returns -1.
        int offsetMinusHeaderSize = offset++;
        if( offsetMinusHeaderSize < HEADER_STRING.length() ) {
            // Header and tailer characters are narrowed to bytes, which is only correct for ASCII
            // text.
            ret = (byte)HEADER_STRING.charAt( offsetMinusHeaderSize );
        }
        else {
            offsetMinusHeaderSize -= HEADER_STRING.length();

            if( offsetMinusHeaderSize < respSize ) {
                // Refills a whole buffer once it is used up. This relies on readContent filling
                // the buffer completely each time.
                if( bufOffset == buffer.length ) {
                    resp.readContent( buffer );
                    bufOffset = 0;
                }
                // Masked to 0 to 255, so a content byte of 0xFF is not taken for the end of stream.
                ret = buffer[bufOffset++] & 0xff;
            }
            else {
                offsetMinusHeaderSize -= respSize;
                if( offsetMinusHeaderSize < TAILER_STRING.length() ) {
                    ret = (byte)TAILER_STRING.charAt( offsetMinusHeaderSize );
                }
            }
        }

        return ret;
    }

    private static final int BUFFER_SIZE = 16 * 1024;
}
