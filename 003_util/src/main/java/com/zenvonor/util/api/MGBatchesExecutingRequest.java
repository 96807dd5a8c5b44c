/*
 * Builds a BatchesExecuting message with no parameters. Committing yields a
 * MGBatchesExecutingResponse, and discarding clears the connection's current request first.
 */
package com.zenvonor.util.api;

import java.io.IOException;

class MGBatchesExecutingRequest extends MGRequest {
	MGBatchesExecutingRequest(MGConnection conn) throws IOException {
		super(conn, "BatchesExecuting"); //$NON-NLS-1$
	}

	@Override
	MGResponse generateResponse(boolean discard) throws IOException,
			MGException {
		return new MGBatchesExecutingResponse(this, discard);
	}

	@Override
	public void discard() {
		connection.clearRequest();
		super.discard();
	}
}
