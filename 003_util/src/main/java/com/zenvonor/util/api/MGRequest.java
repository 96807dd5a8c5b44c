package com.zenvonor.util.api;

import com.zenvonor.util.internal.MRLBuilder;
import com.zenvonor.util.internal.MessageCommands;
import com.zenvonor.util.internal.MessageSource;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Base class for a MediaGenerator request sent to the MediaGenerator server.
 *
 */
public abstract class MGRequest 
{
	/**
	 * discard true means the response is read and thrown away rather than parsed.
	 */
	abstract MGResponse generateResponse(boolean discard) throws IOException, MGException;
	
	MessageSource source;
	MGConnection connection;
			
	MGResponse response;

	private MRLBuilder mrl = new MRLBuilder();
	private boolean sent = false;
	private boolean hasScript = true;
	private int priority = MessageCommands.PriorityNotSet;

	/**
	 * Default client key; setClientType sends it in hex before the optional ":" and id.
	 */
	private static final long kDefaultKey = -1798614960468589657L;
	private static String clientType = null;

	static 
	{
	  try
	  {
		// The local canonical host name is the default client id; if it cannot be found, the id
		// falls back to "", which gives the key followed by a trailing colon.
		String host = InetAddress.getLocalHost().getCanonicalHostName();
		setClientType(kDefaultKey,host);
	  }
	  catch(Exception ex)
	  {
		setClientType(kDefaultKey,"");
	  }
	}

	/** Updates the client type string that is sent to the MediaGenerator.  This should
	 * be called before any MediaGenerator client requests are made.
	 * 
	 * @param clientKey Unique hex value to identify client
	 * @param clientId Unique client identifier with content provider
	 */
	static public void setClientType(long clientKey, String clientId)
	{
		// With a null clientId the string is the key in hex alone, with no colon.
		String s = Long.toHexString(clientKey);
		if (clientId != null)
		{
			s += ":" + clientId;
		}
		
		// Locks the same class monitor that the static synchronized getClientType uses, so a
		// reader sees the whole new value.
		synchronized(MGRequest.class)
		{
			clientType = s;
		}
	}

    static synchronized String getClientType()
	{
		return clientType;
	}

    /**
     * Implements priority parameter. A negative value means no priority specified
     *
     * @param priority The priority for this request
     */
    public void setPriority(int priority)
	{
        this.priority = priority;
    }

    /** Sets a parameter for the request
     * 
     * @param key The parameter key
     * @param val The parameter value (converted to a string, if necessary)
     * @throws IOException If an error occurs attempting to send the request to the server
     */
    public void setParam(String key, String val) throws IOException
    {
        // Every setter fails once the request has been sent or discarded.
        validate();
        mrl.setParam(key, val);
    }

    /** Sets the MMS script used to process the request
     * 
     * @param scriptPath The fully qualified path name to the script
     * @throws IOException If an error occurs attempting to send the request to the server
     */
    public void setScript(String scriptPath) throws IOException
    {
        validate();
        mrl.setScript(scriptPath);
    }

    /** Sets the function name defined in the request MMS script
     * 
     * @param functionName The name of the function to invoke in the script
     * @throws IOException If an error occurs attempting to send the request to the server
     */
    public void setFunction(String functionName) throws IOException
    {
        validate();
        mrl.setFunction(functionName);
    }


    /** Sets the MMS script and function used to process the request
     * 
     * @param scriptPath The fully qualified path name to the script
     * @param functionName Optional name of the function to invoke in the script
     * @throws IOException If an error occurs attempting to send the request to the server
     */
    public void setFunction(String scriptPath, String functionName) throws IOException
    {
    	validate();
    	mrl.setScript(scriptPath);
    	mrl.setFunction(functionName);
    }
    
    /** Adds a file to be sent to the MediaGenerator
     * 
     * @param fileName The name of the file as it should be referenced by the MediaGenerator server; must be a relative path.
     * @param len The length of the file data to be sent.
     * @throws IOException If an error occurs sending the file to the server
     */
    public void addFileParam(String fileName, int len) throws IOException
    {
        validate();
        // Any colon rejects the name, which blocks drive-letter paths such as "C:\x".
        if (fileName.indexOf(':') != -1)
            throw new IOException("The AddFileParam fileName parameter must be a relative path.");

        try
        {
            source.addFileParam(fileName, len);
        }
        catch (IOException ex)
        {
            // After a failed write the stream is in an unknown state, so the connection is marked
            // as errored before rethrowing.
            connection.setErrorState();
            throw ex;
        }
    }

    /** Send 1-n bytes of file data associated with the file
     * 
     * @param data The data to write
     * @param len length of data to write
     * @throws IOException If an error occurs sending the file to the server
     */
    public void sendFileParamData(byte[] data, int len) throws IOException
    {
        validate();
        try
        {
            source.writeFileParamData(data, len);
        }
        catch (IOException ex)
        {
            connection.setErrorState();
            throw ex;
        }
    }

    /**
     * Completes a request by discarding its data without processing it.
     */
    public void discard()
    {
    	try
		{
    		if (response != null)
			{
				response.discard();
			}	
			else if (sent == false)
			{
				// An unsent request must still end its message and drain the server's reply, so
				// the connection stays in step for its next use.
				source.endMessage();
				generateResponse(true);				
			}
		}
		catch (IOException ex)
		{
			// Only I/O failures mark the connection as errored; other failures are ignored, and
			// the request is still treated as done below.
			connection.setErrorState();
		}
		catch (Exception ex)
		{
		}
		
		response = null;
    	sent = true;
    }
    
