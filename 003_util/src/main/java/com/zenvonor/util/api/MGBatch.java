package com.zenvonor.util.api;

import java.io.IOException;

/**
 Representation of a Media Grinder batch.
 <P>
 The client should treat batches opaquely.  A batch is an object that
 groups associated jobs together sequentially.  To ensure that system
 state is cleaned-up, a client should make every attempt to either
 commit or discard all batch objects regardless of any exceptions that
 might occur.
 </P>
 **/
public class MGBatch {
	// States for handling ErrorScripts.  All batches should have
	// Prescript, Jobs, Postscript.  An ErrorScript is optional and should
	// only be requested by a job.  When states change they are allowed to
	// jump as needed in any direction.
	private static class BatchState {
		final static int ErrorScript = 0;
		final static int Start = 1;
		final static int Process = 2;
		final static int Committed = 3;
	}

	// Commands to process
	private static class BatchScriptType {
		final static int ErrorScript = 0;
		final static int Job = 1;
	}

	private MGConnection connection;

	private MGBatchRequest errorscriptRequest = null;
	private MGBatchRequest jobRequest = null;
	private MGFileRequest fileRequest = null;

	private int batchId = 0;
	private long mgSessionId = 0;

	private int state = BatchState.Start;

	// constructor
	MGBatch(MGConnection conn) throws IOException, MGException {
		// The first IOException causes one reconnect and one retry; a second failure propagates to
		// the caller.
		connection = conn;

		int nTries = 0;
		while (nTries < 2) {
			try {
				nTries++; // keep track of number of tries from our loop
				MGBatchResponse resp = (MGBatchResponse) new MGBatchRequest(this,
						connection, "StartBatch").commit();
				batchId = resp.getBatchID();
				mgSessionId = resp.getMGSessionId();
				break; // success, so break from our loop
			} catch (IOException ex) {
				if (nTries == 1) {
					connection.connect(); // attempt to connect the socket and retry
				} else {
					throw ex;
				}
			}
		}
	}

	/**
	 * Starts a named batch; completion tracking is sent as a flag only when requested.
	 */
	MGBatch(MGConnection conn, String batchName, boolean trackCompletedJobs)
			throws IOException, MGException {
		connection = conn;

		int nTries = 0;
		while (nTries < 2) {
			try {
				nTries++; // keep track of number of tries from our loop
				MGBatchRequest req = new MGBatchRequest(this, connection,
						"StartBatch");
				req.getSource().addParam("BatchNameParam", batchName);//$NON-NLS-1$
				if (trackCompletedJobs) {
					req.getSource().addFlagParam("BatchTrackCompleted", true);
				}
				MGBatchResponse resp = (MGBatchResponse) req.commit();
				batchId = resp.getBatchID();
				mgSessionId = resp.getMGSessionId();
				break; // success, so break from our loop
			} catch (IOException ex) {
				if (nTries == 1) {
					connection.connect(); // attempt to connect the socket and retry
				} else {
					throw ex;
				}
			}
		}
	}

	MGBatch(MGConnection conn, String batchName) throws IOException,
			MGException {
		this(conn, batchName, false);
	}

	/**
	 * Get the batch id.
	 *
	 * @return the batch Id.
	 */
	public int getID() {
		return batchId;
	}

	public long getMgSessionId() {
		return mgSessionId;
	}

	/**
	 Create an errorscript request.  This must be called first (at
	 least before anything else) and only once.
	 **/
	public MGRequest createErrorScriptRequest() throws IOException,
			MGException {
		// Allowed only while the state is still Start, so at most one error script and only before
		// any job.
		checkNewScript(BatchScriptType.ErrorScript);
		errorscriptRequest = new MGBatchRequest(this, connection,
				"BatchErrorJob");
		return errorscriptRequest;
	}

	/**
	 Create a prescript request.  This must be called once after all
	 errorscripts and before any job and postscript requests.
	 **/
	public MGRequest createPrescriptRequest() throws IOException,
			MGException {
		// Job-type scripts first call cleanup, which throws if the previous request was never
		// committed.
		checkNewScript(BatchScriptType.Job);
		jobRequest = new MGBatchRequest(this, connection, "BatchJob");
		jobRequest.setBatchAttributes(false, false, true);
		return jobRequest;
	}

