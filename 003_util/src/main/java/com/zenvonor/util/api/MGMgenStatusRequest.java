package com.zenvonor.util.api;

import java.io.IOException;

/**
 * This is a request for the media generator status.
 */
public class MGMgenStatusRequest extends MGRequest
{
	public static class Flags
	{
		public static final int None = 0;
		/**
		 * Bit flags meant to be ORed together, for example 0x08 | 0x20 gives 0x28.
		 */
		public static final int SendExecutingStatus = 0x08;
		public static final int StatusSendExecutingIds = 0x10;
		public static final int StatusSendAvailability = 0x20;
	}

	/**
	 * Constructs a new status request.
	 *
	 * @param connection	An MGConnection.
	 * @param flags	A combination of the Flags values; None sends no flags.
	 */
	public MGMgenStatusRequest(MGConnection connection, int flags)
		throws IOException
	{
		super(connection, "GetMgenStatus");
		// With no flags the parameter is omitted entirely.
		if(flags != Flags.None)
			source.addIntParam("MgenStatusFlags", flags);
	}

	MGMgenStatusRequest(MGConnection connection)
		throws IOException
	{
		this(connection, Flags.None);
	}

	public void discard()
	{
		connection.clearRequest();
		super.discard();
	}

	// Generate the associated media generator response object.
	MGResponse generateResponse(boolean discard)
		throws IOException, MGException
	{
		return new MGMgenStatusResponse(this, discard);
	}

}
