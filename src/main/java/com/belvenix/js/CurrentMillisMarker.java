package com.belvenix.js;

/**
 * Placeholder value that JSTranslater writes as the current time in milliseconds at the moment
 * it is serialized, so timing data can record the end of serialization.
 */
public class CurrentMillisMarker {

	public long getMillis() {
		// The clock is read on every call, so each write records its own time.
		return System.currentTimeMillis();
	}

	public String toString() {
		return String.valueOf(getMillis());
	}
}
