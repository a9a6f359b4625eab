/*
 * Stand-in for the upad bridge and its signature pad, a device host that is not rebuilt here.
 * The real bridge is an HTTP service on the signing workstation (port 56431) that shows the
 * reason text on the pad and hands back what the signer wrote. This one listens on
 * localhost:56431 and answers the client's calls in JSON. The signer's pen strokes are a PNG
 * file: the signer "signs" by putting it in place, before or during the wait. Started without
 * one, it is a bridge with no pad attached.
 *
 *   java stubs/UPadBridge.java [signature.png [timeout-seconds]]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UPadBridge
{
	static final Pattern REASON = Pattern.compile("\"reasonText\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
	static final Pattern ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");
	static final Map<String, Long> opened = new ConcurrentHashMap<>();
	static final Set<String> canceled = ConcurrentHashMap.newKeySet();
	static final AtomicInteger ids = new AtomicInteger();
	static Path signature;
	static long timeoutMillis = 60000;

	public static void main(String[] args) throws IOException
	{
		if (args.length > 0) signature = Path.of(args[0]);
		if (args.length > 1) timeoutMillis = Long.parseLong(args[1]) * 1000;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 56431), 0);
		server.createContext("/aquiresignature", e -> answer(e, aquire(read(e))));
		server.createContext("/waitforsignature/", e -> {
			read(e);
			answer(e, waitFor(e.getRequestURI().getPath().substring("/waitforsignature/".length())));
		});
		server.createContext("/cancelaquisition", e -> {
			read(e);
			canceled.addAll(opened.keySet());
			System.out.println("acquisitions canceled");
			answer(e, "{}");
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("upad bridge stand-in on http://localhost:56431, "
				+ (signature == null ? "no pad attached" : "pen strokes from " + signature));
	}

	static String aquire(String body)
	{
		Matcher m = REASON.matcher(body);
		String reason = m.find() ? ESCAPE.matcher(m.group(1)).replaceAll(x -> Matcher.quoteReplacement(unescape(x.group(1)))) : "";
		String id = String.valueOf(ids.incrementAndGet());
		opened.put(id, System.currentTimeMillis());
		System.out.println("acquisition " + id + ", the pad shows: " + reason + " ("
				+ (body.contains("\"backgroundImageb64\"") ? "with" : "no") + " background image)");
		return "{\"id\":\"" + id + "\"}";
	}

	static String unescape(String s)
	{
		if (s.length() > 1) return String.valueOf((char) Integer.parseInt(s.substring(1), 16));
		switch (s) {
			case "n": return "\n";
			case "t": return "\t";
			case "r": return "\r";
			default: return s;
		}
	}

	static String waitFor(String id) throws IOException
	{
		Long start = opened.get(id);
		if (signature == null) return "{\"error\":\"nodevice\"}";
		if (start == null) return "{\"error\":\"unknown acquisition\"}";
		if (canceled.contains(id)) return "{\"cancel\":true}";
		if (Files.exists(signature))
			return "{\"signatureBitmap\":\"data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(signature)) + "\"}";
		if (System.currentTimeMillis() - start > timeoutMillis) return "{\"timeout\":true}";
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		return "{\"wait\":true}";
	}

	static String read(HttpExchange e) throws IOException
	{
		return new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	static void answer(HttpExchange e, String json) throws IOException
	{
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		e.getResponseHeaders().set("Content-Type", "application/json");
		// the client asks to close every connection: say so, or it keeps the connection
		e.getResponseHeaders().set("Connection", "close");
		e.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = e.getResponseBody()) {
			out.write(bytes);
		}
	}
}
