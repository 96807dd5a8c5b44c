/*
 * Tests DirectoryWatcher by polling a temp folder every 50 ms and recording each listener callback
 * as text in mEvents, then waiting for expected entries with await. Events name the path relative
 * to the folder, followed by the arg for add, change and delete, which is 0 for direct children
 * and 1 one folder down. The tests also check that files present at start are not reported as
 * added, that nothing arrives after stop, that a filter can exclude or traverse only, and what
 * main prints.
 */
package com.zenvonor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DirectoryWatcher reporting a folder tree to a listener. */
class DirectoryWatcherTest
{
	@TempDir File mDir;
	/**
	 * Synchronized because callbacks arrive on the watcher's thread while the test thread reads
	 * the list.
	 */
	final List<String> mEvents = Collections.synchronizedList(new ArrayList<>());

	ResourceListener listener()
	{
		return new ResourceListener() {
			public void onStart(Object resource, Object arg) { mEvents.add("start " + name(resource)); }
			public void onStop(Object resource, Object arg) { mEvents.add("stop " + name(resource)); }
			public void onAdd(Object resource, Object arg) { mEvents.add("add " + name(resource) + " " + arg); }
			public void onChange(Object resource, Object arg) { mEvents.add("change " + name(resource) + " " + arg); }
			public void onDelete(Object resource, Object arg) { mEvents.add("delete " + name(resource) + " " + arg); }
		};
	}

	String name(Object resource)
	{
		// Relative to mDir, so the watched folder itself prints as an empty string, giving "start
		// " and "stop ".
		return mDir.toPath().relativize(new File(resource.toString()).toPath()).toString();
	}

	void await(String event) throws Exception
	{
		// Waits up to 100 times 50 ms, five seconds, then fails listing the events seen.
		for (int i = 0; i < 100 && !mEvents.contains(event); i++)
			Thread.sleep(50);
		assertTrue(mEvents.contains(event), mEvents + " lacks " + event);
	}

	@Test
	void addChangeAndDeleteAreReportedWithTheirDepth() throws Exception
	{
		File sub = new File(mDir, "sub");
		sub.mkdir();
		File old = new File(mDir, "old.txt");
		Files.writeString(old.toPath(), "old");
		DirectoryWatcher watcher = new DirectoryWatcher(mDir.getPath(), 50);
		watcher.addListener(listener());
		watcher.start();
		// onStart has already been recorded when start returns, so it is checked without waiting.
		assertEquals("start ", mEvents.get(0));

		File inSub = new File(sub, "new.txt");
		Files.writeString(inSub.toPath(), "new");
		await("add sub/new.txt 1");
		// Moving the modification time back 10 seconds differs from the recorded time, so the next
		// poll reports a change even though the content is the same.
		inSub.setLastModified(inSub.lastModified() - 10000);
		await("change sub/new.txt 1");
		// old.txt existed before start, so it belongs to the starting state and is never reported
		// as added.
		assertFalse(mEvents.contains("add old.txt 0"));
		old.delete();
		await("delete old.txt 0");

		watcher.stop();
		await("stop ");
		Files.writeString(new File(mDir, "late.txt").toPath(), "late");
		// About six poll intervals pass after stop, and none may report late.txt.
		Thread.sleep(300);
		assertFalse(mEvents.stream().anyMatch(e -> e.contains("late.txt")));

		// the watched folder itself removed: its files are reported deleted
		File gone = new File(mDir, "gone");
		gone.mkdir();
		File last = new File(gone, "last.txt");
		Files.writeString(last.toPath(), "");
		DirectoryWatcher lost = new DirectoryWatcher(gone.getPath(), 50);
		lost.addListener(listener());
		lost.start();
		last.delete();
		gone.delete();
		// The name is relative to mDir, but the depth 0 is counted from gone, the folder this
		// watcher watches.
		await("delete gone/last.txt 0");
		lost.stop();
	}

	@Test
	void mainPrintsEachEvent() throws Exception
	{
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		File added = new File(mDir, "added.txt");
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			// main starts a watcher on the given folder and interval and returns with its thread
			// still running; the finally block finds that thread by name.
			DirectoryWatcher.main(new String[] { mDir.getPath(), "50" });
			Files.writeString(added.toPath(), "");
			for (int i = 0; i < 100 && !printed.toString().contains("add " + added.getAbsolutePath() + " 0\n"); i++)
				Thread.sleep(50);
		} finally {
			System.setOut(out);
			// System.out is restored first, then the watcher thread is interrupted and joined so
			// it prints nothing into later tests.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t.getName().equals(mDir.getPath() + " interval watcher.")) {
					t.interrupt();
					t.join();
				}
		}
		// Each event prints as kind, absolute path and arg, with null as start's arg.
		assertEquals("start " + mDir.getPath() + " null\nadd " + added.getAbsolutePath() + " 0\n", printed.toString());
	}

	@Test
	void filterExcludesAndTraversesOnly() throws Exception
	{
		File walked = new File(mDir, "walked");
		walked.mkdir();
		// The filter sees each file and its depth: .tmp files are excluded, walked is traversed so
		// its contents are reported but not itself, and all else is included.
		DirectoryWatcher watcher = new DirectoryWatcher(mDir.getPath(), 50, (file, depth) ->
			file.getName().endsWith(".tmp") ? DirectoryWatcher.Filter.kExclude
			: file.getName().equals("walked") ? DirectoryWatcher.Filter.kTraverseOnly
			: DirectoryWatcher.Filter.kInclude);
		watcher.addListener(listener());
		watcher.start();
		Files.writeString(new File(mDir, "skip.tmp").toPath(), "");
		Files.writeString(new File(walked, "inner.txt").toPath(), "");
		Files.writeString(new File(mDir, "seen.txt").toPath(), "");
		await("add seen.txt 0");
		await("add walked/inner.txt 1");
		// Extra time lets any late event for skip.tmp or walked arrive before the check.
		Thread.sleep(200);
		watcher.stop();
		assertFalse(mEvents.stream().anyMatch(e -> e.contains("skip.tmp") || e.contains("walked 0")), mEvents.toString());

		// The constructor rejects a path that is a file rather than a folder.
		assertThrows(IllegalArgumentException.class, () -> new DirectoryWatcher(new File(mDir, "seen.txt").getPath(), 50));
	}
}
