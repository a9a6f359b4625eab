package de.is2.upadapi.transport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Query parameters of a request,
 * builds something like ?paramname=value
 *
 */
public class TransportFormData extends HashMap<String, String> implements Map<String, String>, Serializable
{
	/**
	 * Each entry becomes one query parameter of the request through HttpRequest.query.
	 */
	private static final long serialVersionUID = 1L;	
}
