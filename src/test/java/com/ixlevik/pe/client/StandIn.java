/*
 * Starts the engine process once per test JVM and hands out its http and https ports and base
 * URLs. The first call to any accessor runs start. start launches a child JVM on the same class
 * path with both ports set to 0 and reads its standard output until the line announcing the chosen
 * ports. The remaining output is then drained in the background, and a nonzero httpPort marks the
 * process as running.
 */
package com.ixlevik.pe.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: the payment engine stand-in (stubs/), started once per test JVM as a child
 * process, since SecurityConfig is one per JVM and this JVM is the client. Stopped at JVM exit;
 * its log goes to target/engine-standin.log.
 */
public final class StandIn {
	private static int httpPort;
	private static int httpsPort;

	private StandIn() {
	}

	/**
	 * Synchronized, so concurrent first calls launch a single process; httpPort doubles as the
	 * started flag and is written after httpsPort.
	 */
	private static synchronized void start() {
		if (httpPort != 0) {
			return;
		}
		try {
			Process process = new ProcessBuilder(
					new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-cp", System.getProperty("java.class.path"),
					"-Dcom.ixlevik.config.dir=stubs/config",
					"com.ixlevik.pe.standin.EngineStandIn",
					"http=0", "https=0", "data=stubs/engine-data.properties")
					.redirectError(new File("target/engine-standin.log"))
					.start();
			// Kills the child process when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
			Pattern ports = Pattern.compile("PE stand-in listening http=(\\d+) https=(\\d+)");
			for (String line = out.readLine(); line != null; line = out.readLine()) {
				Matcher matcher = ports.matcher(line);
				if (matcher.matches()) {
					httpsPort = Integer.parseInt(matcher.group(2));
					httpPort = Integer.parseInt(matcher.group(1));
					// Drains the rest of the output on a daemon thread, so the child never blocks
					// on a full pipe and the thread does not keep the JVM alive.
					Thread drain = new Thread(() -> {
						try {
							process.getInputStream().transferTo(OutputStream.nullOutputStream());
						} catch (IOException e) {
							// the stand-in stopped
						}
					});
					drain.setDaemon(true);
					drain.start();
					return;
				}
			}
			// The output ended without the ports line, meaning the child exited; its errors are in
			// the log file.
			throw new IllegalStateException("PE stand-in did not start, see target/engine-standin.log");
		} catch (IOException e) {
			throw new IllegalStateException("PE stand-in did not start", e);
		}
	}

	public static int httpPort() {
		start();
		return httpPort;
	}

	public static int httpsPort() {
		start();
		return httpsPort;
	}

	public static String httpUrl() {
		return "http://localhost:" + httpPort() + "/pe";
	}

	public static String httpsUrl() {
		return "https://localhost:" + httpsPort() + "/pe";
	}
}
