package com.jalrorel.testing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

/** The game's server, played on 127.0.0.1: answers each request with what the test makes of its query, and keeps the queries.
 *  Each answer's body goes out a short pause after its headers, as a server's may, so that a reader must wait for the whole answer. */
public class GameServer {

	/**
	 * A Vector, because each connection's thread adds to it.
	 */
	public final List<String> queries = new Vector<String>();
	private final ServerSocket server;

	public GameServer(final Function<String, String> answer) throws IOException {
		// Port 0 lets the system pick a free port (see url()); only loopback connections reach it.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				// Runs until stop() closes the socket, which makes accept throw and ends the loop.
				while(true) {
					Socket client = server.accept();
					new Thread(() -> serve(client, answer)).start();
				}
			} catch(IOException stopped) {
			}
		}).start();
	}

	private void serve(Socket client, Function<String, String> answer) {
		try(Socket connection = client) {
			BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// The target comes from a request line "METHOD target VERSION". Headers are read up to
			// the blank line and dropped, and any body is left unread.
			String target = request.readLine().split(" ")[1];
			for(String header = request.readLine(); header != null && !header.isEmpty(); header = request.readLine()) {
			}
			// null when the target has no "?"; answer is then given null.
			String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
			queries.add(query);
			byte[] body = answer.apply(query).getBytes("UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			// The headers are flushed alone, and the body follows 200 ms later.
			out.flush();
			Thread.sleep(200);
			out.write(body);
		} catch(IOException | InterruptedException e) {
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	public void stop() {
		try {
			server.close();
		} catch(IOException e) {
		}
	}
}
