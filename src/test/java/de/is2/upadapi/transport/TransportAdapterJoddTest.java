/*
 * Checks TransportAdapterJodd against one BridgeServer on a free port, started before all tests
 * and stopped after them. Each path answers one case: a 500 error, a redirect setting a cookie, a
 * body echo and a query echo.
 */
package de.is2.upadapi.transport;

import static de.is2.upadapi.BridgeServer.json;
import static de.is2.upadapi.BridgeServer.reply;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.is2.upadapi.BridgeServer;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TransportAdapterJoddTest
{
	static BridgeServer server;
	static TransportAdapterJodd transport;

	@BeforeAll
	static void start() throws Exception
	{
		server = new BridgeServer(0);
		server.on("/fail", e -> reply(e, 500, "broken".getBytes(StandardCharsets.UTF_8)));
		server.on("/moved", e -> {
			// The target is absolute and uses the actual port, known only after binding to port 0.
			e.getResponseHeaders().set("Location", server.url() + "/landed");
			e.getResponseHeaders().set("Set-Cookie", "session=abc; Path=/");
			// An empty body makes reply send length -1, so the 302 carries no body.
			reply(e, 302, new byte[0]);
		});
		// Echoes the Cookie header as a JSON string, so the test reads it as a String and looks
		// for the value set at /moved.
		server.on("/landed", e -> json(e, "\"" + e.getRequestHeaders().getFirst("Cookie") + "\""));
		server.on("/echo", e -> reply(e, 200, e.getRequestBody().readAllBytes()));
		server.on("/query", e -> reply(e, 200, e.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8)));
		transport = new TransportAdapterJodd(new URI(server.url()));
	}

	@AfterAll
	static void stop()
	{
		server.close();
	}

	@Test
	void answerOtherThan200Throws()
	{
		TransportException e = assertThrows(TransportException.class, () -> transport.doJSONRequest(null, null, "fail", "/fail", String.class));
		assertInstanceOf(InSignAdapterException.class, e.getCause());
		// The status is expected in the cause's message, not the outer exception's.
		assertTrue(e.getCause().getMessage().contains("HTTP 500"), e.getCause().getMessage());
	}

	@Test
	void redirectIsFollowedAndItsCookieSentBack() throws Exception
	{
		String cookie = transport.doJSONRequest(null, null, "moved", "/moved", String.class).getResponse();
		assertTrue(cookie.contains("session=abc"), cookie);
	}

	@Test
	void binaryStreamBodyComesBackAsBytes() throws Exception
	{
		byte[] bytes = {0, 1, (byte) 0x80, (byte) 0xFF, 10};
		assertArrayEquals(bytes, transport.doBinaryRequest(new ByteArrayInputStream(bytes), null, "echo", "/echo", byte[].class).getResponse());
	}

	@Test
	void formDataIsSentAsQuery() throws Exception
	{
		TransportFormData form = new TransportFormData();
		form.put("id", "7");
		// With form data and no body, the fields are expected in the raw query string, here
		// exactly id=7.
		assertEquals("id=7", transport.doJSONRequest(null, form, "query", "/query", null).getResponse());
	}
}