    /**
     * Commits the request to the server for processing so that the response
     * can be returned
     *
     * @return Response from the MediaGenerator server
     * @throws IOException a communications error occurred
     * @throws MGException MediaGenerator returned an error or unusable response
     */
    public MGResponse commit() throws IOException, MGException
    {
        validate();

        try
        {
            // If we're using URL as the method, we need to set it first
            if (hasScript)
			{
				// The script URL is added last, after all parameters have been collected in mrl.
				source.addParam("url", mrl.constructMRL());
			}
            
            if (priority >= 0)
            {
                source.addIntParam("Priority", priority);
            }

            source.endMessage();
            // sent is set before the response is read, so a failed read still blocks any further
            // changes to this request.
            sent = true;
            response = generateResponse(false);

            return response;
        }
        catch (IOException ex)
        {
            connection.setErrorState();
            throw ex;
        }
    }

    /**
     * Sends the contents of a file in chunks to the server
     * 
     * @param local Name of the local file that is to be sent
     * @param remote Name of the file on the server
     * @param maxBufferSize Maximum size to send the file
     * @throws IOException Error writing the data
     */
    public void addFile(String local, String remote, int maxBufferSize) throws IOException
    {
    	if (local.length() == 0)
    		return;
       
    	File file = new File(local);
    	FileInputStream stream = new FileInputStream(local);
        long len = file.length();        
        // The buffer is the file length, but never more than maxBufferSize bytes
        long bufferSize = len < maxBufferSize ? len : maxBufferSize;
    	
    	try
    	{
    		// Files over Integer.MAX_VALUE bytes do not survive this cast, so the size declared to
    		// the server would be wrong.
    		addFileParam(remote, (int)len);

    		// buffer for one chunk of the file
    		byte[] contents = new byte[(int) bufferSize];
    		int bytesRead;
    		
    		// send till we have finished sending the file
    		while (len > 0)
    		{
    			// A file that shrinks while it is sent ends early with an exception.
    			bytesRead = stream.read(contents);
    			if (bytesRead < 0)
    				throw new EOFException(local + " ended before its length was sent");
    			sendFileParamData(contents, bytesRead);
    			len -= bytesRead;
    		}	
    	}
    	finally
    	{
    		stream.close();
    	}
    }
    
    /**
     * Sends the contents of a file in chunks to the server and adds a reference to the file within the specified parameter
     * 
     * @param key Parameter reference for filename
     * @param local Name of the local file that is to be sent
     * @param remote Name of the file on the server
     * @param maxBufferSize Maximum size to send
     * @throws IOException Error writing the data
     */
    public void addFile(String key, String local, String remote, int maxBufferSize) throws IOException
    {
    	setParam(key, remote);
    	addFile(local, remote, maxBufferSize);
    }
    
    /**
     * Sends the contents of a string and writes it to a file on the server 
     * 
     * @param val Content to send as the contents of the file
     * @param remote Name of the file on the server to write contents
     * @throws IOException Error writing the data
     */
    public void addStringAsFile(String val, String remote) throws IOException
    {
    	// The declared length is the UTF-8 byte count, not the character count, so multi-byte text
    	// keeps its size.
    	byte[] data = val.getBytes("UTF-8");
        addFileParam(remote, data.length);
        // An empty string owes no data, as with an empty file in addFile.
        if (data.length > 0)
            sendFileParamData(data, data.length);
    }
  
    /**
     * Sends the contents of a string to the server and writes to a file and adds a reference
     * 
     * @param key Parameter reference for filename
     * @param val Content to send as the contents of the file
     * @param remote Name of the file on the server to write contents
     * @throws IOException Error writing the data
     */
    public void addStringAsFile(String key, String val, String remote) throws IOException
    {
    	setParam(key,remote);
    	addStringAsFile(val, remote);
    }

    // -- Package internal interface

    boolean getCommitted()
    {
        return this.sent;
    }

    MessageSource getSource()
    {
        return source;
    }

    // -- End Package Internal interface
    void setBatchAttributes(boolean block, boolean waitPrev, boolean holdSub) throws IOException
    {
    	source.addFlagParam("BatchBlock", block);
    	source.addFlagParam("BatchWaitPrevious", waitPrev);
    	source.addFlagParam("BatchHoldSubsequent", holdSub);
    }
    
    MGRequest(MGConnection connection,  String command) throws IOException
    {
        // Strings are compared with == here, so only references equal to these literals, such as
        // the literals themselves, turn script mode on.
        this(connection,command,
		         ((command == "BatchJob") ||
		          (command == "BatchErrorJob") ||
		          (command == "ParsedMRL")));
    }

    MGRequest(MGConnection connection,  String command,  boolean script) throws IOException
    {
        this.connection = connection;
        this.hasScript = script;

        // Reconnect once if the first attempt to open the message fails
        int nTries = 0;
        while (true)
		{
            try
            {
                nTries += 1;
                this.source = new MessageSource(connection.getOutputStream(), command, getClientType());
                break;
            }
            catch (IOException ex)
            {
                // The first failure reconnects and tries once more; a second failure marks the
                // connection as errored and throws.
                if (nTries == 1) 
				{
					connection.connect();
				}
                else 
				{
					connection.setErrorState();
                    throw ex;
                }
            }
        }
        // Every request carries nc=1 in its MRL.
        setParam("nc", "1");
    }

    private void validate() throws IOException
    {
        if (sent) 
		{
			throw new IOException("Request has already been completed.");
		}
    }

}
