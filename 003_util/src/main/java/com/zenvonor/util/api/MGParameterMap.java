package com.zenvonor.util.api;

import com.zenvonor.util.StringConvert;
import com.zenvonor.util.internal.MessageParamType;
import com.zenvonor.util.internal.MessageParameter;
import com.zenvonor.util.internal.MessageSink;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A map to store message parameters for retrieval by key value.  This implementation is a 
 * a specialized version of Java HashMap.
 *
 */

public class MGParameterMap extends HashMap {
    /**
	 *  SerialVersionUID for this class
	 */
	private static final long serialVersionUID = 1;
	/**
	 * Holds the parameter that stopped the constructor's loop: null at the end of the message, or
	 * the first block parameter when block parameters are excluded.
	 */
	private MessageParameter param = null;

    /**
     * Static method to read a message parameters from the server until a specific keyed parameter is found
     *    
     * @param mr    message to read
     * @param key   The parameter key to find
     * @return      The value of the specified string parameter as a string or null if no parameter was found
     * @throws IOException Communications error
     * @throws MGException    Server-side error
     */
    public static String getOneStringParamValue(MessageSink mr, String key) throws IOException, MGException
	{
    	// Parameters are read one at a time and the read stops at the first string parameter whose
    	// key matches, so any later parameters stay unread in the sink.
    	MessageParameter param = mr.getNextParam();
    	while (param != null)
    	{
    		// Only string parameters can match; a block parameter with the same key is passed
    		// over, and its data is not read here.
    		if (param.getType() == MessageParamType.String)
    		{
    			if (param.getKey().equals(key))
    			{
    				return param.getValue();
    			}
    		}
    		// An error key ends the scan with an exception even when it comes after other
    		// parameters, but a match found earlier returns first and never sees it.
    		if (("error".equals(param.getKey()) || "ResponseError".equals(param.getKey())))
    		{
    			throw new MGException(param.getValue());
    		}
    		param = mr.getNextParam();
    	}
    	// Null means the message ran out without a matching string parameter or an error key.
    	return null;
	}
    
    /**
     * Constructor
     */
    public MGParameterMap() { }
    
    /**
    * Constructor that fills the parameter map with response parameters
    *
    * @param mr The message to parse the parameters from
    * @throws IOException Unable to read the parameters from the stream
    * @throws MGException Error response returned from server.
    */
   public MGParameterMap(MessageSink mr) throws MGException, IOException
   {
       this(mr, true);
   }

   /**
    * Constructor that fills the parameter map with response parameters
    *
    * @param mr The message to parse the parameters from
    * @param includeBlockParams True to include non-string parameters in the map
    * @throws IOException Unable to read the parameters from the stream
    * @throws MGException Error response returned from server.
    */
   public MGParameterMap(MessageSink mr, boolean includeBlockParams) throws MGException, IOException
   {
       param = mr.getNextParam();
       // With includeBlockParams false the loop stops at the first block parameter and leaves it
       // in param with its data still unread, so getCurrentParam can report it and a response can
       // read it as content.
       while (paramValid(includeBlockParams))
       {
           Object value;
           if (param.getType() == MessageParamType.String)
           {
               value = param.getValue();
           }
           else
           {
               // Block data must be read before the next getNextParam, or the next read would
               // start inside this block's bytes.
               byte[] response = new byte[param.getLength()];
           	   mr.readBlockData(response, param.getLength());
           	   value = response;
           }
           
           // The error check comes after the value is read, so an error sent as a block is still
           // drained and can be turned into a message.
           if ("error".equals(param.getKey()) || "ResponseError".equals(param.getKey()))
           {
               String errorMsg;
               
               if (value instanceof String)
                   errorMsg = (String) value;
               else
               {
	               try
	               {
	                   errorMsg = StringConvert.toString((byte[])value);
	               }
	               catch (CharacterCodingException ex)
	               {
	                   // A binary error that cannot be decoded still raises an error, only with a
	                   // fixed message in place of the server text.
	                   throw new MGException("MediaGenerator returned binary error message that could not be converted to string.");
	               }
               }
               throw new MGException(errorMsg);
           }
           
           // A repeated key overwrites the earlier value, so only the last one is kept.
           put(param.getKey(), value);
           param = mr.getNextParam();
       }
   }

