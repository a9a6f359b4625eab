/*
 * Client for a signature bridge reached over HTTP. It builds the bridge address, posts a start
 * request carrying reason text and a Base64 background image, then polls the bridge by the
 * returned id until a reply reports an outcome, which is mapped to StatusResult. Each public call
 * creates a fresh TransportAdapterJodd, so no cookies or connection carry over between
 * cancelAquisition and aquireSignature. The main method and demo run one capture and write the
 * returned bitmap to a PNG file.
 */
package de.is2.upadapi;

import de.is2.upad.http.AquireSignatureInput;
import de.is2.upadapi.transport.ITransportResponse;
import de.is2.upadapi.transport.TransportAdapterJodd;
import de.is2.upadapi.transport.TransportException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jodd.http.HttpRequest;
import jodd.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class UPadAPI 
{
	static final Logger logger = Logger.getLogger(UPadAPI.class.getSimpleName());

	@SuppressWarnings("rawtypes")
	public void cancelAquisition(String url) throws TransportException, URISyntaxException
	{
		URI baseURI = makeUri(url);
		logger.info("searching for upad bride @ "+baseURI);
		TransportAdapterJodd t = new TransportAdapterJodd(baseURI);
		// The parsed Map reply is discarded; only a non-200 status matters, and it surfaces as
		// TransportException.
		t.doJSONRequest(null, null, "cancel signature", "/cancelaquisition", Map.class);
	}

	/**
	 * fetch signature from upad
	 * 
	 * @param reasonText  the reason text on the dataentry sheet
	 * @param backGroundPNG backgroundimage of the dataentry sheet
	 * @param url null for defaults 
	 * @return SignatureResult with status
	 * @throws TransportException
	 * @throws URISyntaxException
	 */
	@SuppressWarnings("rawtypes")
	public SignatureResult aquireSignature(String reasonText, byte[] backGroundPNG, String url) throws TransportException, URISyntaxException
	{
		URI baseURI = makeUri(url);
		logger.info("searching for upad bride @ "+baseURI);
		TransportAdapterJodd t = new TransportAdapterJodd(baseURI);
		
		AquireSignatureInput input = new AquireSignatureInput();
		input.setReasonText(reasonText);
		// A null image stays null, and Gson, built without serializeNulls in the adapter, then
		// leaves the field out of the JSON.
		input.setBackgroundImageb64(encodeImage(backGroundPNG));
		
		ITransportResponse<Map,HttpRequest> data = t.doJSONRequest(input, null, "connect upad bridge", "/aquiresignature", Map.class);
		
		// The bridge answers with a JSON object whose id names this capture session; that id forms
		// the path of every poll below.
		String id = data.getResponse().get("id").toString();
		SignatureResult ret = new SignatureResult();
		
		boolean error = false;
		String errorstr = "";
		
		// The loop has no bound or pause of its own: it ends only when a reply carries an error, a
		// cancel or timeout flag or a cleared wait flag, or when a request throws
		// TransportException, for example after the 8000 ms socket read timeout set in send.
		while(true)
		{
			logger.info("wait...");
			
			// Each poll posts to /waitforsignature/ plus the session id and maps the JSON reply to
			// JSONStoreSignatureWithStatus.
			ITransportResponse<JSONStoreSignatureWithStatus,HttpRequest> waitResponse = t.doJSONRequest("", null, "connect upad bridge", "/waitforsignature/"+id, JSONStoreSignatureWithStatus.class);
			error = waitResponse.getResponse().getError()!=null;
			errorstr = waitResponse.getResponse().getError();
			
			// Errors are checked before the cancel and timeout flags, so a reply carrying both an
			// error and a cancel flag reports the error.
			if(error)
			{
				logger.warning("error "+errorstr);
				
				// Only the exact error text nodevice maps to nodeviceattached; any other error
				// text gives error.
				if (StringUtils.equals(errorstr, "nodevice"))
				{
					ret.setStatus(StatusResult.nodeviceattached);
					return ret;
				}
				else
				{
					 ret.setStatus(StatusResult.error);
					 return ret;
				}
			}
			
			if(waitResponse.getResponse().isCancel())
			{
				logger.info("user canceled signature");
				ret.setStatus(StatusResult.canceled);
				return ret;
			}
			if(waitResponse.getResponse().isTimeout())
			{
				logger.info("user canceled signature");
				ret.setStatus(StatusResult.timeout);
				return ret;
			}
			
			// A reply with no error, no cancel or timeout flag and a cleared wait flag carries the
			// finished signature, returned whole inside the result.
			if(!waitResponse.getResponse().isWait())
			{
				logger.info("done - got signature "+waitResponse.getResponse());
				ret.setResponse(waitResponse.getResponse());
				ret.setStatus(StatusResult.ok);
				return ret;
			}else
				logger.severe("waiting...");
		}		
	}
	
	/**
	 * Returns the bridge base URI; a malformed string is logged with its text and the
	 * URISyntaxException is rethrown unchanged.
	 */
	public URI makeUri(String url) throws URISyntaxException
	{
		String uriString = url;
		
		if(StringUtils.isBlank(url))
		{
			String client = System.getenv("CLIENTNAME");
			if(StringUtils.isBlank(client))
				client = "localhost";
			uriString = "http://"+client+":56431";
		}

		URI baseURI;
		try {
			baseURI = new URI(uriString);
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, "Uri error for "+uriString, e);
			throw e;
		}
		
		return baseURI;
	}
	
	public static void main(String[] args) throws Exception 
	{
		new UPadAPI().demo();
	}
	
	public void demo() throws TransportException, URISyntaxException, IOException
	{
		String fname = "background.png";
		InputStream resource = getClass().getClassLoader().getResourceAsStream(fname);

		UPadAPI uPadAPI = new UPadAPI();
		byte[] back = null; 
		
		// No background image is passed, and the null url selects the default bridge address from
		// makeUri.
		SignatureResult sig = uPadAPI.aquireSignature("Hier könnte Ihr Text stehen!", back, null);
		// A file is written only for an ok result that actually holds a bitmap; canceled or failed
		// captures write nothing.
		if(sig != null && sig.getResponse() != null && sig.getResponse().getSignatureBitmap() != null)
		{
			FileOutputStream output = new FileOutputStream("sig.png");
			IOUtils.write( decodeImage(sig.getResponse().getSignatureBitmap()), output);
			output.close();			
		}
		if(resource != null)
			resource.close();
		
	}
	
	private byte[] decodeImage(String imageString) {
		// Blank input yields null instead of an empty array.
		if (StringUtils.isBlank(imageString))
			return null;
		// Replies may carry the bitmap as a PNG data URL; the prefix is removed so only the Base64
		// payload is decoded.
		if(imageString.startsWith("data:image/png;base64,"))
			imageString = imageString.substring("data:image/png;base64,".length());
		
		return Base64.decode(imageString.getBytes(StandardCharsets.UTF_8));
	}	
	private String encodeImage(byte[] image) {
		if(image == null)
			return null;
		return Base64.encodeToString(image);
	}
}
