package com.zenvonor.util.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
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
			Exception bad = assertThrows(Exception.class, () -> pool.setMediaGenerators("localhost:x"));
			assertTrue(bad.getMessage().contains("hostname[:port[:sysmonport]]"));
			assertThrows(Exception.class, () -> pool.getConnection());

			pool.setMediaGenerators("localhost:" + one.getPort() + ", localhost:" + two.getPort() + ":" + two.getMonitorPort());
			MGManagedConnection first = pool.getConnection();
			MGManagedConnection second = pool.getConnection();
			assertEquals(one.getPort(), first.getPort());
			assertEquals(two.getPort(), second.getPort());
			assertEquals(one.getSessionId(), first.requestSessionId());
			assertEquals(two.getSessionId(), second.requestSessionId());
			first.close();
			second.close();

			LinkedList status = pool.getStatus();
			assertEquals(2, status.size());
			assertNull(((MGMediaGeneratorStatus) status.get(0)).mErrorMessage);
			assertTrue(((MGMediaGeneratorStatus) status.get(0)).mReqCount >= 1);

			int port = two.getPort();
			two.stop();
			assertNotNull(((MGMediaGeneratorStatus) pool.getStatus().get(1)).mErrorMessage);
			for (int i = 0; i < 3; i++) {
				MGManagedConnection c = pool.getConnection();
				assertEquals(one.getPort(), c.getPort());
				c.close();
			}

			// a server back on the dead host's port is taken again
			MediaGenerator revived = null;
			try (ServerSocket probe = new ServerSocket(port)) {
				// port is free again
			}
			revived = new MediaGenerator(port, 0, new File(mDir, "three"), Map.of());
			boolean seen = false;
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
}
