package com.belvenix.rpc;

/**
 * Thrown when a setting that must precede queue processing is changed after processing started.
 */
public class QueueAlreadyStartedException extends Exception {

	/**
	 * The serial version is fixed; changing it breaks compatibility with existing serialized
	 * forms.
	 */
	private static final long serialVersionUID = 1L;

	public QueueAlreadyStartedException(String message) {
		super(message);
	}
}
