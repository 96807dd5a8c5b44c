/*
 * Tests the MGSysMon system monitor client against one MediaGenerator started once for the whole
 * class. The server's work folder and an images mapping sit under a shared temporary folder. Each
 * test builds its own client through sysMon, which logs in through the login callback, and then
 * checks status, service control, credentials, licence calls, log files, properties, fonts,
 * plugins, cache, paths and host info. The monitor reports the files the tests write under the
 * work folder, so all tests share the server's state. The credentials test puts admin/admin back
 * at its end because every other test logs in with that pair.
 */
package com.zenvonor.util.api.sysmon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenvonor.util.api.MGException;

import stubs.mediagenerator.MediaGenerator;

/** The system monitor client against the stand-in's monitor port. */
class MGSysMonTest
{
	/**
	 * Static, so the one temporary folder lasts for the whole class and holds the server's work
	 * folder and mapped images folder.
	 */
	@TempDir static File sDir;
	static MediaGenerator sServer;
	static File sWork;

	@BeforeAll
	static void start() throws Exception
	{
		sWork = new File(sDir, "work");
		File images = new File(sDir, "images");
		images.mkdirs();
		// A one-byte here.png under the images mapping; later tests use images:/here.png as the
		// mapped path that exists.
		Files.write(new File(images, "here.png").toPath(), new byte[] { 1 });
		// Ports of 0 take free ports, and images:/ paths resolve under the images folder made
		// above.
		sServer = new MediaGenerator(0, 0, sWork, Map.of("images", images));
	}

	@AfterAll
	static void stop() throws Exception
	{
		sServer.stop();
	}

