package com.belvenix.js;

import java.util.Map;

/**
 * Decides which properties of a record (a bean or a Map) JSTranslater writes, and reads their values.
 * JSTranslater applies it to each top-level record of a {@link JSONFilter}'s object; the values it
 * returns are written as they are (nested beans through their getters).
 */
public interface IBeanFilter {

	/**
	 * Returns the properties of <code>record</code> to write, in order, as property name to value.
	 *
	 * @param record a bean or a Map
	 * @return the kept properties and their values
	 * @throws Exception when a value cannot be read
	 */
	Map getProperties(Object record) throws Exception;
}
