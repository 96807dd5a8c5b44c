package com.zenvonor.util.api;

import java.io.IOException;

/**
 Represents a list of executing batches returned from Media Grinder.
 **/
public class MGBatchesExecutingResponse extends MGResponse {
	/**
	 * Both lists are read when the response is built, so a missing parameter fails construction.
	 */
	private int[] batchList = null;
	private int[] completedBatchList = null;

	MGBatchesExecutingResponse(MGRequest req, boolean discard)
			throws IOException, MGException {
		super(req, discard);
		batchList = getIntArrayParam("BatchesExecuting"); //$NON-NLS-1$
		completedBatchList = getIntArrayParam("BatchesCompleted"); //$NON-NLS-1$
	}

	public int[] getBatches() {
		return batchList;
	}

	public int[] getCompletedBatches() {
		return completedBatchList;
	}
}
