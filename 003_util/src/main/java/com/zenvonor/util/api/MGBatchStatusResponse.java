/*
 * Wraps a BatchStatus reply. The constructor reads the status flag word once and the getters test
 * its bits, while counts, names and job lists are read from reply parameters only when the flag
 * word is nonzero. Error and executing-status lists arrive as raw byte arrays that are parsed
 * again on each call.
 */
package com.zenvonor.util.api;

import java.io.IOException;

/**
 Representation of a batch status response from mgcontroller.
 **/
public class MGBatchStatusResponse extends MGResponse {
    public final static int JOB_IS_ERROR    = -1;
    public final static int JOB_IS_PENDING  = 0;
    public final static int JOB_IS_SUCCESS  = 1;

	private static class BatchFlags {
		final static int BatchNotFound = 0;
		final static int BatchExecuting = 1;
		final static int BatchOpen = 2;
		final static int BatchDone = 4;
		final static int BatchAborted = 8;
	}

	/**
	 * Nonzero means the batch is known; BatchNotFound is the all-zero value.
	 */
	private int batchFlags = 0;

	MGBatchStatusResponse(MGRequest req, boolean discard) throws IOException,
			MGException {
		super(req, discard, true);
		batchFlags = getIntParam("JobStatusFlags"); //$NON-NLS-1$		
	}

	public boolean getExecuting() {
		return (batchFlags & BatchFlags.BatchExecuting) != 0;
	}

	public boolean getAborted() {
		return (batchFlags & BatchFlags.BatchAborted) != 0;
	}

	public boolean getTracked() {
		return (batchFlags != BatchFlags.BatchNotFound);
	}

	/**
	 * Done is simply the absence of the executing bit, so an untracked batch also reports done.
	 */
	public boolean getDone() {
		return !getExecuting();
	}

	public int getSubmitted() throws MGException {
		return getTracked() ? getIntParam("JobsSubmitted") : 0;
	}

	public int getSucceeded() throws MGException {
		return getTracked() ? getIntParam("JobsSucceeded") : 0;
	}

	public int getErrored() throws MGException {
		return getTracked() ? getIntParam("JobsErrored") : 0;
	}

	public boolean getOpen() {
		return (batchFlags & BatchFlags.BatchOpen) != 0;
	}

	public String getBatchName() {
		return getTracked() ? getParam("BatchNameParam") : "";
	}

	public String getBatchInfo() {
		return getTracked() ? getParam("BatchInfoParam") : "";
	}

    public int[] getBatchJobStatus() {
        // Null when the batch is untracked or when reading the list throws MGException, which is
        // swallowed.
        int[] rval = null;

        if(getTracked()) {
            try {
                rval = getIntArrayParam("BatchJobList");
            } catch(MGException ex) {
            }
        }

        return rval;
    }

    /**
     * Layout is a two-byte big-endian count, then per entry a two-byte big-endian length and that
     * many bytes; e.g. 00 02 00 03 a b c 00 01 x gives {"abc", "x"}. Strings use the platform
     * default charset, and the result is null when the parameter is absent or empty.
     */
    public String[] getBatchJobErrors() throws IOException {
        MGParameterMap params = getParameterMap();
        byte[] buf = (byte[]) params.get("BatchJobErrors");

        if ((buf != null) && (buf.length > 0)) {
            int p = 0;

            int count = ((((int) buf[p++]) & 0xff) << 8) | (((int) buf[p++]) & 0xff);

            String [] r = new String [count];
            for (int i = 0; i < count; i++) {
                int len = ((((int) buf[p++]) & 0xff) << 8) | (((int) buf[p++]) & 0xff);

                r[i] = new String(buf, p, len);
                p += len;
            }

            return r;
        } else {
            return null;
        }
    }

    /**
     * Parses the same count-and-length layout as getBatchJobErrors.
     */
    public String[] getBatchJobExecutingStatus() throws IOException {
        MGParameterMap params = getParameterMap();
        byte[] buf = (byte[]) params.get("BatchJobExecutingStatus");

        if ((buf != null) && (buf.length > 0)) {
            int p = 0;

            int count = ((((int) buf[p++]) & 0xff) << 8) | (((int) buf[p++]) & 0xff);

            String [] r = new String [count];
            for (int i = 0; i < count; i++) {
                int len = ((((int) buf[p++]) & 0xff) << 8) | (((int) buf[p++]) & 0xff);

                r[i] = new String(buf, p, len);
                p += len;
            }

            return r;
        } else {
            return null;
        }
    }
}
