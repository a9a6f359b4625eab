/*
 * Each way aquireSignature can end without an exception, one constant each.
 */
package de.is2.upadapi;

public enum StatusResult{
	error,
	canceled,
	ok,
	nodeviceattached,
	timeout;
}
