/*
 * Records a short FPS session over five tick-and-frame pairs, stops it, and waits for its report
 * files to appear. A second start while one session is recording must return false. The session
 * must be inactive once another frame has run past stop. The JSON report must contain the world
 * render CPU timing.
 */
package com.quavolin.client.diagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavolin.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A recording samples the frames the level render hooks time and writes its report pair when stopped. */
class ShineFpsDiagnosticsTest {
	@TempDir
	static Path gameDir;

	@Test
	void recordingOverFramesWritesJsonAndTextReports() throws Exception {
		System.setProperty("fabric.gameDir", gameDir.toString());
		ExampleHost host = ExampleHost.boot(System.out);
		assertTrue(ShineFpsDiagnostics.start(10, false));
		assertFalse(ShineFpsDiagnostics.start(10, false), "one session at a time");
		assertTrue(ShineFpsDiagnostics.isRecording());
		for (int i = 0; i < 5; i++) {
			host.tick();
			host.frame();
		}
		ShineFpsDiagnostics.stop();
		host.frame();
		assertFalse(ShineFpsDiagnostics.isActive());

		Path dir = ShineFpsDiagnostics.reportDirectory();
		List<Path> reports = List.of();
		// Polls up to 100 times, 50 ms apart (about 5 s), and stops early once two files named
		// shine-fps-* are listed.
		for (int wait = 0; wait < 100 && reports.size() < 2; wait++) {
			Thread.sleep(50);
			if (Files.isDirectory(dir)) {
				try (Stream<Path> files = Files.list(dir)) {
					reports = files.filter(file -> file.getFileName().toString().startsWith("shine-fps-")).sorted().toList();
				}
			}
		}
		assertEquals(2, reports.size(), reports.toString());
		String json = Files.readString(reports.stream().filter(file -> file.toString().endsWith(".json")).findFirst().orElseThrow());
		// Only the first 400 characters of the JSON go into the failure message, so a long report
		// stays readable.
		assertTrue(json.contains("World render CPU"), json.length() > 400 ? json.substring(0, 400) : json);
		assertTrue(reports.stream().anyMatch(file -> file.toString().endsWith(".txt")));
	}
}