	/**
	 Create a normal job request.
	 **/
	public MGRequest createJobRequest() throws IOException, MGException {
		checkNewScript(BatchScriptType.Job);
		jobRequest = new MGBatchRequest(this, connection, "BatchJob");
		return jobRequest;
	}

	/**
	 Create a normal job request.
	 **/
	public MGRequest createJobRequest(boolean block, boolean waitPrev,
			boolean holdSub) throws IOException, MGException {
		checkNewScript(BatchScriptType.Job);
		jobRequest = new MGBatchRequest(this, connection, "BatchJob");
		jobRequest.setBatchAttributes(block, waitPrev, holdSub);
		return jobRequest;
	}

	/**
	 Create a postscript request.  This must be called once between the
	 last job request and commit.
	 **/
	public MGRequest createPostscriptRequest() throws IOException,
			MGException {
		checkNewScript(BatchScriptType.Job);
		jobRequest = new MGBatchRequest(this, connection, "BatchJob");
		jobRequest.setBatchAttributes(true, true, false);
		return jobRequest;
	}

	/**
	 Set batch information.
	 **/
	public void setBatchInfo(String info) throws IOException, MGException {
		// Throws if an error script or job request is still uncommitted.
		cleanup(); // cleanup any requests that aren't commited
		MGBatchRequest req = new MGBatchRequest(this, connection, "BatchInfo");
		req.getSource().addParam("BatchInfoParam", info);
		req.commit().discard();
	}

	// request file
	public MGFileResponse requestFile(String path) throws IOException,
			MGException {
		cleanup(); // cleanup any pending requests
		fileRequest = new MGFileRequest(connection, path, batchId);
		return (MGFileResponse) fileRequest.commit();
	}

	/**
	 Discard the batch.  This should always be called once
	 batch processing is complete.
	 **/
	public void discard() throws IOException {
		// The connection forgets this batch first, so its own cleanup does not call discard on it
		// again.
		connection.clearBatch();

		// clean-up the last request that was created
		if (jobRequest != null) {
			jobRequest.discard();
		}

		// send the EndBatch message to mgcontroller
		new MGBatchRequest(this, connection, "EndBatch").discard();
	}

	// commit batch
	public void commit() throws IOException, MGException {
		connection.clearBatch();
		cleanup();

		new MGBatchRequest(this, connection, "EndBatch").commit().discard();
		// The state is set only after EndBatch succeeds; if the commit throws, the batch stays
		// open.
		state = BatchState.Committed; // don't allow any more jobs to be added
	}

	/**
	 * Committed requests are released; an uncommitted error script or job request makes this throw
	 * and nothing further is cleared.
	 */
	private void cleanup() throws MGException {
		// cleanup an outstanding error script request.
		if (errorscriptRequest != null) {
			if (errorscriptRequest.getCommitted() != true) {
				throw new MGException("An attempt was made to create a batch request while an error request is pending."); //$NON-NLS-1$
			}
			errorscriptRequest.discard();
			errorscriptRequest = null;
		}
		// cleanup an outstanding job request
		if (jobRequest != null) {
			if (jobRequest.getCommitted() != true) {
				throw new MGException("An attempt was made to create a batch request while a job request is pending."); //$NON-NLS-1$
			}
			jobRequest.discard();
			jobRequest = null;
		}
		if (fileRequest != null) {
			fileRequest.discard();
			fileRequest = null;
		}
	}

	/**
	 * Moves the batch state forward for a new script and rejects scripts after commit or error
	 * scripts out of order.
	 */
	private void checkNewScript(int type) throws IOException, MGException {
		if (state == BatchState.Committed) {
			throw new MGException("Batch already comitted."); //$NON-NLS-1$
		}

		switch (type) {
		case BatchScriptType.ErrorScript:
			if (state != BatchState.Start) {
				throw new MGException("Errorscript must be created before Prescript, Jobs, Postscript, or Commit."); //$NON-NLS-1$
			}
			state = BatchState.ErrorScript;
			break;

		case BatchScriptType.Job:
			cleanup();
			state = BatchState.Process;
			break;
		}
	}
}
