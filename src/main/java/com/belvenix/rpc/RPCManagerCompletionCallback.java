package com.belvenix.rpc;

/**
 * Told by RPCManager how the whole queue ended, before the response is written.
 * Register with {@link RPCManager#registerCallback(RPCManagerCompletionCallback)}.
 */
public interface RPCManagerCompletionCallback {

	/** Every request of the queue succeeded. */
	void onSuccess(RPCManager rpc) throws Exception;

	/**
	 * Some request of the queue failed.
	 *
	 * @param rpc the RPCManager
	 * @param transactionFailed a failed request was part of a transaction
	 */
	void onFailure(RPCManager rpc, boolean transactionFailed) throws Exception;
}
