package com.belvenix.rpc;

/**
 * The response to an {@link RPCRequest}: data and a status (negative for failure).
 */
public class RPCResponse {

	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_FAILURE = -1;

	private Object data;
	/**
	 * Every response starts as a success; failure is set only through setStatus.
	 */
	private int status = STATUS_SUCCESS;

	/**
	 * Data stays null until setData is called.
	 */
	public RPCResponse() {
	}

	/** A successful response carrying data. */
	public RPCResponse(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
