package com.belvenix.rpc;

import javax.servlet.http.HttpServletRequest;

/**
 * Parses an HTTP request into the requests of an RPCManager (with <code>rpc.addRequest</code>), in
 * place of RPCManager's own transaction parsing.
 */
public interface HttpServletRequestParser {

	/**
	 * Requests must be added to rpc here; nothing is returned.
	 */
	void parseRequest(RPCManager rpc, HttpServletRequest request) throws Exception;
}
