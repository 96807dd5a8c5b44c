package com.zenvonor.util.api;

import java.io.IOException;

/**
 Representation of a batch response from mgcontroller.
 **/
class MGBatchResponse extends MGResponse {
	MGBatchResponse(MGRequest req, boolean discard) throws IOException,
			MGException {
		super(req, discard);
	}

	/**
	 * Throws if the id parameter is missing; a non-numeric value throws NumberFormatException.
	 */
	int getBatchID() throws MGException {
		String idString = getParam("BatchIdParam");

		// if no ID was returned, throw an exception
		if (idString == null) {
			throw new MGException("Batch ID expected but not received."); //$NON-NLS-1$
		}

		return Integer.parseInt(idString);
	}

	/**
	 * The session id comes back with the batch id and is parsed as a long.
	 */
	long getMGSessionId() throws MGException {
		String idString = getParam("SessionId"); //$NON-NLS-1$

		if (idString == null) {
			throw new MGException("MG Session ID expected but not received."); //$NON-NLS-1$
		}

		return Long.parseLong(idString);
	}
}
