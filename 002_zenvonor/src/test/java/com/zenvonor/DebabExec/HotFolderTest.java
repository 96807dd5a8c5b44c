/*
 * Covers hot-folder requests, where the service watches a source folder and converts each file
 * dropped into it. Covers the two ways to cancel: writing N.rm into the requests folder, and the
 * status page's abort link. hotFolder builds such a request with KeepOriginals false, so processed
 * sources are removed. ServiceRun.waitFor and ServiceRun.http poll files and the status page,
 * since the work happens on the service's own threads.
 */
package com.zenvonor.DebabExec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Hot folder requests and cancelling: N.rm and the status page's Abort. */
class HotFolderTest extends ServiceTest
{
	String hotFolder(String attrs, File source, File dest)
	{
		return "<DebabelizerRequest name=\"hot\" " + attrs + "><Server>" + mRun.server() + "</Server><Script>s</Script>"
			+ "<HotFolder><Source>" + source + "</Source><Destination>" + dest + "</Destination><DestParams>jpeg</DestParams>"
			+ "<DestExt>jpg</DestExt><KeepOriginals>false</KeepOriginals><PerBatchResults>true</PerBatchResults></HotFolder>"
			+ "</DebabelizerRequest>";
	}

	@Test
	void droppedFilesAreProcessedUntilTheFolderIsCancelled() throws Exception
	{
		File source = new File(mRun.mImages, "hot"), dest = new File(mRun.mImages, "done");
		source.mkdirs();
		dest.mkdirs();
		File req = mRun.request(1, hotFolder("", source, dest));
		File rejected = mRun.request(2, hotFolder("preflight=\"true\"", source, dest));
		// A hot-folder request is refused when it asks for preflight.
		assertTrue(mRun.completed(rejected).contains("Hot Folder requests can not be preflighted"));
		// Files are dropped only once the request shows as submitted, so the folder is already
		// being watched.
		ServiceRun.waitFor(req, s -> s.contains("status=\"submitted\""));

		mRun.image("hot/photo.png", "photo");
		mRun.image("hot/blank.png", "");
		ServiceRun.waitFor(new File(dest, "photo.jpg"), s -> s.equals("photo"));
		String[] page = null;
		// Polls the detail page for up to 30 seconds until the empty blank.png shows as one file
		// with errors.
		for (int i = 0; i < 30; i++) {
			page = ServiceRun.http("/status.html?type=detail&id=1");
			if (page[1].contains("Files With Errors:</td><td> 1"))
				break;
			Thread.sleep(1000);
		}
		assertTrue(page[1].contains("Files:</td><td> 2"), page[1]);
		assertTrue(page[1].contains("images:/done/blank.jpg Source file blank.png is empty"), page[1]);
		// KeepOriginals false means the converted source is gone from the hot folder.
		assertFalse(new File(source, "photo.png").exists());

		// 1.rm cancels request 1, and the list page then shows it as stopped.
		Files.writeString(new File(mRun.mRequests, "1.rm").toPath(), "");
		for (int i = 0; i < 30 && !page[1].contains("<td align=\"center\">stopped</td>"); i++) {
			Thread.sleep(1000);
			page = ServiceRun.http("/status.html");
		}
		assertTrue(page[1].contains("<td align=\"center\">stopped</td>"), page[1]);
		mRun.image("hot/late.png", "late");
		Thread.sleep(1000);
		// A file dropped after the stop is not converted within a second.
		assertFalse(new File(dest, "late.jpg").exists());
	}

	@Test
	void abortOnTheStatusPageStopsABatch() throws Exception
	{
		// Each job is made to take 1.5 seconds, so the abort arrives while jobs are still queued.
		mRun.mServer.setJobDelay(1500);
		File a = mRun.image("a.png", "aaa");
		StringBuilder jobs = new StringBuilder();
		for (int i = 0; i < 4; i++)
			jobs.append("<Job><Source>" + a + "</Source><Destination>" + new File(mDir, "out/" + i + ".jpg") + "</Destination></Job>");
		File req = mRun.request(3, "<DebabelizerRequest name=\"slow\"><Server>" + mRun.server() + "</Server><Script>s</Script>"
			+ "<DestParams>jpeg</DestParams><Jobs>" + jobs + "</Jobs></DebabelizerRequest>");
		ServiceRun.waitFor(req, s -> s.contains("status=\"submitted\""));

		// Abort answers with a 302 redirect. The last of the four jobs is never written, and the
		// result records aborted.
		String[] moved = ServiceRun.http("/status.html?type=abort&id=3");
		assertEquals("302", moved[0]);
		String text = mRun.completed(req);
		assertTrue(text.contains("<Error>aborted</Error>"), text);
		assertFalse(new File(mDir, "out/3.jpg").exists());
	}
}
