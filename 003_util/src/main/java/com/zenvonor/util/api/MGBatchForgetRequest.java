/*
 * Builds a ForgetBatch message carrying the batch id. Discarding also drops the connection's hold
 * on its current request before the base discard runs.
 */
package com.zenvonor.util.api;

import java.io.IOException;

class MGBatchForgetRequest extends MGRequest {
	MGBatchForgetRequest(int batchid, MGConnection connection)
			throws IOException {
		super(connection, "ForgetBatch");
		source.addIntParam("BatchIdParam", batchid); //$NON-NLS-1$
	}

	@Override
	public void discard() {
		connection.clearRequest();
		super.discard();
	}

	@Override
	MGResponse generateResponse(boolean discard) throws IOException,
			MGException {
		return new MGResponse(this, discard);
	}
}
