package com.zenvonor.util.api;

import java.io.IOException;

public class MGFileResponse extends MGResponse
{
	MGFileResponse(MGRequest req, boolean discard)
		throws IOException, MGException
	{
		super(req, discard);
	}

	/**
	 * Returns whether the requested file was found.
	 *
	 * @exception com.zenvonor.util.api.MGException Thrown if the response
	 * does not contain the file found flag.
	 */
	public boolean getFileFound()
		throws MGException
	{
		String fileFound = getParam("FileFoundParam");
		// A missing flag is an error rather than false; only the value 1 counts as found.
		if(fileFound == null)
			throw new MGException("File found flag expected but not received.");
		return (Integer.parseInt(fileFound) == 1);
	}
}
