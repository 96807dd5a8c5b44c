/*
 * Drives a running BPService through ServiceTest's mRun. Each test writes request XML into the
 * requests folder with mRun.request, then waits with completed for the result text. It checks both
 * that text and the destination files. job and request assemble the XML pieces, and mRun.image
 * creates source files under mRun.mImages, while files under mDir are given as plain paths.
 */
package com.zenvonor.DebabExec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Batch requests dropped in the requests folder of a running BPService. */
class BatchRequestTest extends ServiceTest
{
	@Test
	void requestIsSubmittedAndItsOutputsFetched() throws Exception
	{
		File local = new File(mDir, "local/in.png");
		local.getParentFile().mkdirs();
		Files.writeString(local.toPath(), "uploaded image");
		File aux = new File(mDir, "local/profile.icc");
		Files.writeString(aux.toPath(), "profile");
		File mapped = mRun.image("in/b.png", "mapped image");
		File outA = new File(mDir, "out/a.jpg");
		File outB = new File(mRun.mImages, "out/b.jpg");

		// The request-level DestParams jpeg applies to the first job. The second job overrides it
		// with its own png. The Auxfile is passed under the key profile.
		File req = mRun.request(1, "<DebabelizerRequest name=\"first\">"
			+ "<Server>" + mRun.server() + "</Server><Script>resize 50%</Script><DestParams>jpeg</DestParams>"
			+ "<Jobs><Job><Source>" + local + "</Source><Destination>" + outA + "</Destination></Job>"
			+ "<Job><Source>" + mapped + "</Source><Destination>" + outB + "</Destination><DestParams>png</DestParams></Job></Jobs>"
			+ "<Auxfiles><Auxfile key=\"profile\"><Source>" + aux + "</Source></Auxfile></Auxfiles>"
			+ "</DebabelizerRequest>");

		String done = mRun.completed(req);
		assertEquals("uploaded image", Files.readString(outA.toPath()));
		assertEquals("mapped image", Files.readString(outB.toPath()));
		assertFalse(done.contains("<Error>"), done);
		// 14 is the length of "uploaded image", the content copied for the first job.
		assertTrue(done.contains("<Debug>copied 14 bytes"), done);
		assertTrue(done.contains("<Server>" + mRun.server() + "</Server>"), done);
	}

	String job(File src, File dest, String destParams)
	{
		// A null destParams leaves the element out, so the job relies on the request's DestParams,
		// if any.
		return "<Job><Source>" + src + "</Source><Destination>" + dest + "</Destination>"
			+ (destParams == null ? "" : "<DestParams>" + destParams + "</DestParams>") + "</Job>";
	}

	String request(String attrs, String server, String script, String jobs, String more)
	{
		return "<DebabelizerRequest name=\"r\" " + attrs + "><Server>" + server + "</Server><Script>" + script + "</Script>"
			+ "<Jobs>" + jobs + "</Jobs>" + more + "</DebabelizerRequest>";
	}

	@Test
	void errorsAreReportedPerJobOrPerRequest() throws Exception
	{
		File good = mRun.image("good.png", "good"), empty = mRun.image("empty.png", "");
		File missing = new File(mDir, "missing.png"), out = new File(mDir, "out");
		String server = mRun.server();
		// Job 2a fails on its missing source. Job 2b has no DestParams, and neither does the
		// request, so it fails for lack of save parameters. Job 2c still succeeds, so per-job
		// errors do not end the batch.
		File jobErrors = mRun.request(2, request("", server, "s",
			job(missing, new File(out, "2a.jpg"), "jpeg") + job(good, new File(out, "2b.jpg"), null) + job(good, new File(out, "2c.jpg"), "jpeg"), ""));
		// Preflight reports "would copy 4 bytes", the length of "good", and writes no output.
		File preflight = mRun.request(3, request("preflight=\"true\"", server, "s", job(good, new File(out, "3.jpg"), "jpeg"), ""));
		// With stoponerror, the empty source of 4a stops the batch before 4b is written.
		File stop = mRun.request(4, request("stoponerror=\"true\"", server, "s",
			job(empty, new File(out, "4a.jpg"), "jpeg") + job(good, new File(out, "4b.jpg"), "jpeg"), ""));
		// An empty script fails the whole request rather than a single job.
		File noScript = mRun.request(5, request("", server, "", job(good, new File(out, "5.jpg"), "jpeg"), ""));
		// Nothing listens on port 1, so the connection fails.
		File badHost = mRun.request(6, request("", "localhost:1", "s", job(good, new File(out, "6.jpg"), "jpeg"), ""));
		File malformed = mRun.request(7, "<DebabelizerRequest name=\"bad\"><Server>");
		// A missing aux file fails the batch at submission.
		File noAux = mRun.request(8, request("", server, "s", job(good, new File(out, "8.jpg"), "jpeg"),
			"<Auxfiles><Auxfile key=\"lut\"><Source>" + missing + "</Source></Auxfile></Auxfiles>"));

		// All seven requests were dropped before any wait, so the service works on them while
		// these checks wait for each in turn.
		String text = mRun.completed(jobErrors);
		assertTrue(text.contains("Failed to submit job because: Can't read source file " + missing), text);
		assertTrue(text.contains("Failed to submit job because: Job has no save parameters."), text);
		assertEquals("good", Files.readString(new File(out, "2c.jpg").toPath()));

		text = mRun.completed(preflight);
		assertTrue(text.contains("preflight: would copy 4 bytes"), text);
		assertFalse(new File(out, "3.jpg").exists());

		text = mRun.completed(stop);
		assertTrue(text.contains("is empty"), text);
		assertTrue(text.contains("Batch stopped after an earlier error"), text);
		assertFalse(new File(out, "4b.jpg").exists());

		text = mRun.completed(noScript);
		assertTrue(text.contains("The request has an empty script"), text);
		assertTrue(text.contains("Request submission failed."), text);

		text = mRun.completed(badHost);
		assertTrue(text.contains("Failed to connect to host"), text);

		text = mRun.completed(malformed);
		assertTrue(text.contains("Unable to parse input file"), text);

		text = mRun.completed(noAux);
		assertTrue(text.contains("Batch submit failed because File " + missing + " does not exist."), text);
	}

	@Test
	void postJobZipsTheOutputsAndNamesTheDeliveries() throws Exception
	{
		File a = mRun.image("a.png", "aaa"), b = mRun.image("b.png", "bbbb");
		File out = new File(mDir, "out"), zip = new File(mDir, "delivered/all.zip");
		File req = mRun.request(9, request("", mRun.server(), "s",
			job(a, new File(out, "a.jpg"), "jpeg") + job(b, new File(out, "b.jpg"), "jpeg"),
			"<Emails><from>studio@localhost</from><message>Done</message>"
			+ "<Email sendresults=\"true\">client@localhost</Email><Email>boss@localhost</Email></Emails>"
			+ "<ZipFile>" + zip + "</ZipFile><Ftp><FtpPath>localhost/drop/all.zip</FtpPath><FtpUsername>u</FtpUsername></Ftp>"));

		String text = mRun.completed(req);
		assertTrue(text.contains("<PostJob complete=\"true\"/>"), text);
		assertTrue(text.contains("<PostStatus>Zip file delivered, results sent to client@localhost, notice sent to boss@localhost, results sent to ftp://localhost/drop%2Fall.zip</PostStatus>"), text);
		assertFalse(text.contains("PostError"), text);
		try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
			// The zip holds one entry per job, named after the destination file.
			assertEquals(2, z.size());
			assertEquals("bbbb", new String(z.getInputStream(z.getEntry("b.jpg")).readAllBytes()));
		}
	}
}