    /**
     * Retrieves a special internal parameter that was returned by the server, but not stored in
     * the map.  This is used to determine if the response has a block response that can be read
     *
     * @return Internal parameter saved by message
     */
    public MessageParameter getCurrentParam() { return param; }

    /**
	 * Gets a response parameter value as a string
	 *
	 * @param key The name of the parameter to retrieve
	 * @return The value of the parameter
     * @throws MGException The block parameter could not be converted to a string
	 */
	public String getParamAsString(String key) throws MGException
	{
        String respstr;
        // Values are either String or byte[]; any other type would fail the cast below.
        Object value = get(key);
        if (value == null)
            respstr = null;
        else if (value instanceof String)
            respstr = (String)value;
        else
        {
            try
            {
         	    respstr = StringConvert.toString((byte[])value);
            }
            catch (CharacterCodingException ex)
            {
                throw new MGException("Failed to convert block parameter \"" + key + "\" to string");
            }
        }
        return respstr;
	}

    /**
     * Gets a response parameter value as a boolean
     *
     * @param key The name of the parameter to retrieve
     * @return The value of the parameter
     */
    public boolean getParamAsBool(String key)
    {
    	try
    	{
	    	String val = getParamAsString(key);
	    	// "1" and any casing of "true" give true; a missing key, a block that cannot be
	    	// decoded, or any other text gives false.
	    	return "1".equals(val) || Boolean.valueOf(val);
    	}
    	catch (Exception ex)
    	{
    		return false;
    	}
    }

    /**
	 * Gets a response parameter value as an integer
	 *
	 * @param key The name of the parameter to retrieve
	 * @param defValue Default value to return if the parameter is missing or not an integer
	 * @return The value of the parameter or defValue if there was an error
	 */
	public int getParamAsInt(String key, int defValue)
	{
		try
		{
			String val = getParamAsString(key);
			if (val==null)
				return defValue;
			// Text that is not an integer, such as "1.5" or "", falls into the catch and returns
			// defValue.
			return Integer.parseInt(val);
		}
		catch (Exception ex)
		{
			return defValue;
		}
	}

	/**
	 * Gets a response parameter value as a double
	 *
	 * @param key The name of the parameter to retrieve
	 * @param defValue Default value to return if conversion to a double value fails 	 
	 * @return The value of the parameter
	 */
	public double getParamAsDouble(String key, double defValue) throws CharacterCodingException
	{
		try
		{
			String val = getParamAsString(key);
			if (val==null)
				return defValue;
			
			return Double.parseDouble(val);
		}
		catch (Exception ex)
		{
			return defValue;
		}
	}

	/**
	 * Gets a response parameter as a vector of strings broken by a delimiter token
	 *
	 * @param key The name of the parameter to retrieve
	 * @param token Delimiter token	 
	 * @return A vector of the tokens, or null if the parameter is missing
	 * @throws MGException Cannot be read as a string	 
	 */
	public Vector getParamAsVector(String key, String token) throws MGException
	{
		String resp = getParamAsString(key);
		if (resp != null)
		{
			Vector v = new Vector();
			// Every character in token is a delimiter, and runs of delimiters give no empty
			// tokens: "a,,b" with "," yields [a, b].
			StringTokenizer tok = new StringTokenizer(resp, token);
			while ( tok.hasMoreElements())
			{
				String url = tok.nextToken();
				v.add(url);
			}
			return v;
		}
		return null;
	}
	
	/**
	 * Gets a response parameter as a string tokenizer
	 * 
	 * @param key The name of the parameter to retrieve
	 * @param token The token seperator used to create the string tokens
	 * @return Tokenizer for the response (or null if the parameter is missing)
	 * @throws MGException Invalid response from server
	 */
	public StringTokenizer getParamAsTokens(String key, String token) throws MGException
	{
		String resp = getParamAsString(key);
		if (resp != null)
		{
			return new StringTokenizer(resp, token);
		}
		return null;
	}
	
    private boolean paramValid(boolean includeBlockParams)
    {
        // Stops on end of message, or on a block parameter when only string parameters are wanted.
        return (param != null) && (includeBlockParams || param.getType() == MessageParamType.String);
    }

}
