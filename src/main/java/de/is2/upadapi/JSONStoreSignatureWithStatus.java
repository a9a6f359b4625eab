/*
 * Read-only holder for a wait-for-signature answer, settable only by reflection such as Gson:
 * image text, error, and cancel, timeout and wait flags.
 */
package de.is2.upadapi;

public class JSONStoreSignatureWithStatus {
	private String signatureBitmap;
	private String error;
	private boolean cancel;
	private boolean timeout;
	private boolean wait;
	
	public String getSignatureBitmap() {
		return signatureBitmap;
	}
	public String getError() {
		return error;
	}
	public boolean isCancel() {
		return cancel;
	}
	public boolean isTimeout() {
		return timeout;
	}
	public boolean isWait() {
		return wait;
	}
}
