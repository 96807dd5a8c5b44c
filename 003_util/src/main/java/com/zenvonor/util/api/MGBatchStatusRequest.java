/*
 * Builds a BatchStatus message for one batch id, optionally with a flag word, and yields a
 * MGBatchStatusResponse when committed.
 */
package com.zenvonor.util.api;

import java.io.IOException;

class MGBatchStatusRequest extends MGRequest {
	/**
	 * Bit values that may be OR-ed together, e.g. SendErrors | SendXML = 5.
	 */
	static class Flags {
		static final int None = 0;
		static final int SendErrors = 1;
		static final int SendErrorsIfDone = 2;
		static final int SendXML = 4;
		static final int SendExecutingStatus = 8;
	}

	MGBatchStatusRequest(int batchid, MGConnection connection, int flags)
			throws IOException {
		super(connection, "BatchStatus"); //$NON-NLS-1$
		source.addIntParam("BatchIdParam", batchid); //$NON-NLS-1$
		// A zero flag word sends no flags parameter at all.
		if (flags != Flags.None) {
			source.addIntParam("BatchStatusFlagsParam", flags); //$NON-NLS-1$	
		}
	}

	MGBatchStatusRequest(int batchid, MGConnection connection)
			throws IOException {
		this(batchid, connection, Flags.None);
	}

	@Override
	public void discard() {
		connection.clearRequest();
		super.discard();
	}

	@Override
	MGResponse generateResponse(boolean discard) throws IOException,
			MGException {
		return new MGBatchStatusResponse(this, discard);
	}
}
