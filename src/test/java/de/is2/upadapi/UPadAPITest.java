/*
 * Runs UPadAPI against a BridgeServer on localhost whose handlers record what the client sends.
 * Handlers run on the server's thread, so atomic holders carry their findings back, and they are
 * asserted after the server closes. The cases cover acquire then poll, status mapping, cancel, the
 * default bridge address and main's sig.png.
 */
package de.is2.upadapi;

import static de.is2.upadapi.BridgeServer.json;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import de.is2.upad.http.AquireSignatureInput;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

class UPadAPITest
{
	/**
	 * The bytes include a zero and values above 0x7F, so the base64 round trip only matches if
	 * every step is byte-exact.
	 */
	static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xFF, 7};
	static final String BITMAP = "data:image/png;base64," + Base64.getEncoder().encodeToString(SIGNATURE);
	static final String SIGNED = "{\"signatureBitmap\":\"" + BITMAP + "\"}";

	@Test
	void aquireSignaturePostsTextAndBackgroundThenPollsUntilSigned() throws Exception
	{
		byte[] background = {1, 2, 3, 4, (byte) 0xFE};
		AtomicReference<String> posted = new AtomicReference<>();
		AtomicInteger polls = new AtomicInteger();
		SignatureResult result;
		try (BridgeServer bridge = new BridgeServer(0))
		{
			bridge.on("/aquiresignature", e -> {
				posted.set(new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				json(e, "{\"id\":\"42\"}");
			});
			// The first poll answers wait and every later one the signature; getAndIncrement
			// returns 0 then 1, so a client that stops once signed leaves the counter at 2.
			bridge.on("/waitforsignature/42", e -> json(e, polls.getAndIncrement() == 0 ? "{\"wait\":true}" : SIGNED));
			result = new UPadAPI().aquireSignature("Bitte unterschreiben", background, bridge.url());
		}
		AquireSignatureInput input = new Gson().fromJson(posted.get(), AquireSignatureInput.class);
		assertEquals("Bitte unterschreiben", input.getReasonText());
		assertArrayEquals(background, Base64.getDecoder().decode(input.getBackgroundImageb64()));
		assertEquals(2, polls.get());
		assertEquals(StatusResult.ok, result.getStatus());
		assertEquals(BITMAP, result.getResponse().getSignatureBitmap());
	}

	@Test
	void bridgeOutcomesGiveTheirStatus() throws Exception
	{
		// Each row pairs a bridge answer with the StatusResult name expected for it; the error
		// text nodevice maps to nodeviceattached, another error text to error.
		String[][] cases = {
			{"{\"error\":\"nodevice\"}", "nodeviceattached"},
			{"{\"error\":\"pad unplugged\"}", "error"},
			{"{\"cancel\":true}", "canceled"},
			{"{\"timeout\":true}", "timeout"}};
		AtomicReference<String> answer = new AtomicReference<>();
		try (BridgeServer bridge = new BridgeServer(0))
		{
			bridge.on("/aquiresignature", e -> json(e, "{\"id\":\"1\"}"));
			// The handler reads answer when the request arrives, so setting it before each call
			// changes the reply without new contexts.
			bridge.on("/waitforsignature/1", e -> json(e, answer.get()));
			for (String[] c : cases)
			{
				answer.set(c[0]);
				SignatureResult result = new UPadAPI().aquireSignature("text", null, bridge.url());
				assertEquals(StatusResult.valueOf(c[1]), result.getStatus(), c[0]);
			}
		}
	}

	@Test
	void cancelAquisitionPostsToTheBridge() throws Exception
	{
		AtomicReference<String> method = new AtomicReference<>();
		try (BridgeServer bridge = new BridgeServer(0))
		{
			bridge.on("/cancelaquisition", e -> {
				method.set(e.getRequestMethod());
				json(e, "{}");
			});
			new UPadAPI().cancelAquisition(bridge.url());
		}
		assertEquals("POST", method.get());
	}

	@Test
	void makeUriKeepsAnUrlElseTakesTheClientsBridge() throws Exception
	{
		UPadAPI api = new UPadAPI();
		assertEquals(new URI("http://pad:8080"), api.makeUri("http://pad:8080"));
		String client = System.getenv("CLIENTNAME");
		// A single space counts as blank, so the default applies: the CLIENTNAME variable, or
		// localhost when that is blank, on port 56431.
		assertEquals(new URI("http://" + (StringUtils.isBlank(client) ? "localhost" : client) + ":56431"), api.makeUri(" "));
		assertThrows(URISyntaxException.class, () -> api.makeUri("http://pad host"));
	}

	@Test
	void mainWritesTheSignatureToSigPng() throws Exception
	{
		File sig = new File("sig.png");
		// The fixed port is the default bridge port the makeUri test expects; main, given no
		// arguments, must reach this server there.
		try (BridgeServer bridge = new BridgeServer(56431))
		{
			bridge.on("/aquiresignature", e -> json(e, "{\"id\":\"1\"}"));
			bridge.on("/waitforsignature/1", e -> json(e, SIGNED));
			UPadAPI.main(new String[0]);
			assertArrayEquals(SIGNATURE, Files.readAllBytes(sig.toPath()));
		}
		finally
		{
			// Runs even when the assertion fails, so no sig.png is left in the working directory.
			sig.delete();
		}
	}
}
