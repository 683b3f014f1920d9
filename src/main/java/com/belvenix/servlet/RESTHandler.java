package com.belvenix.servlet;

import com.belvenix.base.ISCInit;
import com.belvenix.io.ISCFile;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RestRequestParser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The REST endpoint: each GET or POST is parsed by a {@link RestRequestParser} into one DSRequest
 * or a queue of them, run by an RPCManager and answered in XML or JSON.
 * <P>
 * Init params: <code>defaultDataFormat</code> (xml or json), <code>dynamicDataFormatParamName</code>
 * (the request parameter that names the format), <code>wrapJSONResponses</code> (false turns off the
 * JSON prefix and suffix), <code>jsonPrefix</code> and <code>jsonSuffix</code>.
 */
public class RESTHandler extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private String defaultDataFormat;
	private String dynamicDataFormatParamName;
	private String wrapJSONResponses;
	private String jsonPrefix;
	private String jsonSuffix;

	public void init() throws ServletException {
		// A context already set by another servlet is kept.
		if (ISCFile.servletContext == null) ISCFile.servletContext = getServletContext();
		ISCInit.go(getClass().getName());
		defaultDataFormat = getInitParameter("defaultDataFormat");
		dynamicDataFormatParamName = getInitParameter("dynamicDataFormatParamName");
		wrapJSONResponses = getInitParameter("wrapJSONResponses");
		jsonPrefix = getInitParameter("jsonPrefix");
		jsonSuffix = getInitParameter("jsonSuffix");
		try {
			// Built once here only to check the init params, so a value a setter rejects stops the
			// servlet at startup, not at each request.
			newParser();
		} catch (IllegalArgumentException e) {
			throw new ServletException("Bad RESTHandler init param: " + e.getMessage(), e);
		}
	}

	// a parser per request: RestRequestParser keeps SimpleDateFormats, which are not thread-safe
	private RestRequestParser newParser() {
		RestRequestParser parser = new RestRequestParser();
		if (defaultDataFormat != null) parser.setDefaultDataFormat(defaultDataFormat);
		parser.setDynamicDataFormatParamName(dynamicDataFormatParamName);
		if (wrapJSONResponses != null) parser.setWrapJSONResponses(Boolean.valueOf(wrapJSONResponses));
		if (jsonPrefix != null) parser.setJSONPrefix(jsonPrefix);
		if (jsonSuffix != null) parser.setJSONSuffix(jsonSuffix);
		return parser;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	private void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestTimer requestTimer = new RequestTimer(request);
		try {
			// Throwable is caught below so that even Errors get a 500 response.
			RPCManager rpc = new RPCManager(this, request, response, newParser());
			rpc.processRPCTransaction();
		} catch (Throwable e) {
			// logged by handleServletError
			ServletTools.handleServletError(response, " top-level exception", e);
		} finally {
			// Runs on every path; a failed flush is swallowed, so nothing is thrown from the
			// finally block.
			requestTimer.stop();
			try {
				response.flushBuffer();
			} catch (IOException ex) {}
		}
	}
}
