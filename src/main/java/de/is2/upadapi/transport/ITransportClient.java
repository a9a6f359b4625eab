/*
 * Supplies the underlying client object, which TransportAdapterJodd creates lazily as one reused
 * HttpRequest.
 */
package de.is2.upadapi.transport;

import java.io.Serializable;

public interface ITransportClient<T> extends Serializable
{
	public T getClient();	
}
