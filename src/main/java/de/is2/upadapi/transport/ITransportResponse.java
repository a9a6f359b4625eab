/*
 * Pairs a parsed reply of type T with the client of type S that fetched it.
 */
package de.is2.upadapi.transport;

import java.io.Serializable;

public interface ITransportResponse<T,S> extends Serializable
{
	public T getResponse();
	public ITransportClient<S> getClient(); 
}
