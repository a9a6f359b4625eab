/*
 * Checked exception that TransportAdapterJodd raises for request failures, carrying a message, an
 * optional cause and a numeric code that stays 0 unless a code constructor is used.
 */
package de.is2.upadapi.transport;

public class TransportException extends Exception {

	private static final long serialVersionUID = 1L;
	private int code = 0;
	
	public int getCode()
	{
		return code;
	}
	public TransportException(String message) {
		super(message);
	}
	public TransportException(int code, String message) {
		super(message);
		this.code = code;
	}
	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
	public TransportException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}
}
