/*
 * Sends POST requests through jodd http and maps the replies to Java objects with Gson.
 * doJSONRequest and doBinaryRequest only pick a content type for doRequest, which resolves the
 * path against the base URI, writes the body, replays stored cookies, follows 302 and 307
 * redirects and parses a 200 reply. One HttpRequest, created lazily by the client from
 * createClient, is reused for every call on an adapter, and the cookie map is shared across those
 * calls, so one adapter acts as one session. Failures inside a request, a non-200 status included,
 * leave doRequest as a TransportException.
 */
package de.is2.upadapi.transport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.http.Cookie;
import jodd.http.HttpRequest;
import jodd.http.HttpResponse;
import jodd.http.net.SocketHttpConnection;
import jodd.io.StreamUtil;
import jodd.util.ArraysUtil;
import jodd.util.StringUtil;

/**
 * Base class for Rest-Transport Connections based on jodd http
 *
 */
@SuppressWarnings("deprecation")
public class TransportAdapterJodd
{

	static final Logger logger = Logger.getLogger(TransportAdapterJodd.class.getSimpleName());
	/**
	 * Dates arrive as JSON numbers holding epoch milliseconds, and each is turned into a Date for
	 * Gson.
	 */
	JsonDeserializer<Date> deser = (json, typeOfT, context) -> json == null ? null : new Date(json.getAsLong());
	final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, deser).create();
	private final ITransportClient<HttpRequest> transportClient;
	/**
	 * Keyed by cookie name, so a later Set-Cookie with the same name replaces the stored one;
	 * entries live as long as the adapter.
	 */
	private Map<String, Cookie> myCookies = new HashMap<String, Cookie>();
	private final URI baseURI;
	/**
	 *
	 * @param baseURI Serverbase uri
	 */
	public TransportAdapterJodd(URI baseURI)
	{
		this.baseURI = baseURI;
		this.transportClient = createClient();
	}
	public <T> ITransportResponse<T,HttpRequest> doJSONRequest(Object input, TransportFormData form, String msg, String functionpath, Class<T> responseType) throws TransportException
	{
		return doRequest(input, form, "application/json", msg, functionpath, responseType);
	}
	public <T> ITransportResponse<T,HttpRequest> doBinaryRequest(Object input, TransportFormData form, String msg, String functionpath, Class<T> responseType) throws TransportException
	{
		return doRequest(input, form, "application/octet-stream", msg, functionpath, responseType);
	}
	@SuppressWarnings("unchecked")
	public <T> ITransportResponse<T,HttpRequest> doRequest(Object input, TransportFormData form, String contentType, String msg, String functionpath, Class<T> responseType) throws TransportException
	{
		URI serviceURI = resolveURI(baseURI, functionpath);
		String message = msg + " (" + serviceURI + ")";
		try
		{
			HttpRequest request = this.transportClient.getClient();
			// The reused request is pointed at the resolved URI on every call, and POST is used
			// whatever the body.
			request.protocol(serviceURI.getScheme()).host(serviceURI.getHost()).port(serviceURI.getPort()).path(serviceURI.getPath()).method("POST");
			if(contentType!=null) request.contentType(contentType);
			logger.info(message);
			// Form entries become query parameters, not a form body.
			if (form != null) request.query(form);
			if (input != null) {
				// Streams are sent as raw bytes; every other object, a String included, is sent as
				// Gson JSON text, even when the content type is octet-stream.
				if (input instanceof InputStream) {
					InputStream inputstream = (InputStream) input;
					request.body(StreamUtil.readBytes(inputstream), contentType);
				} else {
					request.bodyText(gson.toJson(input), contentType, "UTF-8");
				}
			}
			setCookies(request);
			HttpResponse response = send(request);
			storeCookies(response);
			// Redirects are followed by resending the same request to the Location target, with
			// cookies refreshed on each hop; a blank Location resends to the same address, and the
			// loop runs as long as the server keeps answering 302 or 307.
			while (response.statusCode() == 307 || response.statusCode() == 302) {
				String location = response.header("Location");
				if (StringUtil.isNotBlank(location)) request.set(location);
				setCookies(request);
				response = send(request);
				storeCookies(response);
			}
			// Only 200 counts as success; any other status, such as 201 or 204, becomes an
			// InSignAdapterException.
			if (response.statusCode() == 200) {
				logger.info(message + " returned OK HTTP 200");
				String strEntity = response.bodyText();
				T parsedResponse;
				// byte[] asks for the raw body, any other class is parsed from JSON, and null
				// returns the body text itself cast to T.
				if (responseType != null && byte[].class.isAssignableFrom(responseType)) {
					parsedResponse = (T) response.bodyBytes();
				} else if (responseType != null) {
					parsedResponse = gson.fromJson(strEntity, responseType);
				} else {
					parsedResponse = (T) strEntity;
				}
				// The reply exposes the parsed value together with the same client the adapter
				// reuses.
				return new ITransportResponse<T,HttpRequest>(){
					private static final long serialVersionUID = 1L;
					@Override
					public ITransportClient<HttpRequest> getClient() { return transportClient; }
					@Override
					public T getResponse() { return parsedResponse; }
				};
			} else {
				InSignAdapterException exp = new InSignAdapterException(message + " failed with HTTP " + response.statusCode() + " - " + response.bodyText());
				logger.log(Level.SEVERE, exp.getMessage(), exp);
				throw exp;
			}
		} catch (Exception e) {
			// Catching Exception here also catches the InSignAdapterException thrown above, so
			// that failure reaches callers as a TransportException with the original as cause.
			TransportException exp = new TransportException(message + " failed", e);
			logger.log(Level.SEVERE, exp.getMessage(), exp);
			throw exp;
		}
	}
	private void setCookies(HttpRequest request) {
		// The request object is reused, so the previous call's cookie header is dropped before the
		// current set is written.
		request.headerRemove("cookie");
		List<String> cstr = new ArrayList<String>();
		for (Map.Entry<String, Cookie> elem : myCookies.entrySet()) {
			cstr.add(elem.getValue().toString());
		}
		// With no stored cookies, no cookie header is sent.
		if (cstr.size() > 0) request.header("cookie", ArraysUtil.toString(cstr.toArray(new String[0])));
	}
	private void storeCookies(HttpResponse response) {
		// Each Set-Cookie line is parsed and stored by name; nothing in this class removes entries
		// from the map.
		List<String> newCookies = response.headers("set-cookie");
		if (newCookies != null) {
			for (String cstr : newCookies) {
				Cookie cookie = new Cookie(cstr);
				myCookies.put(cookie.getName(), cookie);
			}
		}
	}
	protected HttpResponse send(HttpRequest request) throws SocketException {
		logger.info("Request Cookies: " + countOf(request.headers("cookie")));
		// open() makes the connection before sending so its socket can be reached; the cast relies
		// on jodd's socket-based connection.
		request = request.open();
		SocketHttpConnection httpConnection = (SocketHttpConnection) request.connection();
		Socket socket = httpConnection.getSocket();
		// A reply that stalls longer than this 8000 ms read timeout makes the send fail, which
		// doRequest wraps as TransportException.
		socket.setSoTimeout(8000);
		HttpResponse response = request.send();
		// Text bodies are decoded as UTF-8 whatever charset the server declares.
		response.charset("UTF-8");
		logger.info("Status: " + response.statusCode());
		logger.info("Response Cookies: " + countOf(response.headers("set-cookie")));
		return response;
	}
	// cookie values are session credentials, so only their number is logged
	private static int countOf(List<String> values) {
		return values == null ? 0 : values.size();
	}
	protected ITransportClient<HttpRequest> createClient() {
		return new ITransportClient<HttpRequest>() {
			private static final long serialVersionUID = 1L;
			private HttpRequest m_oBrowser;
			@Override
			public HttpRequest getClient() {
				// Created on first use and then handed out again on every call, so all requests of
				// one adapter share this object.
				if (m_oBrowser == null) m_oBrowser = new HttpRequest();
				return m_oBrowser;
			}
		};
	}
	public static URI resolveURI(URI uri, String path) {
		try {
			// Joins the base path and the function path and collapses double slashes; for example,
			// an empty base path and /aquiresignature give //aquiresignature, which becomes
			// /aquiresignature.
			String resolvedpath = (uri.getPath() + "/" + path).replaceAll("//", "/");
			return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), resolvedpath, uri.getQuery(), uri.getFragment());
		} catch (URISyntaxException e) {
			// On a syntax error the base URI is returned unchanged, so the request goes to the
			// base path.
			return uri;
		}
	}
}
