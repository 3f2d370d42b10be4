/*
 * Runs the benchmark's main class from target/classes as a child JVM and checks it from outside:
 * its merged output, its exit code and the bytes clients read over a socket. Network tests pick a
 * port with freePort, pass it to start, and poll with connect until the child listens. The io and
 * nio tests share servesWholeFile and differ only in the mode argument.
 */
package com.pelteza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts the built program in a process of its own, on a free localhost port.
public class SocketBenchmarkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process start(String... args) throws Exception {
		// Uses the running JVM's own java binary, and merges stderr into stdout so output() sees
		// both.
		return new ProcessBuilder(Stream.concat(Stream.of(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes", "com.pelteza.SocketBenchmark"), Stream.of(args)).toArray(String[]::new))
				.redirectErrorStream(true).start();
	}

	private int freePort() throws Exception {
		// Port 0 lets the OS pick a free port, which is released before the child binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	// Retries until the server listens; the test's timeout bounds it.
	private Socket connect(int port) throws Exception {
		while (true) {
			try {
				return new Socket("localhost", port);
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
	}

	private String output(Process server) throws Exception {
		// Blocks until the child closes its output, so it returns only after the process ends.
		return new String(server.getInputStream().readAllBytes());
	}

	// Two clients in turn, the second reading only once the send buffer is full, each must
	// receive the whole file with every line ended by one LF, and a report for each.
	private void servesWholeFile(String mode) throws Exception {
		// Lines alternate CRLF and LF endings; 60000 lines give 288890 digit bytes, 12000000
		// spaces and 90000 ending bytes, 12378890 bytes in all.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 60000; i++) {
			text.append(i).append(" ".repeat(200)).append(i % 2 == 0 ? "\r\n" : "\n");
		}
		File file = tmp.newFile();
		Files.write(file.toPath(), text.toString().getBytes());
		byte[] expected = text.toString().replace("\r\n", "\n").getBytes();
		int port = freePort();
		Process server = start(file.toString(), "" + port, mode);
		try {
			for (int pause : new int[] { 0, 2000 }) {
				try (Socket client = connect(port)) {
					Thread.sleep(pause);
					assertArrayEquals(expected, client.getInputStream().readAllBytes());
				}
			}
			// Integer division: 12378890 / 1048576 gives 11.
			String report = "Network IO transfer " + file.length() / 1048576 + " mb in ";
			// limit(2) stops reading after the second report, so the stream does not wait for the
			// still-running server to exit.
			assertEquals(2, server.inputReader().lines().filter(line -> line.startsWith(report)).limit(2).count());
		} finally {
			server.destroy();
		}
	}

	@Test(timeout = 60000)
	public void ioServesWholeFileToClientsInTurn() throws Exception {
		servesWholeFile("io");
	}

	@Test(timeout = 60000)
	public void nioServesWholeFileToClientsInTurn() throws Exception {
		servesWholeFile("nio");
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		Process server = start("file.txt");
		assertTrue(output(server).startsWith("Usage:\njava -jar benchmark.jar <input-text-file> <port> <io/nio>"));
		// A usage error still exits with code 0.
		assertEquals(0, server.waitFor());
	}

	@Test(timeout = 30000)
	public void exceptionsPrintWhoopsAndEndServer() throws Exception {
		// "port" is not a number.
		assertTrue(output(start("in.txt", "port", "io")).contains("Whoops!! => java.lang.NumberFormatException"));
		int port = freePort();
		Process server = start(tmp.getRoot() + "/missing.txt", "" + port, "io");
		connect(port).close();
		// Because output() waits for end of stream, this also checks that the error stops the
		// server.
		assertTrue(output(server).contains("Whoops!! => java.io.FileNotFoundException"));
	}
}
