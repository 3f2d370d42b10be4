/*
 * Serves a text file to each client that connects on the given port, using either blocking java.io
 * streams or a blocking NIO channel depending on the third argument, and times each transfer. The
 * file is reread per connection, sent line by line with "\n" endings, and elapsed milliseconds are
 * printed after the socket closes.
 */
package com.pelteza;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Paths;

public class SocketBenchmark {

	public static void main(String[] args) {
		// Exactly three arguments are required: file path, port and mode; otherwise usage is
		// printed and the program exits with status 0.
		if (args.length != 3) {
			System.out
					.println("Usage:\njava -jar benchmark.jar <input-text-file> <port> <io/nio>");
			System.exit(0);
		}
		try {
			// Mode matches case-insensitively; any other value falls through and main returns
			// without serving.
			if (args[2].equalsIgnoreCase("io")) {
				System.out.println("Server IO initiating...");
				ServerSocket server = new ServerSocket(Integer.parseInt(args[1]));

				boolean running = true;
				// The loop only ends through an exception, so clients are served one at a time.
				while (running) {
					Socket sock = server.accept();
					System.out.println("Server connected to client successfully");
					PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
					System.out.println("Server initiating transfer - Timer starting");
					long start = System.currentTimeMillis();
					BufferedReader br = new BufferedReader(new FileReader(args[0]));
					String line = "";
					while ((line = br.readLine()) != null) {
						out.write(line+"\n");
						// Flushing after each line pushes every line to the socket separately
						// instead of batching in the writer.
						out.flush();
					}
					br.close();
					out.flush();
					sock.close();
					long end = System.currentTimeMillis();
					// Integer division by 1048576 reports a 1.5 MB file as 1 and anything under 1
					// MB as 0.
					System.out.println("Network IO transfer " + Paths.get(args[0]).toFile().length()/1048576 + " mb in " + (end-start) + " ms");
				}
				server.close();
			} else if (args[2].equalsIgnoreCase("nio")) {
				System.out.println("Server NIO initiating...");

				ServerSocketChannel serverChan = ServerSocketChannel.open();
				serverChan.bind(new InetSocketAddress(Integer.parseInt(args[1])));

				boolean running = true;
				while (running) {
					SocketChannel chan = serverChan.accept();

					System.out.println("Server channel connected");
					System.out.println("Server initiating transfer - Timer starting");
					long start=System.currentTimeMillis();
					BufferedReader br = new BufferedReader(new FileReader(args[0]));

					String line = "";
					while ((line = br.readLine()) != null) {
						// Each line gets a fresh buffer encoded with the platform default charset.
						chan.write(ByteBuffer.wrap((line+"\n").getBytes()));
					}
					br.close();
					chan.close();
					long end=System.currentTimeMillis();
					System.out.println("Network IO transfer " + Paths.get(args[0]).toFile().length()/1048576 + " mb in " + (end-start) + " ms");
				}
				serverChan.close();
			}
		} catch (Exception e) {
			System.out.println("Whoops!! => " + e);
		}
	}
}
