/*
 * Tests MGConnectionPool handing out connections in turn across two MediaGenerator servers on free
 * ports, dropping one that stops and taking it back when a server returns on its port. Through
 * MGPool and MGMediaGeneratorStatus it also checks that a failed connection or a bad status reply
 * does not leave a thread stuck or a socket open. Each server is stopped by the test itself.
 */
package com.zenvonor.util.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.mediagenerator.MediaGenerator;

/** The connection pool over two stand-in servers. */
class MGConnectionPoolTest
{
	@TempDir File mDir;

	@Test
	void poolTakesHostsInTurnAndDropsADeadOne() throws Exception
	{
		MediaGenerator one = new MediaGenerator(0, 0, new File(mDir, "one"), Map.of());
		MediaGenerator two = new MediaGenerator(0, 0, new File(mDir, "two"), Map.of());
		MGConnectionPool pool = new MGConnectionPool();
		try {
			// A non-numeric port is rejected with a message showing the expected host format, and
			// the empty pool then has no connection to give.
			Exception bad = assertThrows(Exception.class, () -> pool.setMediaGenerators("localhost:x"));
			assertTrue(bad.getMessage().contains("hostname[:port[:sysmonport]]"));
			assertThrows(Exception.class, () -> pool.getConnection());

			// Entries are comma-separated host:port with an optional monitor port; the first two
			// connections come from the hosts in this order.
			pool.setMediaGenerators("localhost:" + one.getPort() + ", localhost:" + two.getPort() + ":" + two.getMonitorPort());
			MGManagedConnection first = pool.getConnection();
			MGManagedConnection second = pool.getConnection();
			assertEquals(one.getPort(), first.getPort());
			assertEquals(two.getPort(), second.getPort());
			assertEquals(one.getSessionId(), first.requestSessionId());
			assertEquals(two.getSessionId(), second.requestSessionId());
			// Closing a managed connection hands it back to the pool.
			first.close();
			second.close();

			LinkedList status = pool.getStatus();
			assertEquals(2, status.size());
			assertNull(((MGMediaGeneratorStatus) status.get(0)).mErrorMessage);
			assertTrue(((MGMediaGeneratorStatus) status.get(0)).mReqCount >= 1);

			int port = two.getPort();
			two.stop();
			// Status for the stopped second server carries an error message, in list order.
			assertNotNull(((MGMediaGeneratorStatus) pool.getStatus().get(1)).mErrorMessage);
			// With the second host down, every connection comes from the first.
			for (int i = 0; i < 3; i++) {
				MGManagedConnection c = pool.getConnection();
				assertEquals(one.getPort(), c.getPort());
				c.close();
			}

			// a server back on the dead host's port is taken again
			MediaGenerator revived = null;
			// Binding and closing a ServerSocket throws if the old server still holds the port, so
			// the new server is only started once it is free.
			try (ServerSocket probe = new ServerSocket(port)) {
				// port is free again
			}
			revived = new MediaGenerator(port, 0, new File(mDir, "three"), Map.of());
			boolean seen = false;
			// The pool takes the host back on its own; up to 50 tries 100 ms apart, five seconds,
			// until a connection lands on the revived port.
			for (int i = 0; i < 50 && !seen; i++) {
				Thread.sleep(100);
				MGManagedConnection c = pool.getConnection();
				seen = c.getPort() == port;
				c.close();
			}
			revived.stop();
			assertTrue(seen);
		} finally {
			one.stop();
		}
	}

	@Test
	void failuresReleaseSocketsAndLocks() throws Exception
	{
		// a failed connection handed back while another thread takes one from the same pool
		MediaGenerator server = new MediaGenerator(0, 0, new File(mDir, "locks"), Map.of());
		MGPool pool = new MGPool("localhost", server.getPort(), 0);
		MGManagedConnection failed = pool.getConnection();
		// Marks the connection failed, so closing it goes down the failure path rather than a
		// plain return.
		failed.getConnection().setErrorState();
		Thread giver = new Thread(() -> {
			try {
				failed.close();
			} catch (IOException ex) {
			}
		});
		Thread taker = new Thread(() -> {
			// The taker holds the pool's monitor while the giver closes the failed connection and
			// the taker asks for another; if the two paths blocked each other the threads would
			// still be alive after the joins. Both are daemons so a stuck one does not keep the
			// JVM up.
			synchronized (pool) {
				giver.start();
				try {
					Thread.sleep(300);
					pool.getConnection().close();
				} catch (Exception ex) {
				}
			}
		});
		giver.setDaemon(true);
		taker.setDaemon(true);
		taker.start();
		taker.join(5000);
		giver.join(5000);
		server.stop();
		assertFalse(taker.isAlive() || giver.isAlive());

		// a status reply with a bad number: the status socket is closed all the same
		try (ServerSocket listener = new ServerSocket(0)) {
			MGMediaGeneratorStatus[] status = new MGMediaGeneratorStatus[1];
			Thread poll = new Thread(() -> status[0] = MGMediaGeneratorStatus.getStatus("localhost", listener.getLocalPort()));
			poll.start();
			try (Socket s = listener.accept()) {
				s.setSoTimeout(5000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				while (!in.readLine().equals(":")) {
				}
				s.getOutputStream().write("EMSG3.0 Reply 1.0\nUpTime:soon\n:\n".getBytes("UTF-8"));
				// read returning -1 shows the client closed its end after the bad reply.
				assertEquals(-1, in.read());
			}
			poll.join();
			assertNotNull(status[0].mErrorMessage);
		}
	}
}
