/*
 * Runs batches on a MediaGenerator server started once for the class on a free port, with an
 * images root holding a non-empty a.png and an empty empty.png. One test commits an error script,
 * a prescript, two jobs and a postscript in one batch. Once the batch is done it checks the
 * counts, per-job status and errors, fetches an output and forgets the batch. The other test
 * aborts a slowed batch part way.
 */
package com.zenvonor.util.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mediagenerator.MediaGenerator;

/** Batches through MGBatch and the batch calls of MGConnection. */
class MGBatchTest
{
	@TempDir static File sDir;
	static MediaGenerator sServer;

	@BeforeAll
	static void start() throws Exception
	{
		File images = new File(sDir, "images");
		images.mkdirs();
		Files.write(new File(images, "a.png").toPath(), "image a".getBytes());
		Files.write(new File(images, "empty.png").toPath(), new byte[0]);
		sServer = new MediaGenerator(0, 0, new File(sDir, "work"), Map.of("images", images));
	}

	@AfterAll
	static void stop() throws Exception
	{
		sServer.stop();
	}

	static MGRequest job(MGRequest req, String function, String jobId, String dir) throws Exception
	{
		// Sets the script function and the _jobId and _requestDir params on req and returns it, so
		// creating and setting up a request fits on one line.
		req.setFunction("DebabExec/DebabExec.ms", function);
		req.setParam("_jobId", jobId);
		req.setParam("_requestDir", dir);
		return req;
	}

	static MGBatchStatusResponse waitDone(MGConnection conn, int id, int flags) throws Exception
	{
		// Polls up to 100 times at 50 ms, five seconds, before failing.
		for (int i = 0; i < 100; i++) {
			MGBatchStatusResponse status = conn.batchStatus(id, flags);
			if (status.getDone())
				return status;
			Thread.sleep(50);
		}
		fail("batch " + id + " never finished");
		return null;
	}

	@Test
	void batchRunsJobsInOrderAndReportsStatus() throws Exception
	{
		MGConnection conn = new MGConnection("localhost", sServer.getPort());
		try {
			MGBatch batch = conn.createBatch("batch one");
			int id = batch.getID();
			// A batch carries the session id of the server it was created on.
			assertEquals(sServer.getSessionId(), batch.getMgSessionId());
			job(batch.createErrorScriptRequest(), "scriptError", "0", "temp:/b1").commit();
			MGRequest pre = job(batch.createPrescriptRequest(), "prejob", "-1", "temp:/b1");
			pre.addStringAsFile("_auxFile_script", "resize", "_auxFile_script");
			pre.commit();
			MGRequest ok = job(batch.createJobRequest(), "processImage", "0", "temp:/b1");
			ok.setParam("_sourceFile", "images:/a.png");
			ok.setParam("_destFile", "a.jpg");
			ok.commit();
			MGRequest bad = job(batch.createJobRequest(), "processImage", "1", "temp:/b1");
			bad.setParam("_sourceFile", "images:/empty.png");
			bad.setParam("_destFile", "empty.jpg");
			bad.commit();
			MGRequest post = job(batch.createPostscriptRequest(), "postjob", "-2", "temp:/b1");
			post.setParam("_zipFile", "all.zip");
			post.commit();
			batch.setBatchInfo("two images");
			batch.commit();

			MGBatchStatusResponse status = waitDone(conn, id, MGConnection.Flags.SendErrors);
			assertTrue(status.getTracked());
			assertFalse(status.getOpen());
			assertEquals("batch one", status.getBatchName());
			assertEquals("two images", status.getBatchInfo());
			// Five requests were committed but four are counted: the prescript, both jobs and the
			// postscript, with the empty source as the one error.
			assertEquals(4, status.getSubmitted());
			assertEquals(3, status.getSucceeded());
			assertEquals(1, status.getErrored());
			// One entry per counted request in commit order, with -1 at the empty-source job,
			// whose error text says "is empty".
			assertTrue(Arrays.equals(new int[] { 1, 1, -1, 1 }, status.getBatchJobStatus()));
			assertTrue(status.getBatchJobErrors()[0].contains("is empty"));

			MGBatchesExecutingResponse list = conn.batchesExecuting();
			assertTrue(Arrays.stream(list.getCompletedBatches()).anyMatch(b -> b == id));

			// The output is fetched through a second batch; a.jpg holds a.png's bytes, "image a".
			MGBatch other = conn.createBatch("fetcher");
			assertEquals("image a", new String(MGConnectionTest.fetch(other.requestFile("temp:/b1/a.jpg"))));
			other.commit();

			conn.batchForget(id);
			assertFalse(conn.batchStatus(id).getTracked());
		} finally {
			conn.close();
		}
	}

	@Test
	void batchAbortFailsTheJobsNotYetRun() throws Exception
	{
		MGConnection conn = new MGConnection("localhost", sServer.getPort());
		// A 300 ms delay per job keeps the batch running long enough to see it executing and abort
		// it; finally resets it because the server is shared.
		sServer.setJobDelay(300);
		try {
			MGBatch batch = conn.createBatch("slow");
			int id = batch.getID();
			job(batch.createErrorScriptRequest(), "scriptError", "0", "temp:/b2").commit();
			for (int i = 0; i < 4; i++) {
				MGRequest req = job(batch.createJobRequest(), "processImage", String.valueOf(i), "temp:/b2");
				req.setParam("_sourceFile", "images:/a.png");
				req.setParam("_destFile", i + ".jpg");
				req.commit();
			}
			batch.commit();
			MGBatchStatusResponse running = conn.batchStatus(id, MGConnection.Flags.SendExecutingStatus);
			assertTrue(running.getExecuting());
			assertTrue(running.getBatchJobExecutingStatus().length > 0);
			conn.batchAbort(id, "slow");
			MGBatchStatusResponse status = waitDone(conn, id, 0);
			assertTrue(status.getAborted());
			// Jobs that had not run when the abort came count as errors, at least two of the four
			// here.
			assertTrue(status.getErrored() >= 2);
		} finally {
			sServer.setJobDelay(0);
			conn.close();
		}
	}
}