	static MGSysMon sysMon(String user, String password)
	{
		// The callback receives the client and logs it in with the given pair; any exception from
		// that login is rethrown wrapped in a RuntimeException.
		MGSysMon mon = new MGSysMon("localhost", sServer.getMonitorPort(), m -> {
			try {
				m.validateCredentials(new Credentials(user, password));
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		mon.setPrintStackOnException(false);
		return mon;
	}

	@Test
	void statusAndServiceControl() throws Exception
	{
		MGSysMon mon = sysMon("admin", "admin");
		MGSystemStatus status = mon.updateStats();
		assertTrue(status.isSystemMonitorAvailable());
		assertTrue(status.isMediaGeneratorAvailable());
		// The version text carries the session id of this server, which ties the reply to the
		// instance started in start; "2" is the web server status while it runs.
		assertTrue(status.getVersion().contains(String.valueOf(sServer.getSessionId())));
		assertEquals("2", mon.getWebServerStatus());

		// Each service command is checked by reading the status back: MgenStop gives MgenDead,
		// MgenStart gives MgenRunning again, and WwwStop turns the web status to "1" until
		// WwwRestart.
		mon.controlService(MGSysMon.MgenStop);
		assertEquals(MGSystemStatus.MgenDead, mon.updateStats().getStatus());
		mon.controlService(MGSysMon.MgenStart);
		assertEquals(MGSystemStatus.MgenRunning, mon.updateStats().getStatus());
		mon.controlService(MGSysMon.WwwStop);
		assertEquals("1", mon.getWebServerStatus());
		mon.controlService(MGSysMon.WwwRestart);
		assertEquals("2", mon.getWebServerStatus());

		// a monitor gone after login: the calls fail instead of seeming done
		MediaGenerator gone = new MediaGenerator(0, 0, new File(sDir, "gone"), Map.of());
		// No callback here; the login is done by hand while the server still runs, so the later
		// MGExceptions come from the lost connection.
		MGSysMon lost = new MGSysMon("localhost", gone.getMonitorPort(), null);
		lost.setPrintStackOnException(false);
		assertTrue(lost.validateCredentials(new Credentials("admin", "admin")));
		gone.stop();
		assertThrows(MGException.class, () -> lost.controlService(MGSysMon.MgenRestart));
		assertThrows(MGException.class, () -> lost.setProperties("cache.size=1\n", true));
	}

	@Test
	void credentialsAreCheckedAndChanged() throws Exception
	{
		MGSysMon mon = sysMon("admin", "admin");
		// A wrong password gives false rather than an exception.
		assertFalse(mon.validateCredentials(new Credentials("admin", "wrong"), false));
		assertTrue(mon.validateCredentials(new Credentials("admin", "admin")));
		// The change holds on the server: after it admin/admin is refused and keeper/s3cret is
		// accepted.
		mon.setCredentials("keeper", "s3cret");
		assertFalse(mon.validateCredentials(new Credentials("admin", "admin"), false));
		assertTrue(mon.validateCredentials(new Credentials("keeper", "s3cret")));
		MGSysMon refused = sysMon("admin", "admin");
		// A new client whose callback still uses admin/admin gets null from ensureCredentials once
		// the server has other credentials.
		assertNull(refused.ensureCredentials());
		// Restores admin/admin; the server is shared by the class, so every other test that logs
		// in as admin depends on this.
		mon.setCredentials("admin", "admin");
		assertTrue(mon.validateCredentials(new Credentials("admin", "admin"), false));
	}

	@Test
	void licenceCallsAreRefused() throws Exception
	{
		MGSysMon mon = sysMon("admin", "admin");
		// Licensing is refused here: the check and info calls return failure texts, while the
		// install, component and EULA calls throw MGException.
		assertEquals("License check failed.", mon.checkLicense());
		assertThrows(MGException.class, () -> mon.installLicense(new byte[] { 1, 2 }));
		assertThrows(MGException.class, mon::installLicensedComponents);
		assertThrows(MGException.class, mon::removeAllComponents);
		assertThrows(MGException.class, () -> mon.getEULAText(new byte[] { 1 }));
		assertEquals("Failed to get license information.", mon.getLicenseInfo());
	}

	@Test
	void logFilesAreListedReadTailedAndCleared() throws Exception
	{
		// Written straight into the server's user log folder, where getLogFiles(false) finds it.
		Files.writeString(new File(sWork, "logs/user/job.log").toPath(), "first line\nsecond line\n");
		MGSysMon mon = sysMon("admin", "admin");
		Vector<MGLogFile> logs = mon.getLogFiles(false);
		MGLogFile log = MGLogFile.findLogByName(logs, "job.log");
		// 23 bytes: "first line" is 10 plus a newline, and "second line" is 11 plus a newline.
		assertEquals(23, log.getLogSize());
		assertEquals("first line\nsecond line\n", mon.getLogFile(false, "job.log"));
		assertFalse(mon.getReturnedPartialLogRead());
		// With a limit of 5 only the last 5 bytes come back, "line\n" from the end of "second
		// line\n", and the partial-read flag turns true; the full read before it left the flag
		// false.
		assertEquals("line\n", mon.getLogFile(false, "job.log", 5));
		assertTrue(mon.getReturnedPartialLogRead());
		// getLogFiles(true) includes MediaGenerator.log, the log the server writes itself.
		assertTrue(MGLogFile.containsLogName(mon.getLogFiles(true), "MediaGenerator.log"));
		assertTrue(mon.clearLogFile(false, "job.log"));
		// Clearing empties the file but keeps it listed, now with size 0.
		assertEquals(0, MGLogFile.findLogByName(mon.getLogFiles(false), "job.log").getLogSize());
	}

	@Test
	void propertiesAreListedAndSet() throws Exception
	{
		MGSysMon mon = sysMon("admin", "admin");
		// Sets three keys; the two-argument call below, which also names unknown=1, throws
		// MGException.
		mon.setProperties("cache.size=20\ncache.keep=true\nname=main\n", true, true);
		assertThrows(MGException.class, () -> mon.setProperties("cache.size=40\nunknown=1\n", true));
		// The prefix "cache." keeps 2 of the 3 keys, cache.keep before cache.size; "true" comes
		// back typed boolean and "20" typed int, so the refused call did not change cache.size to
		// 40.
		List<MGPropertyElement> props = Collections.list(mon.getProperties(true, true, "cache."));
		assertEquals(2, props.size());
		MGPropertyElement keep = props.get(0);
		assertEquals("cache.keep", keep.getKey());
		assertEquals(MGPropertyElement.BooleanType, keep.getType());
		assertEquals("20", props.get(1).getValue());
		assertEquals(MGPropertyElement.IntType, props.get(1).getType());
		// getProperties(false) gives an empty enumeration here.
		Enumeration<MGPropertyElement> local = mon.getProperties(false);
		assertFalse(local.hasMoreElements());
	}

	@Test
	void fontsPluginsAndCache() throws Exception
	{
		// Needs DejaVu Sans installed at this path on the test machine; it is copied into the
		// server's fonts folder.
		File font = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		Files.copy(font.toPath(), new File(sWork, "fonts/DejaVuSans.ttf").toPath());
		new File(sWork, "plugins/filters").mkdirs();
		Files.write(new File(sWork, "plugins/filters/blur.so").toPath(), new byte[1]);
		Files.write(new File(sWork, "plugins/filters/sharpen.so").toPath(), new byte[1]);
		File old = new File(sWork, "cache/old.bin"), fresh = new File(sWork, "cache/fresh.bin");
		Files.write(old.toPath(), new byte[1]);
		Files.write(fresh.toPath(), new byte[1]);
		// old.bin is set an hour back while fresh.bin was just written, so the cache calls with 60
		// select only old.bin.
		old.setLastModified(System.currentTimeMillis() - 3600000);
		// A dependency file that names one mapped path that exists and one that does not.
		Files.writeString(new File(sWork, "cache/a.dep").toPath(), "images:/here.png\nimages:/gone.png\n");

		MGSysMon mon = sysMon("admin", "admin");
		Vector<MGFontInfo> fonts = mon.getFonts();
		assertEquals(1, fonts.size());
		assertEquals("DejaVu Sans", fonts.get(0).getFullName());
		Vector<MGPluginInfo> plugins = mon.getPlugins();
		assertEquals(2, plugins.size());
		// Index 1 is sharpen.so, after blur.so, and it reports its folder name, filters.
		assertEquals("filters", plugins.get(1).getPluginDir());
		assertEquals("sharpen.so", plugins.get(1).getPluginName());

		// The preview only lists: ClearCache then still finds and deletes that one file, and the
		// exists checks show that fresh.bin is kept.
		assertEquals(List.of("old.bin"), mon.PreviewClearCache(60));
		assertEquals(1, mon.ClearCache(60));
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertEquals(1, mon.CheckDependencies());
		StringBuffer missing = new StringBuffer();
		// here.png exists and nope.png does not, and only the missing path is written into the
		// buffer.
		assertEquals(1, mon.CheckDependentFiles(new String[] { "images:/here.png", "images:/nope.png" }, missing));
		assertEquals("images:/nope.png", missing.toString());

		// After getFonts the shared font list also holds the copied font, with its file name, full
		// name and a modification time.
		assertTrue(MGFontInfo.getSharedFonts().stream().anyMatch(f -> ((MGFontInfo) f).getFileName().equals("DejaVuSans.ttf")
				&& ((MGFontInfo) f).getFullName().equals("DejaVu Sans") && ((MGFontInfo) f).getLastModified() > 0));
	}

	@Test
	void hostPathsProcessesAndReadMe() throws Exception
	{
		MGSysMon mon = sysMon("admin", "admin");
		// An existing mapped file gives "ok", and a missing one gives a "does not exist" text
		// naming the path.
		assertEquals("ok", mon.checkPath("images:/here.png", "rw"));
		assertEquals("images:/none.png does not exist", mon.checkPath("images:/none.png", "r"));
		// Process 1 was not started by the server, so the kill is refused with a text rather than
		// an exception.
		assertTrue(mon.killProcess(1).contains("not started by the MediaGenerator"));
		// The server runs on this machine, so its host info carries the local os.name.
		assertTrue(mon.getHostInfo().contains(System.getProperty("os.name")));
		// The readme text mentions the images mapping.
		assertTrue(mon.getReadMeText().contains("images"));
	}
}
