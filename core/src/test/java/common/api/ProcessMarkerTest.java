/*
 * Checks the process-marker helpers. AutobuildHelper.writePidFile writes the JVM's process id to
 * tmp/service.pid and removes a leftover tmp/start_success.log. commitStarted writes that marker
 * and is expected to return false when called a second time. SUtils.writePidFile writes the id to
 * the given path and reports false when the parent folder is absent.
 */
package common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.utils.SUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Writes under tmp/ in the folder the tests run in.
 */
public class ProcessMarkerTest {

	/**
	 * The runtime name is expected in "pid@host" form, so the part before the @ is the id the PID
	 * files must hold.
	 */
	static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];

	@Test
	public void pidFileAndStartMarker() throws Exception {
		File marker = new File("tmp/start_success.log");
		marker.getParentFile().mkdirs();
		// Leaves a marker from an earlier run so the test can see writePidFile delete it.
		Files.writeString(marker.toPath(), "earlier run");
		assertTrue(AutobuildHelper.writePidFile());
		assertFalse(marker.exists());
		assertEquals(PID, Files.readString(new File("tmp/service.pid").toPath()));
		assertTrue(AutobuildHelper.commitStarted());
		assertEquals("STARTED!", Files.readString(marker.toPath()));
		// Once the marker exists, a second commit is expected to return false rather than rewrite
		// it.
		assertFalse(AutobuildHelper.commitStarted());
	}

	@Test
	public void utilsPidFileAtTheGivenPath() throws Exception {
		new File("tmp").mkdirs();
		assertTrue(SUtils.writePidFile("tmp/utils.pid"));
		assertEquals(PID, Files.readString(new File("tmp/utils.pid").toPath()));
		// tmp/missing is never created, so the write is expected to return false instead of
		// throwing.
		assertFalse(SUtils.writePidFile("tmp/missing/utils.pid"));
	}
}
