package com.jalrorel.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;
import java.util.function.Function;

/** The game's server, played on 127.0.0.1: answers each request with what the test makes of its query, and keeps the queries. */
public class GameServer {

	public final List<String> queries = new Vector<String>();
	private final HttpServer server;

	public GameServer(final Function<String, String> answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			queries.add(query);
			byte[] body = answer.apply(query).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
