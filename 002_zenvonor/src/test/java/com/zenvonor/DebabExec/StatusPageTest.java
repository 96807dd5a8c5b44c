/*
 * Drives the running service through request files and its HTTP status page. It checks listing,
 * detail, delete and bulk removal with their response codes, and that the page answers only on
 * loopback. It also checks that a second instance leaves, that a suspend file holds new requests,
 * and that a request cut off by a shutdown is finished after a restart. Each test runs against the
 * fresh service that ServiceTest starts.
 */
package com.zenvonor.DebabExec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The status page on port 8181, and the service's start and suspend rules. */
class StatusPageTest extends ServiceTest
{
	File request(int n, String name) throws Exception
	{
		return request(n, name, "");
	}

	/**
	 * Stores an image whose content is its own name, then writes request n with one job converting
	 * it to out/<name>.jpg; more is spliced in before the closing tag, for extra elements such as
	 * ZipFile.
	 */
	File request(int n, String name, String more) throws Exception
	{
		File src = mRun.image(name + ".png", name);
		return mRun.request(n, "<DebabelizerRequest name=\"" + name + "\"><Server>" + mRun.server() + "</Server><Script>s</Script>"
			+ "<DestParams>jpeg</DestParams><Jobs><Job><Source>" + src + "</Source><Destination>"
			+ new File(mDir, "out/" + name + ".jpg") + "</Destination></Job></Jobs>" + more + "</DebabelizerRequest>");
	}

	@Test
	void pageListsShowsDeletesAndRemovesRequests() throws Exception
	{
		File one = request(1, "first"), two = request(2, "second");
		mRun.completed(one);
		mRun.completed(two);

		String[] list = ServiceRun.http("/status.html");
		assertEquals("200", list[0]);
		assertTrue(list[1].contains("first") && list[1].contains("second"), list[1]);
		String[] detail = ServiceRun.http("/status.html?type=detail&id=1");
		assertTrue(detail[1].contains("first.png"), detail[1]);

		// Delete and removeallcompleted answer with a redirect, which http reports as 302 because
		// it does not follow it; each also removes the request file.
		assertEquals("302", ServiceRun.http("/status.html?type=delete&id=1")[0]);
		assertFalse(one.exists());
		assertFalse(ServiceRun.http("/").clone()[1].contains("first"));
		assertEquals("302", ServiceRun.http("/status.html?type=removeallcompleted")[0]);
		assertFalse(two.exists());
		assertEquals("404", ServiceRun.http("/other.html")[0]);
		assertEquals("500", ServiceRun.http("/status.html?type=unknown")[0]);

		// served on this machine only, and a second server finds the port taken and gives up
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for (InetAddress address : Collections.list(nic.getInetAddresses()))
				if (!address.isLoopbackAddress() && address instanceof Inet4Address)
					assertThrows(IOException.class, () -> new Socket(address, 8181).close());
		// A StatusServer built with null runs on the test thread; assertTimeoutPreemptively aborts
		// the test if run has not returned within five seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new StatusServer(null).run());
	}

	@Test
	void secondInstanceExitsAndSuspendHoldsNewRequests() throws Exception
	{
		Process second = mRun.launch();
		// The second JVM reads the same properties and lock file and must exit on its own within
		// 30 seconds.
		assertTrue(second.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
		// Splitting with limit -1 keeps empty trailing pieces, so the piece count minus one is the
		// number of startup lines; exactly 1 shows the second launch never started, even though
		// both write to the same log.
		assertEquals(1, ServiceRun.waitFor(mRun.mLog, s -> true).split("BPService Started", -1).length - 1);

		File suspend = new File(mRun.mRequests, "suspend");
		java.nio.file.Files.writeString(suspend.toPath(), "");
		File held = request(3, "held");
		// Two seconds give the service time to pick up the request if suspend were ignored; no
		// status= attribute means it was left untouched.
		Thread.sleep(2000);
		assertFalse(ServiceRun.waitFor(held, s -> true).contains("status="));
		suspend.delete();
		mRun.completed(held);
	}

	@Test
	void requestSubmittedBeforeARestartIsFinishedAfterIt() throws Exception
	{
		// A 3 second job delay keeps the job unfinished long enough to shut the service down while
		// the request reads submitted.
		mRun.mServer.setJobDelay(3000);
		File zip = new File(mDir, "delivered/resumed.zip");
		File req = request(4, "resumed", "<ZipFile>" + zip + "</ZipFile>");
		ServiceRun.waitFor(req, s -> s.contains("status=\"submitted\""));
		// The shutdown file is written directly instead of calling stop, so the MediaGenerator
		// server stays up for the restart.
		java.nio.file.Files.writeString(new File(mRun.mRequests, "shutdown").toPath(), "");
		mRun.mProcess.waitFor();
		assertTrue(ServiceRun.waitFor(req, s -> true).contains("status=\"submitted\""));

		mRun.start();
		String text = mRun.completed(req);
		assertFalse(text.contains("<Error>"), text);
		// The converted file holds the source's bytes, the text "resumed" that image wrote.
		assertEquals("resumed", java.nio.file.Files.readString(new File(mDir, "out/resumed.jpg").toPath()));
		assertTrue(text.contains("<PostJob complete=\"true\"/>"), text);
		assertTrue(zip.exists());
	}
}
