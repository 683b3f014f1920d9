package com.belvenix.velocity;

import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Map view of an HTTP session's attributes: reads and writes go straight to the session.
 */
public class SessionAttributeMapFacade extends AbstractMap {

	private HttpSession session;

	public SessionAttributeMapFacade(HttpSession session) {
		this.session = session;
	}

	public Object get(Object key) {
		// Keys are matched by toString(). Under the Servlet API, an invalidated session throws
		// IllegalStateException here and in the other methods.
		return key == null ? null : session.getAttribute(key.toString());
	}

	public boolean containsKey(Object key) {
		return get(key) != null;
	}

	public Object put(Object key, Object value) {
		Object old = get(key);
		// Under the Servlet API, a null value removes the attribute. A null key throws
		// NullPointerException.
		session.setAttribute(key.toString(), value);
		return old;
	}

	public Object remove(Object key) {
		Object old = get(key);
		if (old != null) session.removeAttribute(key.toString());
		return old;
	}

	/**
	 * A snapshot of the attributes; changes to it do not reach the session.
	 */
	public Set entrySet() {
		// AbstractMap builds size(), keySet(), values() and iteration on this copy, so removing
		// through them does not reach the session.
		Map snapshot = new HashMap();
		for (Enumeration e = session.getAttributeNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			snapshot.put(name, session.getAttribute(name));
		}
		return snapshot.entrySet();
	}
}
