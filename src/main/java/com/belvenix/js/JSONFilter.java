package com.belvenix.js;

import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;

/**
 * Wraps response data so that JSTranslater writes each of its records (the object itself, or the
 * items of a List, array or Iterator) through a bean filter.
 */
public class JSONFilter {

	private Object obj;
	private IBeanFilter beanFilter;

	/**
	 * Filters obj by the fields of ds.
	 *
	 * @param obj the data
	 * @param ds the DataSource whose fields are written
	 * @param dropExtraFields when true, only the DataSource's fields are written
	 */
	public JSONFilter(Object obj, DataSource ds, boolean dropExtraFields) {
		// Builds a DataSourceBeanFilter over ds, through which each record is then written.
		this(obj, new DataSourceBeanFilter(ds, null, null, dropExtraFields, true));
	}

	/**
	 * With a null bean filter, JSTranslater writes obj unfiltered.
	 */
	public JSONFilter(Object obj, IBeanFilter beanFilter) {
		this.obj = obj;
		this.beanFilter = beanFilter;
	}

	public IBeanFilter getBeanFilter() {
		return beanFilter;
	}

	public Object getObj() {
		return obj;
	}
}
