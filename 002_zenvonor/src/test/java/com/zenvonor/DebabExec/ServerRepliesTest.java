/*
 * Checks what the service reads from a MediaGenerator server. The first test plays the server by
 * hand on a ServerSocket: it answers a Ping with SessionId 77, then reads on until the client
 * closes the connection. The second test reads a results file back through MGConnection and
 * DebabResponseInputStream.
 */
package com.zenvonor.DebabExec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenvonor.util.api.MGConnection;

import stubs.mediagenerator.MediaGenerator;

/** What the service reads from a MediaGenerator: session ids and result files. */
class ServerRepliesTest
{
	@TempDir File mDir;

	@Test
	void sessionIdIsKeptOrAskedOnAConnectionThatIsClosed() throws Exception
	{
		// A given session id is returned as is, with no connection made to localhost:1.
		assertEquals(42, new HostSessionSpec(new HostList.HostSpec("localhost:1"), 42).getSessionId());

		try (ServerSocket listener = new ServerSocket(0)) {
			HostSessionSpec spec = new HostSessionSpec("localhost:" + listener.getLocalPort());
			long[] id = new long[1];
			// getSessionId blocks on the network, so it runs on its own thread while the test
			// answers.
			Thread ask = new Thread(() -> id[0] = spec.getSessionId());
			ask.start();
			try (Socket s = listener.accept()) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				// Skips header lines up to the Ping, then up to the ":" line that ends the
				// message.
				while (!in.readLine().startsWith("EMSG3.0 Ping")) {
				}
				while (!in.readLine().equals(":")) {
				}
				s.getOutputStream().write("EMSG3.0 Reply 1.0\nSessionId:77\n:\n".getBytes("UTF-8"));
				// read on to the end: the client closes the connection
				while (in.readLine() != null) {
				}
			}
			ask.join();
			assertEquals(77, id[0]);
		}
	}

	@Test
	void resultsAreReadWhole() throws Exception
	{
		// Port 0 picks a free port, and getPort reports which one.
		MediaGenerator server = new MediaGenerator(0, 0, new File(mDir, "work"), Map.of());
		try {
			File results = new File(mDir, "work/temp/r/results.xml");
			results.getParentFile().mkdirs();
			byte[] content = { '<', 'a', '>', (byte) 0xff, (byte) 0xe9, '<', '/', 'a', '>' };
			Files.write(results.toPath(), content);
			MGConnection conn = new MGConnection("localhost", server.getPort());
			byte[] read = new DebabResponseInputStream(conn.requestFile("temp:/r/results.xml")).readAllBytes();
			conn.close();
			// ISO-8859-1 maps each byte to one character, so the check sees the bytes exactly as
			// read, with the closing results tag added after the file.
			String text = new String(read, "ISO-8859-1");
			assertTrue(text.endsWith("<a>\u00ff\u00e9</a></results>"), text);
		} finally {
			server.stop();
		}
	}
}
