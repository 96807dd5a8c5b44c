package com.zenvonor.util.api;

import java.io.IOException;

class MGMediaGeneratorRequest extends MGRequest
{
	/**
	 * Constructs a new "ParsedMRL" request.
	 *
	 * @param connection	An MGConnection.
	 */
	MGMediaGeneratorRequest(MGConnection connection)
		throws IOException
	{
		super(connection, "ParsedMRL");
	}

	// Generate the associated media generator response object.
	MGResponse generateResponse(boolean discard)
		throws IOException, MGException
	{
		// The response reads the reply to this ParsedMRL request.
		return new MGMediaGeneratorResponse(this, discard);
	}

	public void discard()
	{
		// Releases the connection's current request before the base discard.
		connection.clearRequest();
		super.discard();
	}
}
