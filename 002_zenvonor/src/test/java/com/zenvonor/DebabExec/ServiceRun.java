/*
 * Runs BPService as a child JVM and drives it through files and HTTP. The constructor lays out the
 * test folder, writes the local.properties that launch puts first on the child's class path, and
 * starts a MediaGenerator server on a free port that maps the "images" root. start waits for the
 * startup line in service.log. stop must come last because it also stops that server. Requests are
 * dropped into the requests folder and polled with waitFor until their XML shows the awaited
 * status.
 */
package com.zenvonor.DebabExec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.Predicate;

import stubs.mediagenerator.MediaGenerator;

/**
 * Runs BPService from its main in a JVM of its own, with a local.properties that points it at a
 * folder of the test, against a MediaGenerator stand-in that maps the folder "images".
 */
class ServiceRun
{
	/**
	 * mLog collects the child's stdout and stderr, appended across launches, so waitFor on it also
	 * sees lines from earlier runs.
	 */
	final File mDir, mRequests, mImages, mLog;
	final MediaGenerator mServer;
	Process mProcess;

	ServiceRun(File dir) throws Exception
	{
		mDir = dir;
		mRequests = new File(dir, "requests");
		mImages = new File(dir, "images");
		mImages.mkdirs();
		mLog = new File(dir, "service.log");
		File cp = new File(dir, "cp");
		cp.mkdirs();
		// These entries set the service's prefs file, request folder and lock file, with the lock
		// kept inside the requests folder.
		Files.writeString(new File(cp, "local.properties").toPath(),
			"path.prefsfile=" + new File(dir, "prefs.properties") + "\n"
			+ "path.requests=" + mRequests + "\n"
			+ "path.lockfile=" + new File(mRequests, "DebabExec.lock") + "\n"
			+ "logger.level=debug\n");
		mServer = new MediaGenerator(0, 0, new File(dir, "work"), Map.of("images", mImages));
	}

	String server()
	{
		return "localhost:" + mServer.getPort();
	}

	Process launch() throws Exception
	{
		// The cp folder comes first, so its local.properties is found before any other copy on the
		// test class path.
		String cp = new File(mDir, "cp") + File.pathSeparator + System.getProperty("java.class.path");
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", cp, "com.zenvonor.DebabExec.BPService");
		pb.redirectErrorStream(true);
		// Appending keeps earlier runs' output when the service is launched again on the same
		// folder.
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(mLog));
		return pb.start();
	}

	void start() throws Exception
	{
		mProcess = launch();
		// Blocks until the log holds the startup line, so requests are only written once the
		// service is up.
		waitFor(mLog, s -> s.contains("BPService Started"));
	}

	/** Stops the service the way its users do, with a file named shutdown. */
	void stop() throws Exception
	{
		Files.writeString(new File(mRequests, "shutdown").toPath(), "");
		waitFor(mLog, s -> s.contains("BPService Terminated"));
		// The child must have exited before the MediaGenerator server it talks to is stopped.
		mProcess.waitFor();
		mServer.stop();
	}

	/** Writes N.xml whole, so the service never reads half a file. */
	File request(int n, String xml) throws Exception
	{
		// The temporary file sits in mDir, outside the requests folder, so the service never lists
		// it; ATOMIC_MOVE throws rather than falling back to a copy.
		File tmp = new File(mDir, n + ".tmp");
		Files.writeString(tmp.toPath(), xml);
		File target = new File(mRequests, n + ".xml");
		Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
		return target;
	}

	String completed(File request) throws Exception
	{
		return waitFor(request, s -> s.contains("status=\"completed\""));
	}

	/**
	 * Polls every 100 ms up to 600 times, about a minute, rereading the whole file each time; a
	 * missing file counts as empty text, and a predicate of s -> true returns the current text at
	 * once.
	 */
	static String waitFor(File file, Predicate<String> done) throws Exception
	{
		String text = "";
		for (int i = 0; i < 600; i++) {
			text = file.exists() ? Files.readString(file.toPath()) : "";
			if (done.test(text))
				return text;
			Thread.sleep(100);
		}
		fail("waited in vain on " + file + ":\n" + text);
		return text;
	}

	static String[] http(String path) throws Exception
	{
		// The port is fixed here, not taken from the written properties; redirects are not
		// followed, so a 302 comes back as-is.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8181" + path).openConnection();
		c.setInstanceFollowRedirects(false);
		int code = c.getResponseCode();
		// Codes of 400 and above carry their body on the error stream; the pair is the code as
		// text and the body as UTF-8, empty when no stream exists.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		return new String[] { String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
	}

	File image(String name, String content) throws Exception
	{
		File f = new File(mImages, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), content);
		return f;
	}
}
