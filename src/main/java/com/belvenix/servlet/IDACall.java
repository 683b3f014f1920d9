/*
 * At init the servlet stores its ServletContext in the static ISCFile.servletContext, then runs
 * ISCInit.go with its class name, both before any request is served. GET and POST take the same
 * path into RPCManager.processRequest.
 */
package com.belvenix.servlet;

import com.belvenix.base.ISCInit;
import com.belvenix.io.ISCFile;
import com.belvenix.rpc.RPCManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The RPC endpoint: each GET or POST carries one RPC transaction, run by
 * {@link RPCManager#processRequest(HttpServletRequest, HttpServletResponse)}.
 */
public class IDACall extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public void init() throws ServletException {
		ISCFile.servletContext = getServletContext();
		ISCInit.go(getClass().getName());
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RPCManager.processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RPCManager.processRequest(request, response);
	}
}
