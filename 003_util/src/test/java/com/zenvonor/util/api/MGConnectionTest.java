/*
 * Tests a single MGConnection to a MediaGenerator server started once for the class. It covers a
 * request that uploads a file and runs a function, file fetches from an offset, server status, and
 * an error reply. fetch streams a file response into bytes and is also used by MGBatchTest.
 */
package com.zenvonor.util.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mediagenerator.MediaGenerator;

/** Direct requests through MGConnection against the MediaGenerator stand-in. */
class MGConnectionTest
{
	@TempDir static File sDir;
	static MediaGenerator sServer;

	@BeforeAll
	static void start() throws Exception
	{
		new File(sDir, "images").mkdirs();
		sServer = new MediaGenerator(0, 0, new File(sDir, "work"), Map.of("images", new File(sDir, "images")));
	}

	@AfterAll
	static void stop() throws Exception
	{
		sServer.stop();
	}

	static byte[] fetch(MGFileResponse resp) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		resp.streamResponse(out);
		return out.toByteArray();
	}

	@Test
	void directRequestUploadsProcessesAndFetches() throws Exception
	{
		File src = new File(sDir, "in.png");
		Files.write(src.toPath(), "0123456789".getBytes());
		MGConnection conn = new MGConnection("localhost", sServer.getPort());
		try {
			assertEquals(sServer.getSessionId(), conn.requestSessionId());

			MGRequest req = conn.createRequest();
			req.setFunction("DebabExec/DebabExec.ms", "processImage");
			req.setParam("_jobId", "0");
			req.setParam("_requestDir", "temp:/direct");
			req.setParam("_destFile", "out.png");
			req.addFile("_sourceFile", src.getPath(), "in.png", 4);
			MGResponse resp = req.commit();
			assertTrue(resp.getTextResponse().contains("<Output>temp:/direct/out.png</Output>"));

			MGFileResponse file = conn.requestFile("temp:/direct/out.png", 6);
			assertTrue(file.getFileFound());
			// The output holds the whole ten-byte "0123456789", so reading from byte 6 leaves
			// "6789", and the shared fetch from byte 3 leaves "3456789".
			assertEquals("6789", new String(fetch(file)));
			assertEquals("3456789", new String(fetch(conn.requestSharedFile("temp:/direct/out.png", 3))));
			// A missing file is reported through getFileFound, not by an exception.
			assertFalse(conn.requestFile("temp:/direct/missing.png").getFileFound());

			MGMgenStatusResponse status = conn.mgenStatus(MGMgenStatusRequest.Flags.SendExecutingStatus | MGMgenStatusRequest.Flags.StatusSendAvailability);
			assertEquals(sServer.getSessionId(), status.getSessionId());
			// Counts grow with every call on the shared server, so only lower bounds are checked.
			assertTrue(status.getRequestCount() >= 4);
			assertEquals(1, status.getGenerationCount());
			MGMgenStatusResponse.ThreadStatus[] threads = status.getThreadStatus();
			assertEquals(1, threads.length);
			assertEquals("busy", threads[0].status);
			assertTrue(threads[0].executions >= 5);
			assertNotNull(status.getThreadAvailability());
		} finally {
			conn.close();
		}
	}

	@Test
	void errorReplyRaisesMGException() throws Exception
	{
		MGConnection conn = new MGConnection("localhost", sServer.getPort());
		try {
			MGRequest req = conn.createRequest();
			req.setFunction("Other/Other.ms", "nothing");
			MGException ex = assertThrows(MGException.class, req::commit);
			// The server's error reply becomes an MGException carrying its text.
			assertTrue(ex.getMessage().contains("Unknown function nothing"));
			// Committing the same request again fails with IOException instead.
			assertThrows(java.io.IOException.class, req::commit);
		} finally {
			conn.close();
		}
	}
}
