package com.zenvonor.util.api;

import com.zenvonor.util.internal.MessageCommands;

import java.io.IOException;

/**
 Representation of a batch request to mgcontroller.
 <P>
 The client should treat batches opaquely.  A batch is an object that
 groups associated jobs together sequentially.  To ensure that system
 state is cleaned-up, a client should make every attempt to either
 commit or discard all batch objects regardless of any exceptions that
 might occur.
 </P>
 **/
class MGBatchRequest extends MGRequest {
	/**
	 * Every batch request carries the batch id and priority 5. For the StartBatch request the id
	 * is still 0, because it has not been assigned yet.
	 */
	MGBatch batch;

	MGBatchRequest(MGBatch batch, MGConnection connection, String command)
			throws IOException {
		super(connection, command);
		this.batch = batch;
		source.addIntParam("BatchIdParam", batch.getID()); //$NON-NLS-1$
		setPriority(MessageCommands.PriorityBatch);
	}

	@Override
	MGResponse generateResponse(boolean discard) throws IOException,
			MGException {
		return new MGBatchResponse(this, discard);
	}

	@Override
	public void discard() {
		super.discard();
	}
}
