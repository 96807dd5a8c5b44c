/*
 * Builds a GetFile request for a remote file path, adding the batch id and offset parameters only
 * when they are nonzero. Its response is read as an MGFileResponse, which reports whether the file
 * was found.
 */
package com.zenvonor.util.api;

import java.io.IOException;

class MGFileRequest extends MGRequest
{
	MGFileRequest(MGConnection connection, String path, int batchId)
		throws IOException 
	{
		// Delegates with offset 0, so no FileOffsetParam is sent.
		this(connection, path, 0, batchId);
	}

	MGFileRequest(MGConnection connection, String path, int offset, int batchId)
		throws IOException
	{
		super(connection, "GetFile");
		source.addParam("FilePathParam", path);
		if(batchId != 0) source.addIntParam("BatchIdParam", batchId);
		if(offset != 0) source.addIntParam("FileOffsetParam", offset);
	}

	void setSharedFile(boolean shared)
		throws IOException 
	{
		source.addFlagParam("FileSharedFile", shared);
	}

	MGResponse generateResponse(boolean discard)
		throws IOException, MGException
	{
		return new MGFileResponse(this, discard);
	}

	public void discard()
	{
		connection.clearRequest();
		super.discard();
	}
}
