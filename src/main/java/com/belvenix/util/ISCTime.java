package com.belvenix.util;

import java.util.Date;

/**
 * A time of day without a date; written as "HH:mm:ss".
 */
public class ISCTime extends Date {

	/**
	 * Changing this breaks reading back ISCTime objects serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	public ISCTime() {
		super();
	}

	/**
	 * The millis are kept as given; nothing here clears the date part.
	 */
	public ISCTime(long millis) {
		super(millis);
	}
}
