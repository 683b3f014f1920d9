package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Map view of a servlet request's attributes: reads and writes go straight to the request.
 */
public class ServletRequestAttributeMapFacade extends AbstractMap {

	private HttpServletRequest request;

	public ServletRequestAttributeMapFacade(HttpServletRequest request) {
		this.request = request;
	}

	public Object get(Object key) {
		// Keys are matched by toString(), so Integer 1 and "1" name the same attribute.
		return key == null ? null : request.getAttribute(key.toString());
	}

	public boolean containsKey(Object key) {
		// A null attribute counts as absent.
		return get(key) != null;
	}

	public Object put(Object key, Object value) {
		Object old = get(key);
		// Under the Servlet API, setAttribute with null removes the attribute, so put(k, null)
		// acts as remove. A null key throws NullPointerException.
		request.setAttribute(key.toString(), value);
		return old;
	}

	public Object remove(Object key) {
		Object old = get(key);
		if (old != null) request.removeAttribute(key.toString());
		return old;
	}

	/**
	 * A snapshot of the attributes; changes to it do not reach the request.
	 */
	public Set entrySet() {
		// AbstractMap builds size(), keySet(), values() and iteration on this copy, so removing
		// through them does not reach the request.
		Map snapshot = new HashMap();
		for (Enumeration e = request.getAttributeNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			snapshot.put(name, request.getAttribute(name));
		}
		return snapshot.entrySet();
	}
}
