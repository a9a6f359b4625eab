/*
 * Outcome of one signature capture: UPadAPI.aquireSignature sets status on every return path, and
 * fills response only when status is ok.
 */
package de.is2.upadapi;

public class SignatureResult 
{
	private StatusResult status;
	private JSONStoreSignatureWithStatus response;
	
	public JSONStoreSignatureWithStatus getResponse() {
		return response;
	}
	public void setResponse(JSONStoreSignatureWithStatus response) {
		this.response = response;
	}
	public void setStatus(StatusResult status) {
		this.status = status;
	}
	public StatusResult getStatus() {
		return status;
	}
}
