package com.jalrorel.testing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

/** The game's server, played on 127.0.0.1: answers each request with what the test makes of its query, and keeps the queries.
 *  Each answer, headers and body, goes out in one write (as a short answer does), so that a reader that takes what is available gets all of it. */
public class GameServer {

	public final List<String> queries = new Vector<String>();
	private final ServerSocket server;

	public GameServer(final Function<String, String> answer) throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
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
			String target = request.readLine().split(" ")[1];
			for(String header = request.readLine(); header != null && !header.isEmpty(); header = request.readLine()) {
			}
			String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
			queries.add(query);
			String body = answer.apply(query);
			connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.getBytes("UTF-8").length
					+ "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
		} catch(IOException e) {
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
