package com.zenvonor.util.api;

import java.io.IOException;

/**
 * This class represents a hot folder API request to either check or initiate
 * some action through the active hot folder system.
 *
 * This class does little business logic, just providing each set of calls for
 * the various hot folder specific parameters.
 */
public class MGHotFolderRequest extends MGRequest 
{
	/**
	 * Constructs a new HotFolderRequest of the command 'HotFolder', with the
	 * subcommand as its first parameter.
	 *
	 * @param connection An MGConnection.
	 * @param subCommand	The subcommand. A subcommand such as "CancelHotFolder".
	 */
	MGHotFolderRequest(MGConnection connection, String subCommand)
		throws IOException					// On io error.
	{
		// Generate super class, preset command name to "HotFolder".
		super(connection, "HotFolder", false);

		// Add the parameter for the subcommand.
		source.addParam("SubCommand", subCommand);
	}

	/**
	 * Adds a key=value command to the end of the request.
	 *
	 * @param key	The parameter name.
	 * @param val	The parameter value.
	 *
	 * @exception IOException	The key-value-message command could not be
	 *				added to the message. The request object
	 *				should be discarded.
	 */
	public void setParam(String key, String val)
		throws IOException
	{
		source.addParam(key, val);
	}

	// Hot folder specific parameters follow.

	/**
	 * Adds a save parameter to the request.
	 * 
	 * @param key	The name of the thing to save under the hotfolder.
	 * @param val	The value to save.
	 */
	public void setSaveParam(String key, String val)
		throws IOException
	{
		// Keys are namespaced by prefix, so key "out" is sent as "_saveParam_out".
		source.addParam("_saveParam_"+key, val);
	}

	/**
	 * Sets an initial script for the mediagenerator file group on this
	 * hot folder request.
	 *
	 * @param script	A global scriptId to execute.
	 */
	public void setInitScript(String script) throws IOException
	{
		source.addParam("_init_script", script);	
	}

	/**
	 * Sets an initial function that should be executed within the script.
	 *
	 * @param function	The name of the function.
	 */
	public void setInitFunction(String function) throws IOException
	{
		source.addParam("_init_function", function);
	}

	/**
	 * Sets a parameter to be passed into the init function or script.
	 *
	 * @param key		The key of the parameter.
	 * @param value		The value of the parameter.
	 */
	public void setInitParam(String key, String value) throws IOException
	{
		// Per-stage parameters use the stage prefix plus the caller's key, as with the kill,
		// error, pre, job and post setters.
		source.addParam("_init_param_" + key, value);
	}
	
	/**
	 * Sets an kill script for the mediagenerator file group on this
	 * hot folder request.
	 *
	 * @param script	A global scriptId to execute.
	 */
	public void setKillScript(String script) throws IOException
	{
		source.addParam("_kill_script", script);	
	}

	/**
	 * Sets an kill function that should be executed within the script.
	 *
	 * @param function	The name of the function.
	 */
	public void setKillFunction(String function) throws IOException
	{
		source.addParam("_kill_function", function);
	}

	/**
	 * Sets a parameter to be passed into the kill function or script.
	 *
	 * @param key		The key of the parameter.
	 * @param value		The value of the parameter.
	 */
	public void setKillParam(String key, String value) throws IOException
	{
		source.addParam("_kill_param_" + key, value);
	}

	/**
	 * Sets an error script for the mediagenerator file on this batch.
	 *
	 * @param script	A global scriptId to execute.
	 */
	public void setErrorScript(String script) throws IOException
	{
		source.addParam("_err_script", script);	
	}

	/**
	 * Sets an error function that should be executed within the script.
	 *
	 * @param function	The name of the function.
	 */
	public void setErrorFunction(String function) throws IOException
	{
		source.addParam("_err_function", function);
	}

	/**
	 * Sets a parameter to be passed into the error function or script.
	 *
	 * @param key		The key of the parameter.
	 * @param value		The value of the parameter.
	 */
	public void setErrorParam(String key, String value) throws IOException
	{
		source.addParam("_err_param_" + key, value);
	}

