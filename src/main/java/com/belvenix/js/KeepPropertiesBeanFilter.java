/*
 * Cuts a record down to the properties named in propsToKeep. A Map is read as it is, other objects
 * through JSTranslater's getters, and kept entries follow propsToKeep's order.
 */
package com.belvenix.js;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bean filter that keeps only the named properties of each record.
 */
public class KeepPropertiesBeanFilter implements IBeanFilter {

	private Collection propsToKeep;

	public KeepPropertiesBeanFilter(Collection propsToKeep) {
		this.propsToKeep = propsToKeep;
	}

	public Collection getPropsToKeep() {
		return propsToKeep;
	}

	public Map getProperties(Object record) throws Exception {
		Map all = record instanceof Map ? (Map)record : JSTranslater.getBeanProperties(record);
		Map kept = new LinkedHashMap();
		Iterator i = propsToKeep.iterator();
		while (i.hasNext()) {
			Object name = i.next();
			// containsKey keeps a property whose value is null, but drops a name the record lacks.
			if (all.containsKey(name)) kept.put(name, all.get(name));
		}
		return kept;
	}
}
