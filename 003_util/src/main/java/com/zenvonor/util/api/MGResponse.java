/*
 * Reads the server's reply from the request connection's input stream through a MessageSink.
 * Unless discarding, the constructor fills an MGParameterMap with parameters until one it does not
 * accept; without block parameters, that stopping parameter is the block content, which stays
 * unread in the same sink for readContent, streamResponse and getTextResponse. HTTP headers come
 * from the "HttpHeaders" parameter, and the typed getters all go through getParam.
 */
package com.zenvonor.util.api;

import com.zenvonor.util.StringConvert;
import com.zenvonor.util.internal.MessageParamType;
import com.zenvonor.util.internal.MessageParameter;
import com.zenvonor.util.internal.MessageSink;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class MGResponse
{
	private MGRequest request;
	private MessageSink sink;
			
	private MGParameterMap responseParams = null;
	private String textResponse = null;
	private Hashtable httpHeaders = null;

    /**
     * Caps the streamResponse buffer at 1 MiB.
     */
    private static final int kMaxBufferSize = 1024*1024;

	MGResponse(MGRequest req, boolean discard, boolean includeBlockParams) throws IOException, MGException
	{
		this.request = req;
		this.sink = new MessageSink(req.connection.getInputStream());

        // If we're discarding, the keys in the map aren't important
        if (discard)
		{
            // The map stays empty, so every getter returns null, hasContent is false and no
            // headers are parsed.
            sink.endMessage();
            responseParams = new MGParameterMap();
        }
        else
		{
            responseParams = new MGParameterMap(sink, includeBlockParams);
            // A missing "HttpHeaders" parameter leaves httpHeaders null, and getHttpHeader then
            // returns null.
            parseHttpHeaders(getParam("HttpHeaders"));
            
        }
	}
	
	MGResponse(MGRequest req, boolean discard) throws IOException, MGException
	{
		// Excluding block parameters makes the map stop at the first block, leaving its data in
		// the sink for the content readers; with them included, block data is read into the map
		// and parsing runs to the end, so hasContent is false.
		this(req, discard, false);
	}
	
    public boolean hasContent()
    {
        MessageParameter curr = this.responseParams.getCurrentParam();
        // Content exists only when the parameter that stopped the map's parsing is a Block.
        return ((curr != null) && (curr.getType() == MessageParamType.Block));
    }
    
    public int getStatusCode()
    {
    	String status = getParam("StatusCode");
    	if (status != null)
    	{
    		// A missing code gives 0; a non-numeric one throws NumberFormatException.
    		return Integer.parseInt(status);
    	}
    	
    	return 0;
    }

	public String getContentKey()
	{
		return hasContent() ? responseParams.getCurrentParam().getKey() : null;
	}
	
    public int readContent(byte[] buf) throws IOException
	{
        if (hasContent())
        {
    	    return sink.readBlockData(buf, buf.length);
        }
    	return 0;
	}

    public boolean streamResponse(OutputStream outStream) throws IOException
    {
    	if ( hasContent() && getContentLength() > 0 )
    	{
	    	int totalSize = getContentLength();
	    	// For 2,500,000 bytes of content the buffer is 1,048,576 bytes, and chunks are written
	    	// until the count reaches zero.
	    	int bufSize = totalSize > kMaxBufferSize ? kMaxBufferSize : totalSize;
	    	byte[] respData = new byte[bufSize];
	    	int count;
	    	
	    	while ( totalSize > 0 ) 
	    	{
	    		count = readContent(respData);
	            outStream.write(respData,0,count);
	            totalSize -= count;
	    	}
	    	return true;
    	}
    	return false;
    }

    public void discard() throws IOException
    {
    	sink.endMessage();
        // Clearing the request's link makes a later MGRequest.discard skip this response, and
        // since commit has set sent, the request sends nothing more.
        request.response = null;
    }

	public int getContentLength()
	{
		return hasContent() ? responseParams.getCurrentParam().getLength() : 0;		
	}
    
    public Map getHttpHeaders()
    {
    	return httpHeaders;
    }
    
    public String getHttpHeader(String key)
    {
    	// Header keys are stored lowercased, so the lookup lowercases too.
    	return (httpHeaders != null) ? (String)httpHeaders.get(key.toLowerCase()) : null;
    }
    
    public String getContentMimeType()
    {
    	return getHttpHeader("content-type");
    }
    
    public String getResponsePath()
    {
    	return getParam("ResponsePath");	
    }
    
    public String getTextResponse() throws IOException
    {
    	// The text is cached because the content can be read from the stream only once; a non-text
    	// MIME type leaves it null.
    	if (textResponse == null && hasContent())
        {
            int length = getContentLength();
            if (length > 0)
            {
                String mimeType = getContentMimeType();
                if (mimeType == null || mimeType.startsWith("text"))
                {
                    byte[] data = new byte[length];
                    readContent(data);
                    textResponse = StringConvert.toString(ByteBuffer.wrap(data), false);
                }
            }
        }
        return textResponse;
    }

    public int getIntParam(String name) throws MGException
    {
    	String s = getParam(name);
        if (s == null) 
		{
			throw new MGException(name + " parameter expected but not received.");
		}

        return Integer.parseInt(s);
    }

    public long getLongParam(String name) throws MGException
    {
    	String s = getParam(name);
        if (s == null) 
		{
			throw new MGException(name + " parameter expected but not received.");
		}

        return Long.parseLong(s);
    }

    public double getDoubleParam(String name) throws MGException
    {
    	String s = getParam(name);
        if (s == null) 
		{
			throw new MGException(name + " parameter expected but not received.");
		}

        return Double.parseDouble(s);
    }

	public MGParameterMap getParameterMap()
	{
		return responseParams;	
	}

    public int[] getIntArrayParam(String name) throws MGException
    {
    	String s = getParam(name);

        if (s == null) 
		{
			throw new MGException(name + " parameter expected but not received.");
		}

        s = s.trim();

        // Blank or NUL-led values give an empty array; otherwise "1,2,3" gives {1, 2, 3}, while a
        // space after a comma makes parseInt fail.
        if (s.length() == 0 || s.charAt(0) == '\0')
		{
			return new int[0];
		}

        String[] vals = s.split(","); 
		int[] ivals = new int[vals.length];
        for (int i = 0; i < vals.length; i++)
            ivals[i] = Integer.parseInt(vals[i]);

        return ivals;
    }
    
    
    public String getParam(String name)
    {
    	try
    	{
    	  return responseParams.getParamAsString(name);
    	}
    	catch (Exception ex)
    	{
    	  // Any conversion failure becomes null, so the typed getters report it as a missing
    	  // parameter.
    	  return null;
    	}
    }
    
    public Set getParameters()
    {
    	return responseParams.keySet();
    }
    
    void parseHttpHeaders(String headerStr)
    {
    	if (headerStr != null)
    	{
	    	// Lines split on LF or CRLF and then at the first colon, so "Content-Type: text/html"
	    	// gives "content-type" mapped to "text/html"; lines without a colon are skipped and a
	    	// repeated key keeps its last value.
	    	String[] headers = headerStr.split("\r?\n");
	    	httpHeaders = new Hashtable(headers.length);
	    	for (int i = 0; i < headers.length; i++)
	    	{
	    		String header = headers[i];
	    		int eqPos = header.indexOf(':');
	    		if (eqPos >= 0)
	    		{
	    			String key = header.substring(0, eqPos).toLowerCase();
	    			String val = header.substring(eqPos+1);
	    			httpHeaders.put(key, val.trim());
	    		}
	    	}
    	}
    }
}