	/**
	 * Sets a prescript for this file.
	 *
	 * @param script	The prescript name to set.
	 */
	public void setPreScript(String script) throws IOException
	{
		source.addParam("_pre_script", script);
	}

	/**
	 * Sets a prefunction to be executed within the prescript.
	 *
	 * @param function	Function name.
	 */
	public void setPreFunction(String function) throws IOException
	{
		source.addParam("_pre_function", function);
	}

	/**
	 * Sets a parameter to be passed into the prescript.
	 *
	 * @param key		The key name of the parameter.
	 * @param value		The value of the prefunction.
	 */
	public void setPreParam(String key, String value) throws IOException
	{
		source.addParam("_pre_param_" + key, value);
	}

	/**
	 * Adds a file to be passed to the pre function.
	 *
	 * @param key		The key name of the file.
	 * @param filePath	The path of the file to upload.
	 * @param remotePath	The filename the file should have once it has been uploaded.
	 * @param maxBufferSize	The maximum buffer size the file can be uploaded at.
	 */
	public void setPreFile(String key, String filePath, String remotePath, int maxBufferSize) throws IOException
	{
		// The remote path ties the key entry to the file entry, so each remote path should be used
		// once per request.
		source.addParam("_pre_filekey_" + remotePath, key);
		addFile(filePath, "_pre_file_" + remotePath, maxBufferSize);
	}

	/**
	 * Adds a string virtual(as if it were a file) to be passed to the pre function.
	 *
	 * @param key		The key name of the file.
	 * @param value		The value of the file to add.
	 * @param remotePath	The filename the file should have once it has been uploaded.
	 */
	public void setPreStringAsFile(String key, String value, String remotePath) throws IOException
	{
		source.addParam("_pre_filekey_" + remotePath, key);
		// Same pairing as setPreFile, but the content comes from the string rather than from disk.
		addStringAsFile(value, "_pre_file_" + remotePath);
	}

	/**
	 * Sets a jobscript for the file.
	 *
	 * @param script	Jobscript name.
	 */
	public void setJobScript(String script) throws IOException
	{
		source.addParam("_job_script", script);
	}

	/**
	 * Sets a jobfunction to be executed within the jobscript.
	 *
	 * @param function	Function name.
	 */
	public void setJobFunction(String function) throws IOException
	{
		source.addParam("_job_function", function);
	}

    /**
     * Sets the priority of the job.
     *
     * @param priority	The job priority.
     * @throws IOException On io error.
     */
    public void setJobPriority(int priority) throws IOException
    {
        // Sent as an integer parameter, unlike the string parameters above.
        source.addIntParam("_job_priority", priority);
    }
    
	/**
	 * Sets additional parameters to be passed into the job script.
	 *
	 * @param key		The key of the parameter.
	 * @param value		The value for that key.
	 */
	public void setJobParam(String key, String value) throws IOException
	{
		source.addParam("_job_param_" + key, value);
	}

	/**
	 * Sets a postscript for this file.
	 *
	 * @param script	The post script name to set.
	 */
	public void setPostScript(String script) throws IOException
	{
		source.addParam("_post_script", script);
	}

	/**
	 * Sets a postfunction to be executed within the postscript.
	 *
	 * @param function	Function name.
	 */
	public void setPostFunction(String function) throws IOException
	{
		source.addParam("_post_function", function);
	}

	/**
	 * Sets a parameter to be passed into the postscript.
	 *
	 * @param key		The key name of the parameter.
	 * @param value		The value of the postfunction.
	 */
	public void setPostParam(String key, String value) throws IOException
	{
		source.addParam("_post_param_" + key, value);
	}

	// Generate the associated media generator response object.
	public MGResponse generateResponse(boolean discard) throws IOException, MGException
	{
		// Hot folder replies are read with the same response type as ParsedMRL requests.
		return new MGMediaGeneratorResponse(this, discard);
	}

	/**
	 * Clears the request from the connection and discards it.
	 */
	public void discard()
	{
		connection.clearRequest();
		super.discard();
	}
}
