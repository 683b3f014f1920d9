package com.belvenix.rpc;

/**
 * Thrown while parsing a request when the client has been told to resubmit it (an empty
 * transaction); the response has already been written.
 */
public class ClientMustResubmitException extends Exception {

	/**
	 * The serial version is fixed; changing it breaks compatibility with existing serialized
	 * forms.
	 */
	private static final long serialVersionUID = 1L;

	public ClientMustResubmitException(String message) {
		super(message);
	}
}
