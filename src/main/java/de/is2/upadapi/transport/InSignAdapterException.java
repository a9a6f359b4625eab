/*
 * Checked exception with a message, an optional cause and a numeric code defaulting to 0;
 * doRequest raises it for a non-200 reply and at once wraps it in a TransportException.
 */
package de.is2.upadapi.transport;

public class InSignAdapterException extends Exception {

	private static final long serialVersionUID = 1L;
	private int code = 0;
	public int getCode()
	{
		return code;
	}
	public InSignAdapterException(String message) {
		super(message);
	}
	public InSignAdapterException(int code, String message) {
		super(message);
		this.code = code;
	}
	public InSignAdapterException(String message, Throwable cause) {
		super(message, cause);
	}
	public InSignAdapterException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}
}
