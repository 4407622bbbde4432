/*
 * Feeds a growing log file through an Apache Commons IO Tailer to LogTailer, and checks that
 * isLoaded turns true only after a line containing the loaded marker is appended.
 */
package org.elneza.jbwatcher;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.io.input.Tailer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class LogTailerTest {

	@Test
	@Timeout(30)
	void loadedOnlyOnceTheMarkerLineIsLogged(@TempDir File dir) throws Exception {
		File log = new File(dir, "server.log");
		append(log, "Starting\nDeploying uas4.war\n");
		LogTailer listener = new LogTailer(null);
		// Tailer.create starts its own thread, which checks the file every 500 ms.
		Tailer tailer = Tailer.create(log, listener, 500);
		try {
			// 1.5 s gives about three polls to read the first lines, none of which holds the
			// marker.
			Thread.sleep(1500);
			assertFalse(listener.isLoaded());
			append(log, "12:00:00 INFO Initial data structure loaded in 3 s\n");
			// Waits with no limit of its own; @Timeout ends the test if the marker is never seen.
			while (!listener.isLoaded()) {
				Thread.sleep(100);
			}
		} finally {
			// Closing stops the tailer thread even when an assertion fails.
			tailer.close();
		}
	}

	private static void append(File f, String s) throws Exception {
		// CREATE makes the file on the first call; APPEND adds to it on later calls.
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
