package de.is2.upadapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The tests' bridge: a small HTTP server on localhost,
 * answering each path as the bridge would for the case at hand
 */
public class BridgeServer implements AutoCloseable
{
	private final HttpServer server;

	public BridgeServer(int port) throws IOException
	{
		// Port 0 lets the system pick a free port; url() reports the one actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.start();
	}
	public String url()
	{
		return "http://localhost:" + server.getAddress().getPort();
	}
	public void on(String path, HttpHandler handler)
	{
		// the client asks to close every connection: say so, or it keeps the connection
		server.createContext(path, e -> {
			e.getResponseHeaders().set("Connection", "close");
			handler.handle(e);
		});
	}
	public static void reply(HttpExchange e, int status, byte[] body) throws IOException
	{
		// A length of -1 means no body; 0 would mean a chunked body of unknown length.
		e.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		e.getResponseBody().write(body);
		e.close();
	}
	public static void json(HttpExchange e, String json) throws IOException
	{
		reply(e, 200, json.getBytes(StandardCharsets.UTF_8));
	}
	@Override
	public void close()
	{
		// Stops at once, without waiting for open exchanges to finish.
		server.stop(0);
	}
}
