/*
 * Exercises Logger's two ways of being configured: a PropertiesEx with logger.* keys, and a JFig
 * file named by a system property. Each test then checks the log files Logger actually wrote.
 * props always sets the pattern "%p %c %m%n", so each line reads as level, logger name, then
 * message. read returns "" for a file that was never created. reset removes every root appender
 * after each test, so destinations set by one test do not write into the next test's files.
 */
package com.zenvonor.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Logger configured from properties and from JFig, writing to real files. */
class LoggerTest
{
	@TempDir File mDir;

	@AfterEach
	void reset() throws Exception
	{
		Logger.getRootLogger().removeAllAppenders();
	}

	PropertiesEx props(String... pairs)
	{
		PropertiesEx p = new PropertiesEx();
		p.setProperty("logger.pattern", "%p %c %m%n");
		// Arguments are read as key, value pairs; an odd count runs off the end of the array.
		for (int i = 0; i < pairs.length; i += 2)
			p.setProperty(pairs[i], pairs[i + 1]);
		return p;
	}

	String read(File f) throws Exception
	{
		return f.exists() ? Files.readString(f.toPath()) : "";
	}

	@Test
	void propertiesSetLevelsAndFileDestination() throws Exception
	{
		File log = new File(mDir, "logs/app.log");
		// debug is the level for loggers under com.zenvonor, and foreignlevel error applies to
		// org.other. So org.other's warn is dropped and its error kept.
		Logger.configViaProperties(props("logger.level", "debug", "logger.foreignlevel", "error", "logger.destinations", log.getPath()));
		Logger.getLogger("com.zenvonor.job").debug("ours at debug");
		Logger.getLogger("org.other").warn("theirs at warn");
		Logger.getLogger("org.other").error("theirs at error");
		String text = read(log);
		assertTrue(text.contains("DEBUG com.zenvonor.job ours at debug"), text);
		assertFalse(text.contains("theirs at warn"), text);
		assertTrue(text.contains("ERROR org.other theirs at error"), text);
	}

	@Test
	void jfigSetsLevelsAndDestination() throws Exception
	{
		File log = new File(mDir, "jfig.log");
		System.setProperty("config.filename", "logger.config.xml");
		System.setProperty("logfile", log.getPath());
		// The single expected INFO line shows that this config sets com.zenvonor to info, hides
		// foreign warnings, and writes to the path given in logfile.
		Logger.configViaJFig();
		Logger.getLogger("com.zenvonor.job").debug("hidden debug");
		Logger.getLogger("com.zenvonor.job").info("shown info");
		Logger.getLogger("org.other").warn("hidden foreign warn");
		String text = read(log);
		assertEquals("INFO com.zenvonor.job shown info\n", text);
	}

	@Test
	void destinationRules() throws Exception
	{
		File first = new File(mDir, "first.log"), second = new File(mDir, "second.log");
		Logger.configViaProperties(props("logger.level", "info", "logger.destinations", first.getPath()));
		Logger.appendDests("+" + second.getPath());
		Logger.getLogger("com.zenvonor.a").info("to both");
		assertTrue(read(first).contains("to both") && read(second).contains("to both"));

		Logger.appendDests(second.getPath());
		Logger.getLogger("com.zenvonor.a").info("to second only");
		assertFalse(read(first).contains("to second only"));
		assertTrue(read(second).contains("to second only"));

		java.io.PrintStream out = System.out, err = System.err;
		java.io.ByteArrayOutputStream outBytes = new java.io.ByteArrayOutputStream(), errBytes = new java.io.ByteArrayOutputStream();
		try {
			System.setOut(new java.io.PrintStream(outBytes, true));
			System.setErr(new java.io.PrintStream(errBytes, true));
			// The streams are swapped before appendDests, so console and system.err write into the
			// two buffers. finally restores them even if logging throws.
			Logger.appendDests("console,system.err");
			Logger.getLogger("com.zenvonor.a").info("to the console");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals("INFO com.zenvonor.a to the console\n", outBytes.toString());
		assertEquals("INFO com.zenvonor.a to the console\n", errBytes.toString());
		// Switching to the console replaced second.log as a destination.
		assertFalse(read(second).contains("to the console"));

		File bare = new File("LoggerTest-bare.log");
		try {
			// A bare name lands in the working folder. The file is deleted in finally.
			Logger.appendDests(bare.getName());
			Logger.getLogger("com.zenvonor.a").info("in the working folder");
			assertTrue(read(bare).contains("in the working folder"));
		} finally {
			Logger.getRootLogger().removeAllAppenders();
			bare.delete();
		}

		String home = System.getProperty("user.home"), tmp = System.getProperty("java.io.tmpdir");
		try {
			System.setProperty("user.home", mDir.getPath());
			System.setProperty("java.io.tmpdir", mDir.getPath());
			// %HOME% expands to user.home, which here points at the temporary folder.
			Logger.appendDests("%HOME%/home.log");
			Logger.getLogger("com.zenvonor.a").info("at home");
			assertTrue(read(new File(mDir, "home.log")).contains("at home"));

			File blocker = new File(mDir, "blocker");
			Files.writeString(blocker.toPath(), "");
			// A path below a regular file cannot be created. The failure is reported in
			// com.zenvonor.util.Logger.log under java.io.tmpdir, which is also redirected here.
			Logger.appendDests(blocker.getPath() + "/sub/x.log");
			assertTrue(read(new File(mDir, "com.zenvonor.util.Logger.log")).contains("Failed to add log location '" + blocker + "/sub/x.log'"));
		} finally {
			System.setProperty("user.home", home);
			System.setProperty("java.io.tmpdir", tmp);
		}
	}

	@Test
	void stackTracesAtAndAboveTheirLevel() throws Exception
	{
		File log = new File(mDir, "trace.log");
		// With stacktracelevel warn, info lines carry no trace, a warning carries the caller's
		// stack, and an error with an exception prints "message: " followed by the full exception
		// trace.
		Logger.configViaProperties(props("logger.level", "info", "logger.stacktracelevel", "warn", "logger.destinations", log.getPath()));
		Logger logger = Logger.getLogger("com.zenvonor.trace");
		logger.info("plain info");
		logger.warn("traced warn");
		logger.error("failed", new IllegalStateException("bad state"));
		String text = read(log);
		assertTrue(text.contains("INFO com.zenvonor.trace plain info\nWARN"), text);
		assertTrue(text.contains("traced warn\n\tat com.zenvonor.util.LoggerTest.stackTracesAtAndAboveTheirLevel"), text);
		assertTrue(text.contains("failed: \njava.lang.IllegalStateException: bad state"), text);

		// threads tracing at once leave System.err as it was
		java.io.PrintStream err = System.err;
		// Four threads log 800 traced warnings at once. Afterwards System.err must still be the
		// very same stream object.
		Thread[] busy = new Thread[4];
		for (int i = 0; i < busy.length; i++) {
			busy[i] = new Thread(() -> {
				for (int j = 0; j < 200; j++)
					logger.warn("busy");
			});
			busy[i].start();
		}
		for (Thread t : busy)
			t.join();
		assertSame(err, System.err);

		// With traces OFF, the exception shows only as ": " plus its message on the same line.
		logger.setStackTraceLevel(org.apache.log4j.Level.OFF);
		logger.error("quiet", new IllegalStateException("short"));
		assertTrue(read(log).contains("ERROR com.zenvonor.trace quiet: short\n"));
	}
}
