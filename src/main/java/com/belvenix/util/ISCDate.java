package com.belvenix.util;

import java.util.Date;

/**
 * A logical date (a day without time of day); written as "yyyy-MM-dd".
 */
public class ISCDate extends Date {

	/**
	 * Changing this breaks reading back ISCDate objects serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	public ISCDate() {
		super();
	}

	/**
	 * The millis are kept as given; nothing here clears the time of day.
	 */
	public ISCDate(long millis) {
		super(millis);
	}
}
