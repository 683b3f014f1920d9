package com.belvenix.js;

/**
 * Thrown when an object cannot be translated to JavaScript.
 */
public class UnconvertableException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnconvertableException() {
		super();
	}

	/**
	 * There is no cause constructor, so callers attach the cause with initCause.
	 */
	public UnconvertableException(String message) {
		super(message);
	}
}
