/*
 * Request body for starting a signature capture: UPadAPI fills it and Gson turns it into JSON, so
 * the field names become the JSON keys.
 */
package de.is2.upad.http;

public class AquireSignatureInput {
	private String reasonText;
	private String backgroundImageb64;
	
	public String getBackgroundImageb64() {
		return backgroundImageb64;
	}
	public void setBackgroundImageb64(String backgroundImageb64) {
		this.backgroundImageb64 = backgroundImageb64;
	}
	
	public String getReasonText() {
		return reasonText;
	}
	public void setReasonText(String reasonText) {
		this.reasonText = reasonText;
	}	
}
