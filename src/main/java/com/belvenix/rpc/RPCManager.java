package com.belvenix.rpc;

import com.belvenix.base.Config;
import com.belvenix.base.ISCInit;
import com.belvenix.base.Reflection;
import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DSResponse;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceBeanFilter;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.datasource.ISCBinaryValue;
import com.belvenix.datasource.PartialCommitException;
import com.belvenix.datasource.ValidationContext;
import com.belvenix.interfaces.ISQLDataSource;
import com.belvenix.io.ISCFile;
import com.belvenix.js.CurrentMillisMarker;
import com.belvenix.js.IBeanFilter;
import com.belvenix.js.JSONFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.js.KeepPropertiesBeanFilter;
import com.belvenix.js.UnconvertableException;
import com.belvenix.log.Logger;
import com.belvenix.servlet.RequestContext;
import com.belvenix.servlet.RequestTimer;
import com.belvenix.servlet.ServletTools;
import com.belvenix.util.DataTools;
import com.belvenix.util.ISCDate;
import com.belvenix.util.ISCTime;
import com.belvenix.velocity.ServletRequestAttributeMapFacade;
import com.belvenix.velocity.SessionAttributeMapFacade;
import com.belvenix.velocity.Velocity;
import com.belvenix.xml.XML;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.LinkedMap;

/**
	RPCManager parses an incoming RPC transaction into a queue of RPCRequest and DSRequest
	instances, collects the responses sent for them and, once every request has a response,
	writes the combined response back to the client.
	<P>
	It also handles file downloads and exports, transaction completion callbacks and
	several convenience lookups (DataSources, earlier responses in the queue, user data).

 	@see DataSource
 	@see DSResponse
    @see RPCResponse
 */
public class RPCManager {
	private static Config config = Config.getGlobal();
	/**
	 * These are read once at class load, so later config changes don't affect them.
	 */
	private static int maxRequestDebugLength = config.getInt("RPCManager.maxRequestDebugLength", 1024);
	private static boolean globalOmitNullMapValuesInResponse = config.getBoolean("RPCManager.omitNullMapValuesInResponse", false);
	private static boolean globalPrettyPrintResponse = config.getBoolean("RPCManager.prettyPrintResponse", false);

	/** 
     * Marker written before a structured RPC response.
     */	
	public static final String structuredRPCStart = "//isc_RPCResponseStart-->";
	/** 
	 * Marker written after a structured RPC response.
	 */	
	public static final String structuredRPCEnd = "//isc_RPCResponseEnd";
	
	/** Holds the low-level request context for the current request. */
	private RequestContext context;

	public RequestContext getContext() {
		return context;
	}

	private Map responseMap = new HashMap();
	private Long transactionNum;
	private String jsCallback;
	private Map transaction;

	/**
	The list of operations provided by the client on this transaction; contains RPCRequest and
	DSRequest instances.
	*/
	private List requests;
	/** 
	 * When set, the response is produced elsewhere and completeResponse() writes nothing.
	 */
	private boolean responseIsCustom = false;

	/**
	 * Static, so the init warning appears once per class loader rather than per request.
	 */
	private static boolean initNotRunMessageShown = false;

	/**
	Indicates that the RPC response is a file download. This is set automatically.
	*/
	private boolean isDownload = false;
    /** Indicates that the RPC response is an export. This is set automatically. */
	private boolean isExport = false;
	/** Character set used for the response.  Defaults to the `RPCManager.defaultCharset` configuration setting (or "UTF-8" if not specified). 
	 */ 
	private String charset = config.getString("RPCManager.defaultCharset", "UTF-8");

	/**
    Set to `true` when any DSResponse in the queue asks for the connection to be closed.
	*/
	public boolean closeConnection = false;
	/**
	Set to true to omit null-valued properties from maps in the response.
	Defaults to the config setting RPCManager.omitNullMapValuesInResponse.
	*/
	public boolean omitNullMapValuesInResponse = globalOmitNullMapValuesInResponse;
	/**
	 * Controls whether null-valued map properties are omitted from the response.
	@param value new value for the flag
	@return self-reference, allows for builder method invocation
	*/
	public RPCManager omitNullMapValuesInResponse(boolean value) {
		omitNullMapValuesInResponse = value;
		return this;
	}
	/**
	 * Controls whether the data produced by this server response will be pretty-printed (with indentation, carriage returns etc)
     * or rendered as a single-line transmission.
    */
	public boolean prettyPrintResponse = globalPrettyPrintResponse;
	/**
	 * Controls whether the data produced by this server response will be pretty-printed (with indentation, carriage returns etc)
     * or rendered as a single-line transmission.
	*/
	public RPCManager prettyPrintResponse(boolean value) {
		prettyPrintResponse = value;
		return this;
	}

	private Map templateContext = new HashMap();
	public Map getTemplateContext() {
		return templateContext;
	}
	public Object getFromTemplateContext(Object key) {
		return templateContext.get(key);
	}
	public void addToTemplateContext(Object key, Object value) {
		this.templateContext.put(key, value);
	}

	/**
	 * Java log for this class.
	 */
	public static Logger log = new Logger(RPCManager.class.getName());

	/**
	 * Flag indicating that all DataSources should be made available.
	*/
	public boolean enableAllDS = false;

	public void enableAllDataSources() { enableAllDS = true; }
	
	private long constructed;
	private long started;
		
	/**
	 * When was this RPCManager constructed.
	 * @return timestamp in milliseconds
	 */
	public long getConstructedTimestamp() {
		return constructed;
	}
	/**
	 * When did the processing of this request start (after parsing in the constructor)?
	 * @return timestamp in milliseconds
	 */
	public long getStartedTimestamp() {
		return started;
	}

	/**
	 * Sets a jsCallback that will be invoked when results are available.
     *
	 * @param jsCallback JavaScript string to execute
	 */
	public void setJsCallback(String jsCallback) {
		this.jsCallback = jsCallback;
	}

	/**
	 * Is the current DSRequest a RESTful request?
	 * @return true for RESTful, false otherwise
	 */
	public boolean isREST() {
		DSRequest dsReq = getDSRequest(true);
		if (dsReq != null) {
			return Boolean.TRUE.equals(dsReq.getREST());
		}
		return false;
	}

	/**
	Is the passed-in request a RESTful DSRequest?
	@param req request to examine
    @return true if it's a RESTful request
	*/
	public boolean isREST(Object req) {
		if (req instanceof DSRequest) {
			DSRequest dsReq = (DSRequest) req;
			return Boolean.TRUE.equals(dsReq.getREST());
		}
		return false;
	}


	/** 
     * Is the request an RPC request?
     * @param request current request
     * @return true for RPC request, false otherwise
    */
	public static boolean isRPC(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (queryString == null) return false;
		// These are plain substring tests, so for example isc_rpc=12 also matches.
		return queryString.indexOf("isc_rpc=1") != -1
			|| queryString.indexOf("is_isc_rpc=true") != -1;
	}

	/** 
     * Is the request an RPC style request over an xmlHttpRequest rather than a regular
	    FORM POST / hidden iframe?
	 * @param request current request.
	 * @return true for xmlHttp request, false otherwise.
    */
	public static boolean isXmlHttp(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (queryString == null) return false;
		return queryString.indexOf("isc_xhr=1") != -1
			|| queryString.indexOf("xmlHttp=true") != -1;
	}

	public static long getTransactionNum(HttpServletRequest request) {
		try {
			Map queryParams = ServletTools.parseQueryString(request.getQueryString());
			String transactionNum = (String)queryParams.get("isc_tnum");
			if (transactionNum == null) {
				transactionNum = (String)queryParams.get("iscTNum");
			}
			// for xmlHttp requests, use the request parameter
			if (isXmlHttp(request)) {
				// For xmlHttp requests the request parameter wins. A null from it yields -1, even
				// if iscTNum was on the query string.
				transactionNum = request.getParameter("isc_tnum");
			}
			if (transactionNum == null) {
				return -1l;
			}
			// A non-numeric value throws here and is caught below, giving -1.
			return new Long(transactionNum).longValue();
		} catch (Exception e) {
			log.warn("Error parsing transaction from query params", e);
			return -1l;
		}
	}
 
	private static String getClientVersion(HttpServletRequest request) {
		try {
			Map queryParams = ServletTools.parseQueryString(request.getQueryString());
			String version = (String)queryParams.get("isc_v");
			if (version == null) {
				version = (String)queryParams.get("isc_clientVersion");
			}
			return version;
		} catch (Exception e) {
			log.warn("Error decoding query string: " + request.getQueryString() + " - can't determine client version");
			return null;
		}
	}

	/** 
		Writes a script section that sets document.domain, if one was requested
        on the query string.
    */
	public static void writeDocumentDomain(Writer out, RequestContext context)
	throws IOException {
		String documentDomain = getDocumentDomain(context.request);
		if (documentDomain != null) {
			// escape so the value cannot leave the JavaScript string literal
			String escapedDomain = documentDomain.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3C");
			out.write("<SCRIPT>document.domain = '" + escapedDomain + "';</SCRIPT>\n");
		}
	}

	private static String getDocumentDomain(HttpServletRequest request) {
		try {
			Map queryParams = ServletTools.parseQueryString(request.getQueryString());
			String dd = (String)queryParams.get("isc_dd");
			if (dd == null) {
				dd = (String)queryParams.get("docDomain");
			}
			return dd;
		} catch (Exception e) {
			log.warn("Error decoding query string: " + request.getQueryString() + " - can't determine docDomain");
			return null;
		}
	}

	/**
	Creates an RPCManager and parses the requests contained in the HTTP request.
    
	@param servlet - the Servlet responsible for processing the request
	@param request - the incoming HTTP Request
	@param response - the outgoing HTTP Response
	@throws Exception thrown for malformed queryString or IDACall data
	*/
	public RPCManager(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		this(servlet, request, response, null);
	}

	/** 
	 * Creates an RPCManager, parsing the request with the given parser (or the default parsing if null).
     * 
     * @param servlet servlet to use
     * @param request request to parse
     * @param response response to send
     * @param parser parser to use
	 */
	public RPCManager(Servlet servlet, HttpServletRequest request, HttpServletResponse response, HttpServletRequestParser parser)
	throws Exception {
		constructed = System.currentTimeMillis();
		// Warn once if ISC init has not been run
		if (!ISCInit.isInitialized() && ! initNotRunMessageShown) {
			log.warn("ISC Init has not been run.");
			initNotRunMessageShown = true;
		}
		if (request == null) throw new Exception("RPCManager constructor was passed a null HttpServletRequest");
		this.context = RequestContext.instance(servlet, request, response);
		this.initLog(request);
		// A custom parser must leave requests non-null, because the loop below reads the queue
		// right away.
		if (parser == null) this.parseRequest();
		else parser.parseRequest(this, request);
		this.addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
		this.addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));

		// started is taken after parsing, so started minus constructed is the parse time. Each
		// DSRequest's construction entry ends and its processing entry starts at the same instant.
		started = System.currentTimeMillis();
		for (int i = 0; i < requests.size(); i++) {
			Object obj = requests.get(i);
			if (obj instanceof DSRequest) {
				DSRequest dsRequest = (DSRequest)obj;
				dsRequest.recordTimingData("RPCManager construction", DSRequest.TimingLogType.END, this.getStartedTimestamp());
				dsRequest.recordTimingData("RPCManager processing", DSRequest.TimingLogType.START, this.getStartedTimestamp());
			}
		}

	}

	/**
	Creates an RPCManager and parses the requests contained in the HTTP request.
    
	@param request - the incoming HTTP Request
	@param response - the outgoing HTTP Response
	@throws Exception thrown for malformed queryString or IDACall data
	*/
	public RPCManager(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// This path records no timestamps: getConstructedTimestamp() and getStartedTimestamp()
		// return 0, and no timing entries are added.
		if (request == null) throw new Exception("RPCManager constructor was passed a null HttpServletRequest");
		this.context = RequestContext.instance(ISCFile.servletContext, request, response);
		this.initLog(request);
		this.parseRequest();
		this.addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
		this.addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
	}

	protected void initLog(HttpServletRequest request) {
		try {
			Map queryParams = ServletTools.parseQueryString(request.getQueryString());
			String logging = (String)queryParams.get("isc_rpc_logging");
			// if "off", silence logging
			if ("off".equals(logging)) {
				RPCManager.log.setInstanceLevel(Logger.OFF);
			}
		} catch (Exception e) {
			RPCManager.log.warn("Error initializing log settings", e);
		}
	}

	/**
	Creates an RPCManager whose output is written to the supplied `Writer`.
     * @param request to parse
     * @param response to send
     * @param out Writer for output
     * @throws Exception on exception processing
	*/
	public RPCManager(HttpServletRequest request, HttpServletResponse response, Writer out) throws Exception {
		this(request, response);
		// Output goes to the supplied Writer from here on. The template entries are put again
		// under the same keys.
		this.context.setOut(out);
		this.addToTemplateContext("servletRequest", new ServletRequestAttributeMapFacade(request));
		this.addToTemplateContext("session", new SessionAttributeMapFacade(request.getSession()));
	}

	/** 
	 * User-defined HTML written into the iframe response.
	 */
	String customHTML = config.getString("RPCManager.customHTML", null);
	public void setCustomHTML(String customHTML) {
		this.customHTML = customHTML;
	}

	/**
	Tell RPCManager that the response is handled elsewhere, so it writes no response of its own.
	*/
	public void doCustomResponse() { responseIsCustom = true; }

	/**
	Sets the character set used for the response.
	@param charset the character set name e.g. "UTF-8"
	*/
	public void setResponseCharset(String charset) { this.charset = charset; }

	/**
	Returns the data of the (first) request; a convenience method for `getRequest().getData()`.
	@return Object data object
	 */
	public Object getData() { return getRequest().getData(); }

	/**
	Returns the first request as a DSRequest, or null if it isn't one.
	Warns if more than one request is queued.
	@return the first DSRequest
	 */
	public DSRequest getDSRequest() { return getDSRequest(false); }

	/**
	Returns the first request as a DSRequest, or null if it isn't one. Set
	skipWarning to true to silence warnings about multiple queued requests.

	@param skipWarning whether to silence warnings
	@return DSRequest object
	 */
	public DSRequest getDSRequest(boolean skipWarning) {
		int requestCount = this.requestCount();
		if (requestCount > 1 && !skipWarning) {
			// The new Exception is logged only for its stack trace, which shows the caller.
			log.warn("getDSRequest() on multiop RPC (" + requestCount + " requests pending) ", new Exception());
		}
		// Throws on an empty queue; a first entry that isn't a DSRequest gives null.
		Object req = requests.get(0);
		if (req instanceof DSRequest) return (DSRequest)req;
		return null;
	}

	/** 
     * Returns the first request of the queue. Warns if more than one request is queued.
     *
     * @return RPCRequest object
	 */
	public RPCRequest getRequest() {
		int requestCount = this.requestCount();
		if (requestCount > 1) {
			log.warn("getRequest() on multiop RPC (" + requestCount + " requests pending) ", new Exception());
		}
		return (RPCRequest)requests.get(0);
	}

	/** 
     * Returns the queue of requests.
     * @return List of pending requests
	*/
	public List getRequests() {
		return requests;
	}

	/**
	Returns the number of requests in the queue.
	@return int - number of requests
	*/
	public int requestCount() {
		return requests.size();
	}

	/** Sends data as the response to the (only) `RPCRequest`, wrapped in an RPCResponse.
     * @param data Object - response data
     * @throws Exception on exception sending response
	 */
	public void send(Object data) throws Exception {
		send(new RPCResponse(data));
	}
	
	/**
	Sends this RPCResponse as the response for the (first) request in the current RPCManager.
	May only be called once.
     *
     * @param rpcResponse response
     * @throws Exception on exception processing result
	 */
	public void send(RPCResponse rpcResponse) throws Exception {
		RPCRequest rpcRequest = getRequest();
		
		// A second call fails here because the first request already has a response.
		if (responseMap.get(rpcRequest) != null) throw new Exception("Single-argument send() method called twice.  This method may only be called once in response to a single RPCRequest.");

		send(rpcRequest, rpcResponse);
	}
	
	/**
	Sends this RPCResponse as the response for the given <code>rpcRequest</code>. 
    Once every request in the queue has a response, the complete response is written.
    @param rpcRequest the particular request you're mapping a response to
    @param rpcResponse the response being generated for the given request
    @throws Exception on exception processing results
	*/
	public void send(RPCRequest rpcRequest, RPCResponse rpcResponse) throws Exception {
		// Completion fires when the number of mapped responses equals the queue size. Requests are
		// map keys, so each must be a distinct key.
		if (responseMap.get(rpcRequest) != null) {
			throw new Exception("send(rpcRequest, rpcResponse) called twice for the same rpcRequest.  Only one RPCResponse can be sent to an RPCRequest.");
		}
		
		// record the response for this request
		this.responseMap.put(rpcRequest, rpcResponse);
		
		//if we're ready to send all the results to the client, do it.
		if (this.responseMap.size() == this.requestCount()) completeResponse();
	}

	/**
	A shorthand for sending back a general RPCResponse with status result <code>RPCResponse.STATUS_SUCCESS</code>
	*/
	public void send(RPCRequest rpcRequest, Object data) throws Exception  {
		RPCResponse rpcResponse = new RPCResponse();
		rpcResponse.setData(data);
		rpcResponse.setStatus(RPCResponse.STATUS_SUCCESS);
		send(rpcRequest, rpcResponse);
	}

	/**
	Parses the supplied String as XML into records and sends them as the response data.
	@param rpcRequest - the request for which an XML-style response is being generated
	@param xml - XML to convert into the response data
	@throws Exception possible exception sending response
	*/
	public void sendXMLString(RPCRequest rpcRequest, String xml)
	throws Exception {
		ValidationContext validationContext = new ValidationContext();
		Object data = XML.toDSRecords(new StringReader(xml), validationContext);
		send(rpcRequest, data);
	}
	
	/**
	Sends this DSResponse as the response for the given <code>dsRequest</code>.
	Once every request in the queue has a response, the complete response is written.
	@param dsRequest dsRequest
	@param dsResponse dsResponse
	@throws Exception on exception processing response
	 */
	public void send(DSRequest dsRequest, DSResponse dsResponse) throws Exception {
		// These flags only ever turn on, so one download or export request switches the whole
		// completion into that mode, which then uses only the first request. There is no duplicate
		// check: a second send for the same DSRequest replaces the earlier response.
		if (!this.isDownload) this.isDownload = dsRequest.isDownload();
		if (!this.isExport) this.isExport = dsRequest.isExport();
		// record the response for this request
		this.responseMap.put(dsRequest, dsResponse);
		
		//if we're ready to send all the results to the client, do it.
		if (this.responseMap.size() == this.requestCount()) completeResponse();
	}
	
	/**
	Sends the supplied data as a successful DSResponse for the given DSRequest.

	@param dsRequest the request to respond to
	@param data the response data
	@throws Exception on exception creating response
	 */
	public void send(DSRequest dsRequest, Object data) throws Exception {
		DSResponse dsResponse = new DSResponse(dsRequest == null ? null : dsRequest.getDataSource());
		dsResponse.setData(data);
		dsResponse.setStatus(DSResponse.STATUS_SUCCESS);
		this.send(dsRequest, dsResponse);
	}

	/**
	Parses the supplied String as XML into records and sends them as the response data.
	@param dsRequest dsRequest object
	@param xml XML to convert into the response data
	@throws Exception on exception
	*/
	public void sendXMLString(DSRequest dsRequest, String xml)
	throws Exception {
		ValidationContext validationContext = new ValidationContext();
		Object data = XML.toDSRecords(new StringReader(xml), validationContext);
		send(dsRequest, data);
	}	

	/**
	Send an RPCResponse with the data "success" for the given request.
	@param rpcRequest
	@throws Exception
	*/
	public void sendSuccess(RPCRequest rpcRequest)
	throws Exception {
		RPCResponse rpcResponse = new RPCResponse("success");
		send(rpcRequest, rpcResponse);		
	}
	
	/**
	Send a failure response for the supplied request with the supplied reason as data.
    @param request The RPCRequest or DSRequest for which a failure is being reported
	@param errors The failure reason
	@throws Exception on exception sending response
	*/
	public void sendFailure(Object request, String errors) throws Exception {
		if (request instanceof DSRequest) {
			DSResponse dsResponse = new DSResponse(((DSRequest)request).getDataSource(), DSResponse.STATUS_FAILURE);
			dsResponse.setData(errors);
			send((DSRequest)request, dsResponse);
		}
		else {
			RPCResponse rpcResponse = new RPCResponse(errors);
			rpcResponse.setStatus(RPCResponse.STATUS_FAILURE);
			send((RPCRequest) request, rpcResponse);
		}
	}
	
	/** Sends a failure response back to the client for the given request based on the supplied Throwable.
	 * @param request Request to send failure for.
	 * @param t the failure; its stack trace becomes the response data.
	 * @throws Exception
	 */
	public void sendFailure(Object request, Throwable t) throws Exception {
		sendFailure(request, DataTools.getStackTrace(Reflection.getRealTargetException(t)));
	}

	/** Filter dsResponse data when there's no DSRequest available.
	 *
	 * @param dsResponse Response to filter.
	 * @param ds DataSource for the response.
	 * @return filtered Object data.
	 * @throws Exception on exception performing filtering.
	 */
	public static Object filterDSResponseData(DSResponse dsResponse, DataSource ds) throws Exception {
		Map jsResponse = dsResponse.getJSResponse();
		Object data = jsResponse.get("data");
		
		// Data is returned unwrapped when there is no DataSource or the response bypasses
		// filtering.
		if (ds == null || dsResponse.getBypassDataFilter()) return data;
		if (data instanceof JSONFilter) {
			IBeanFilter beanFilter = ((JSONFilter)data).getBeanFilter();
			// An existing keep-properties filter is rebuilt as a DataSourceBeanFilter with the
			// same property list. Other filters pass through unchanged.
			if (beanFilter instanceof KeepPropertiesBeanFilter) {
				Collection propsToKeep = ((KeepPropertiesBeanFilter)beanFilter).getPropsToKeep();
				Object obj = ((JSONFilter)data).getObj();
				IBeanFilter newFilter = new DataSourceBeanFilter(ds, propsToKeep);
				return new JSONFilter(obj, newFilter);
			}
			return data;
		}
		
		// dropExtraFields precedence: the response's own setting, then the DataSource's, then the
		// global DSResponse.dropExtraFields (default false).
		boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);
		
		if (dsResponse.getDropExtraFields() != null) {
			dropExtraFields = dsResponse.getDropExtraFields();
			log.debug("DMI response, dropExtraFields: " + dropExtraFields);
		} else {
			if (ds.dropExtraFieldsDefined()) {
				dropExtraFields = ds.dropExtraFields();
			}
			log.debug("non-DMI response, dropExtraFields: " + dropExtraFields);
		}
		
		return new JSONFilter(data, ds, dropExtraFields);
	}
	
	/** Filter dsResponse from a dsRequest and DataSource.
	 *
	 * @param dsRequest Request to filter with.
	 * @param dsResponse Original response.
	 * @param ds DataSource that was queried.
	 * @return filtered Object.
	 * @throws Exception on exception 
	 */
	public static Object filterDSResponseData(DSRequest dsRequest, DSResponse dsResponse, DataSource ds) throws Exception {
		Map jsResponse = dsResponse.getJSResponse();
		Object data = jsResponse.get("data");
		
		if (ds == null || dsResponse.getBypassDataFilter()) return data;
		
		// Already-filtered data goes to the request-less overload, so consolidated outputs and
		// dropped fields don't apply to it.
		if (data instanceof JSONFilter) {
			return filterDSResponseData(dsResponse, ds);
		}

		boolean dropExtraFields = config.getBoolean("DSResponse.dropExtraFields", false);

		if (dsResponse.getDropExtraFields() != null) {
			dropExtraFields = dsResponse.getDropExtraFields();
			log.debug("DMI response, dropExtraFields: " + dropExtraFields);
		} else {
			if (ds.dropExtraFieldsDefined()) {
				dropExtraFields = ds.dropExtraFields();
			}
			log.debug("non-DMI response, dropExtraFields: " + dropExtraFields);
		}
		
		DataSourceBeanFilter filter = new DataSourceBeanFilter(ds, 
			dsRequest.getConsolidatedOutputs(), 
			dsRequest.getDroppedFields(), dropExtraFields, true);

		return new JSONFilter(data, filter);
	}
	
	/**
	 * Writes the response for the whole queue once every request has one. Modes are checked in
	 * order: custom (nothing written), download, export, then the default structured output. Any
	 * exception runs onFailure() before being rethrown. The finally block frees request resources
	 * in every case.
	 */
	private void completeResponse() throws Exception {
		try {
			// The response is written elsewhere
			if (responseIsCustom) return;
	
			// Stream a binary field value back as a file download
			if (isDownload) {
				// Only the first request is used; isDownload means some request in the queue asked
				// for a download.
				DSRequest dsRequest = (DSRequest)getRequests().get(0);
				String fileName = dsRequest.getDownloadFileName();
				String fieldName = dsRequest.getDownloadFieldName();
				DataSource ds = dsRequest.getDataSource();
				DSField field = ds.getField(fieldName);
				String fieldMimeType = field.getMimeType();
				if (fieldMimeType != null) {
					context.setContentType(fieldMimeType);
				} else {
					String mimeType = ServletTools.mimeTypeForContext(context);
					if (mimeType != null) context.setContentType(mimeType);
				}
				
				DSResponse dsResponse = (DSResponse)responseMap.get(dsRequest);
				Object dataObj = dsResponse.getData();
	
				Map data = dsResponse.getRecord();
				if (data == null) {
					log.warn("dsResponse.getRecord() returned null when attempting to process a data member of type "+ (dataObj == null ? "null" : dataObj.getClass().getName()) +". Can't continue.");
					// a failed download answers with an error status, not an empty success
					if (dsResponse.getStatus() != DSResponse.STATUS_SUCCESS) context.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}
	
	
				String nativeName = field.getNativeName();
				if (nativeName == null) nativeName = fieldName;
				Object lengthObj;
				long contentLength = 0;
				// The size comes from a companion filesize field keyed by the native name. Without
				// it, or when it is 0, no Content-Length header is set.
				if ((lengthObj = data.get(ds.getFilesizeField(nativeName))) != null) {
					contentLength = Long.valueOf(lengthObj.toString());
				}
				Object binaryObj = data.get(fieldName);
				if (!ISCBinaryValue.isBinary(binaryObj)){
					log.warn("dsResponse.getData().get(\""+fieldName+"\") returned "+ (binaryObj == null ? "null" : " an instance of " + binaryObj.getClass().getName()) + " when we were expecting an InputStream, Byte[] or byte[]. Can't continue.");
					return;
				}
	
				String fileNameEncoding;
				if (fileName != null) fileNameEncoding = encodeParameter("fileName", fileName);
				else 			fileNameEncoding = "";
				// Only operationType downloadFile is sent as an attachment; other operations are
				// shown inline.
				if (dsRequest.getOperationType().equals("downloadFile"))
					context.response.addHeader("content-disposition", "attachment; " + fileNameEncoding);
				else
					context.response.addHeader("content-disposition", "inline; " + fileNameEncoding);
	
				if (contentLength > 0) context.response.setContentLength((int)contentLength);
	
				OutputStream os = context.response.getOutputStream();

				ISCBinaryValue.copyToOutputStream(binaryObj, os);
				
				os.flush();
				return;
			}
	
			// Do an export
			// ---------------------------------------------------------------------------------------------+
			if (isExport) {
				DSRequest dsRequest = (DSRequest)getRequests().get(0);
				
				DSResponse dsResponse = (DSResponse)responseMap.get(dsRequest);
                // An exportAs set on the response by server code is accepted. Only the client's
                // value is checked, and an empty string on the response counts as unset.
                if ( (dsResponse.getExportAs() == null || "".equals(dsResponse.getExportAs())) && "json".equals(dsRequest.getExportAs())) {
                    // The client may not request exportAs: 'json' on its own; it must come from an
                    // operationBinding that specifies it.
                    DataSource ds = dsRequest.getDataSource();
                    Map opBinding = ds.getOperationBinding(dsRequest);
                    if (opBinding == null || !"json".equals(opBinding.get("exportAs"))) {
                        String err = "For security reasons, client is not allowed to specify exportAs: 'json'.  Either use a different format or create an operationBinding that specifies exportAs: 'json' instead.";
                        log.warn(err);
                        // The error text is written raw, without the RPC markers, and the regular
                        // response is skipped.
                        context.out().write(err);
                        return;
                    }
                }
	
				dsRequest.copyExportSettingsToResponse(dsResponse);
	
				// on a failed export, send the failed response to the client
				if (dsResponse.getStatus() != DSResponse.STATUS_SUCCESS) {
					JSTranslater jsTrans = JSTranslater.instance();
					jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                    jsTrans.enablePrettyPrinting(prettyPrintResponse);
					jsTrans = setEnumProperties(jsTrans);
					ValidationContext vc = new ValidationContext();
					vc.setDSRequest(dsRequest);
					jsTrans.setTypeLookupVC(vc);
					List responseList = new ArrayList();
					responseList.add(dsResponse.getJSResponse());
					context.out().write(structuredRPCStart);
					jsTrans.toJS(responseList, context.out());
					context.out().write(structuredRPCEnd);
						return;
				}
				
				// Not exporting to the client, nor to a plain file: optionally send the response data
				if (!dsResponse.shouldExportToClient() && (!dsResponse.shouldExportToFilesystem() || dsResponse.getExportTo() != null)) {
					if (dsResponse.shouldSendExportResponse()) {
						JSTranslater jsTrans = JSTranslater.instance();
						jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                        jsTrans.enablePrettyPrinting(prettyPrintResponse);
						jsTrans = setEnumProperties(jsTrans);
						ValidationContext vc = new ValidationContext();
						vc.setDSRequest(dsRequest);
						jsTrans.setTypeLookupVC(vc);
						
						DSResponse clientResponse = new DSResponse();
						clientResponse.setStatus(DSResponse.STATUS_SUCCESS);
						clientResponse.setData(dsResponse.getData());
						List responseList = new ArrayList();
						responseList.add(clientResponse.getJSResponse());
						context.out().write(structuredRPCStart);
						jsTrans.toJS(responseList, context.out());
						context.out().write(structuredRPCEnd);
					}
				}
				else {
	
				List data = new ArrayList();
				// Collect the data as a list or iterator
				Iterator iterator = null;
				Object initData = dsResponse.getData();
				// A List is used as is and an array is copied. An Iterator is streamed without
				// being collected. Any other value, null included, becomes a one-element list.
				if (initData instanceof List) data = (List)initData;
				else if (initData instanceof Object[]) {
					Object[] arr = (Object[])initData;
					for (int i = 0; i < arr.length; i++) data.add(arr[i]);
				}
				else if (initData instanceof Iterator) iterator = (Iterator) initData;
				// otherwise treat it as a single object
				else data.add(initData);
	
				Map fieldMap = dsResponse.getExportFieldTitles();
				// Without titles from the response, fieldMap maps each field to its own name.
				boolean receivedTitleMap = true;
				if (fieldMap == null) {
					fieldMap = new HashMap();
					receivedTitleMap = false;
				}
	
				DataSource ds = dsResponse.getDataSource() != null? dsResponse.getDataSource() : dsRequest.getDataSource();
				List fieldNames = ds != null ? ds.getFieldNames() : dsResponse.getExportFields();
	
				// Sort out the fields we're interested in and their titles.
				List exportFields = dsResponse.getExportFields();
				if (exportFields == null) {
					exportFields = fieldNames;
				}
				Map exportFieldTitles = dsResponse.getExportFieldTitles();
	
				Map exportOtherFields = (Map)dsResponse.getParameter("exportOtherFields");
				if (exportOtherFields == null) {
					exportOtherFields = new HashMap();
				}
	
				String exportAs = dsResponse.getExportAs();
				if (exportAs != null){ exportAs = exportAs.toLowerCase(); }
	
				String lineBreakStyle = dsResponse.getLineBreakStyle();
				if (lineBreakStyle != null){ lineBreakStyle = lineBreakStyle.toLowerCase(); }
	
				String separatorChar = dsResponse.getExportTitleSeparatorChar();
	
				// Title precedence: exportOtherFields, then exportFieldTitles, then the field's
				// exportTitle, then its title, then the name. Hidden fields and fields unknown to
				// the DataSource keep the name.
				for (int i = 0; i < exportFields.size(); i++) {
					String fieldName = (String)exportFields.get(i);
					String fieldTitle = (String)exportOtherFields.get(fieldName);
					if (fieldTitle == null){ 
						fieldTitle = exportFieldTitles != null ? (String)exportFieldTitles.get(fieldName) : null;
					}
					// Without an explicit title, fall back to the field's exportTitle or title, else its name
	                if (fieldTitle == null){ 
					    fieldTitle = fieldName;					
						if (ds != null) {
							DSField field = ds.getField(fieldName);
							// hidden fields keep their name as title
							if (field != null && !field.getBoolean("hidden")) { 
								fieldTitle = field.getProperty("exportTitle") != null ? field.getProperty("exportTitle") : field.getTitle();
							}
						}
					}
	
					if (exportAs.equals("xml")){
						// Replace characters invalid in XML tags with the separator character.
						if (separatorChar == null){ separatorChar = ""; }
						if (fieldTitle == null){ fieldTitle = fieldName; }
						// For "Unit Price ($)" with separator "_" this gives "Unit_Price____".
						// With no separator the characters are dropped, giving "UnitPrice".
						fieldTitle = fieldTitle.replaceAll("[$&<>() ]", separatorChar);
					}
					if (!receivedTitleMap){ fieldMap.put(fieldName, fieldName); }
					exportOtherFields.put(fieldName , fieldTitle);
				}
	
				// LinkedMap keeps the settings in insertion order for DataExport.
				Map settings = new LinkedMap();
				settings.put("exportAs", exportAs);
				settings.put("lineBreakStyle", lineBreakStyle);
				settings.put("exportDelimiter", dsResponse.getExportDelimiter());
				settings.put("dataSource", ds);
				settings.put("exportFields", exportFields);
				settings.put("exportHeader", dsResponse.getExportHeader());
				settings.put("exportHeaderless", dsResponse.getExportHeaderless());
				settings.put("exportFooter", dsResponse.getExportFooter());
				settings.put("exportOtherFields", exportOtherFields);
				settings.put("exportDatesAsFormattedString", dsResponse.getExportDatesAsFormattedString());
	
				settings.put("formulaFields", dsResponse.getParameter("formulaFields"));
				settings.put("formulaRemap", dsResponse.getParameter("formulaRemap"));
				settings.put("exportDefaultBGColor", dsResponse.getParameter("exportDefaultBGColor"));

				settings.put("exportAlternateRowBGColor", dsResponse.getParameter("exportAlternateRowBGColor"));
	
				settings.put("exportRowBGColors", dsResponse.getParameter("exportRowBGColors"));
				settings.put("exportColumnBGColors", dsResponse.getParameter("exportColumnBGColors"));
				
				settings.put("exportRawValues", dsResponse.getParameter("exportRawValues"));
				settings.put("exportCurrencySymbol", dsResponse.getParameter("exportCurrencySymbol"));
				settings.put("exportHeaderHeight", dsResponse.getParameter("exportHeaderHeight"));
				settings.put("exportHeaderSpans", dsResponse.getParameter("exportHeaderSpans"));
				settings.put("exportFieldPixelWidths", dsResponse.getParameter("exportFieldPixelWidths"));
				settings.put("exportWidthScale", dsResponse.getParameter("exportWidthScale"));
				settings.put("exportWrapHeaderTitles", dsResponse.getParameter("exportWrapHeaderTitles"));
				settings.put("exportAlignments", dsResponse.getParameter("exportAlignments"));

				DataExport de = DataExport.getDataExport(settings, dsRequest);
	
				OutputStream fileStream = null;
				OutputStream clientStream = null;
	
				String fileName = dsResponse.getExportFilename();
				if (fileName == null) fileName = "export";
				// Only a name without any dot gets an extension. "report" with csv becomes
				// "report.csv", and ooxml maps to xlsx. "data.v2" is left as is.
				if (fileName.indexOf(".") == -1){
					fileName = fileName + "." + (exportAs.equals("ooxml") ? "xlsx" : exportAs);
				}
				// prepend the export location if it exists.
				String qname = config.getPath("export.location");
	
				// The path is export.location, exportPath and the file name, with '/' inserted
				// after non-empty parts. For example, "/data", "q1" and "report.csv" give
				// "/data/q1/report.csv". With neither location nor path, the bare name is opened
				// relative to the working directory.
				if (dsResponse.shouldExportToFilesystem()) {
					if (qname == null) qname = "";
					if (!qname.endsWith("/") && qname.length() > 0) qname += "/";
					String path = dsResponse.getExportPath();
					if (path != null) qname += path;
					if (!qname.endsWith("/") && qname.length() > 0) qname += "/";
					if (fileName != null) qname += fileName;
					fileStream = new BufferedOutputStream(new FileOutputStream(qname));
				}
	
				if (dsRequest.shouldExportToClient()) {
					String fileNameEncoding = encodeParameter("fileName", fileName);
					context.setContentType(DataExport.getMimeTypeForFormat(exportAs));
					if (dsResponse.getExportDisplay().equals("download")){
						context.response.addHeader("content-disposition", "attachment; " + fileNameEncoding);
					}
					else {
						context.response.addHeader("content-disposition", "inline; " + fileNameEncoding);
					}
	
					// When the file also receives the export, the client copy goes to
					// clientStream. Otherwise the response stream is the only target and takes
					// fileStream's place.
					if (fileStream == null) fileStream = new BufferedOutputStream(context.response.getOutputStream());
					else clientStream = new BufferedOutputStream(context.response.getOutputStream());
				}
	
				if (iterator == null) {
					iterator = data.iterator();
				}
	
				try {
					de.exportResultSet(iterator, fieldMap, fileStream, clientStream, dsResponse);
				} finally {
					if (dsResponse.shouldExportToFilesystem()) {
						if (fileStream != null) {
							fileStream.flush();
							fileStream.close();
						}
					}
				}

				// When nothing went to the client, tell it where the export was written
				if (!dsRequest.shouldExportToClient() && !dsRequest.getExportObjectCalled()) {
					// A request that already called exportObject gets no confirmation here.
					JSTranslater jsTrans = JSTranslater.instance();
					jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                    jsTrans.enablePrettyPrinting(prettyPrintResponse);
					jsTrans = setEnumProperties(jsTrans);
					ValidationContext vc = new ValidationContext();
					vc.setDSRequest(dsRequest);
					jsTrans.setTypeLookupVC(vc);
	
					DSResponse clientResponse = new DSResponse();
					clientResponse.setStatus(DSResponse.STATUS_SUCCESS);
					clientResponse.setData("Successfully exported " + qname);
					List responseList = new ArrayList();
					responseList.add(clientResponse.getJSResponse());
					context.out().write(structuredRPCStart);
					jsTrans.toJS(responseList, context.out());
					context.out().write(structuredRPCEnd);
				}
			}


			// Continue with a regular response only if not exporting to the client
			// and the request asks for a regular DSResponse.
			if (dsRequest.shouldExportToClient() || !dsRequest.sendRegularDSResponse()) return;
			}
	
			// DEFAULT LOGIC: write the responses for all operations in the queue
			// ------------------------------------------------------------------------------------------------------+
	
			boolean isXMLHttp = context.response != null && isXmlHttp(context.request);
			
	
			// SEND RESPONSE HTTP HEADERS
			// ------------------------------------------------------------------------------------------------------+
			try {
				// Header failures are only logged, so the body is still written.
				context.setNoCacheHeaders();
			} catch (Exception e) {
				log.warn(e.toString());
			}
	
			try {
				// xmlHttp responses are read as text; iframe responses must be HTML. The charset
				// is appended only when non-blank, e.g. text/html; charset=UTF-8.
				String contentType = isXMLHttp ? "text/plain" : "text/html";
				if (charset!=null && !charset.trim().equals("")) contentType += "; charset=" + charset;
				context.setContentType(contentType);
				log.debug("Content type for RPC transaction: " + contentType);
			} catch (Exception e) {
				log.warn(e.toString());
			}
	
			// Buffer the output when client output logging is enabled and results aren't streamed
			// ------------------------------------------------------------------------------------------------------+
			Writer out;
			// The buffer lets the size, and with devenv the full text, be logged. It is copied to
			// the real output at the end.
			if(config.getBoolean("IDACall.showClientOutput",false) && (getDSRequest(true) == null || !getDSRequest(true).shouldStreamResults()))
				out = new StringWriter();
			else 
				out = context.out();
	
			// Invoke the completion callbacks (onFailure / onSuccess) before outputting the result.
			boolean failure = queueHasFailures();
			boolean partialCommit = false;
			try {
				if (failure) onFailure();
				else onSuccess();
			} catch (PartialCommitException pce) {
				// A partial commit still produces the regular response; other callback errors are
				// only logged.
				partialCommit = true;
			} catch (Exception e) {
				log.warn(DataTools.getStackTrace(Reflection.getRealTargetException(e)));
			}
	
			// STRUCTURE RESULTS TO BE PASSED BACK TO THE CLIENT
			// ------------------------------------------------------------------------------------------------------+
			long rpcCompletionTimestamp = System.currentTimeMillis();
	
	
			List orderedResponseList = new ArrayList();
			Iterator i = requests.iterator();
			while (i.hasNext()) {
				Object request = i.next();
				Object response = this.responseMap.get(request);
				// Every queued request must have a response by now. A missing one aborts the write
				// and runs onFailure() in the catch below.
				if (response == null) throw new Exception("No response for request: " + request.toString());
	
				if (response instanceof RPCResponse) {
					Map payload = new HashMap();
					payload.put("data", ((RPCResponse) response).getData());
					payload.put("status", new Integer(((RPCResponse) response).getStatus()));
					orderedResponseList.add(payload);
	
					if (((RPCResponse) response).getStatus() < 0) failure = true;
				}
				else if (response instanceof DSResponse) {
					DSResponse dsResponse = (DSResponse)response;
					if (dsResponse.wantsConnectionClosed()) this.closeConnection = true;
					if (dsResponse.getStatus() < 0) failure = true;

					Map jsResponse = dsResponse.getJSResponse(true);
	
					DSRequest dsRequest = (DSRequest)request;
					DataSource ds = dsRequest.getDataSource();
					if (ds != null) {
						// Only requests with a DataSource get their data wrapped in a filter;
						// others are sent as returned.
						Object data = filterDSResponseData(dsRequest, dsResponse, ds);
						jsResponse.put("data", data);
					}
					if (dsRequest.trackTimings()) {
						// close the "RPCManager processing" entry and add a serialization entry
						Map timing = (Map)jsResponse.get("timing");
						if (timing != null) {
							List topLevelChildren = (List)timing.get("children");
							if (topLevelChildren != null) {
								for (int k = 0; k < topLevelChildren.size(); k++) {
									Map entry = (Map)topLevelChildren.get(k);
									// Only the first entry named RPCManager processing is closed,
									// at the time structuring began. The serialization entry
									// starts there too and ends with a marker instead of a fixed
									// time.
									if ("RPCManager processing".equals(entry.get("name"))) {
										entry.put("end", rpcCompletionTimestamp);
										break;
									}
								}								
							}
							
							Map serialize = new LinkedMap();
							serialize.put("name", "DSResponse serialization");
							serialize.put("start", rpcCompletionTimestamp);
							serialize.put("end", new CurrentMillisMarker());
							topLevelChildren.add(serialize);
							timing.put("end", new CurrentMillisMarker());
						}
					}
	  				orderedResponseList.add(jsResponse);
				}
			}
	
			// OUTPUT CONTENT
			// ------------------------------------------------------------------------------------------------------+
	
			DSRequest dsReq = getDSRequest(true);
			// Plain form posts get an HTML page with the results in a textarea. xmlHttp and REST
			// requests get the bare payload.
			if (!isXMLHttp && !isREST(dsReq)) {
				iframeWrite(out, true, orderedResponseList);
			} else {
				if (isREST(dsReq)) {
					// A REST call with jsCallback is still wrapped in the iframe page, and its
					// content type is reset to text/html at the end.
					if (jsCallback != null) writeIframePrefix(out, this, null, null);
					// The JSON prefix/suffix wrapping applies only to non-xmlHttp JSON REST
					// responses with wrapJSONResponses set.
					if (!isXMLHttp && dsReq.getWrapJSONResponses() && "json".equalsIgnoreCase(dsReq.getDataFormat())) {
						out.write(dsReq.getJsonPrefix());
					}
				} else {
					out.write(structuredRPCStart);
				}
				JSTranslater jsTrans = JSTranslater.instance();
	
				jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
                jsTrans.enablePrettyPrinting(prettyPrintResponse);
				jsTrans = setEnumProperties(jsTrans);
				ValidationContext vc = new ValidationContext();
				vc.setDSRequest(dsReq);
	
				// encode binary fields so they are sent as strings
				vc.setEncodeBinaryFields(true);
				jsTrans.setTypeLookupVC(vc);
				// trimMilliseconds precedence: the DataSource setting first, then, for REST only,
				// the global rest.trimMilliseconds, which defaults to false.
				Boolean trimMillis = null;
				if(dsReq != null && dsReq.getDataSource() != null){
					if(dsReq.getDataSource().getConfig().containsKey("trimMilliseconds")){
						trimMillis = DataTools.getBooleanObject(dsReq.getDataSource().getConfig(), "trimMilliseconds");
						jsTrans.setTrimMilliseconds(trimMillis);
					}
				}
				if (isREST(dsReq)) {
					jsTrans.strictJSONMode();
					jsTrans.setWriteXMLSchemaDate(true);
					
					if(trimMillis == null){ //if the setting is not on the datasource,  check the global config.
						trimMillis = config.getBoolean("rest.trimMilliseconds", false);
						jsTrans.setTrimMilliseconds(trimMillis);
					}
					if ("json".equalsIgnoreCase(dsReq.getDataFormat())) {
						// JSON REST shape: one response gives {response: {...}}, and several give
						// [{response: ...}, {response: ...}].
						if (orderedResponseList.size() > 1) {
							 List restList = new ArrayList();
							 for (int index = 0; index < orderedResponseList.size(); index++) {
								 Map restContainer = new LinkedMap();
								 restContainer.put("response", orderedResponseList.get(index));
								 restList.add(restContainer);
							 }
							 jsTrans.toJS(restList, out);
						} else {
							Map restContainer = new LinkedMap();
							restContainer.put("response", orderedResponseList.get(0));
							jsTrans.toJS(restContainer, out);
						}
					} else {
						StringWriter sw = new StringWriter();
						sw.write("<?xml version=\"1.0\"?>\n");
						if (orderedResponseList.size() > 1) {
							sw.write("<responses>\n");
						}
						// This walks requests rather than orderedResponseList and casts each entry
						// to DSRequest, so an XML REST queue must hold only DSRequests.
						for (int index = 0; index < requests.size(); index++) {
							dsReq = (DSRequest) requests.get(index);
							DSResponse response = (DSResponse) responseMap.get(dsReq);
							response.setDataSource(dsReq.getDataSource());
							sw.write("<response>\n");
							sw.write("<status>" + response.getStatus() + "</status>\n");
							
							//If this response was queued, include information about it's queueStatus 
							Object queueStatus = response.getProperty("queueStatus");
							// queueStatus is 0 or -1, as set by onSuccess() or onFailure().
							if(queueStatus != null){
								sw.write("<queueStatus>"+queueStatus+"</queueStatus>");
							}
							
							if (response.statusIsSuccess()) {						
								sw.write("<startRow>" + response.getStartRow() + "</startRow>\n");
								sw.write("<endRow>" + response.getEndRow() + "</endRow>\n");
								sw.write("<totalRows>" + response.getTotalRows() + "</totalRows>\n");
	
								for (String propKey : response.getSetPropsList()) {
									Object value = response.getProperty(propKey);
									String strValue;
									// Booleans and numbers are written raw and strings
									// XML-escaped. ISCDate is written as yyyy-MM-dd, ISCTime as
									// HH:mm:ss, and other Dates as UTC yyyy-MM-dd'T'HH:mm:ss with
									// no zone suffix. The first matching branch wins.
									if (value instanceof Boolean || value instanceof Number) {
										strValue = value.toString();
									} else if (value instanceof String) {
										strValue = XML.quoteXMLString((String) value, false);
									} else if (value instanceof ISCDate) {
										java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
										strValue = df.format((ISCDate) value);
									} else if (value instanceof ISCTime) {
										java.text.DateFormat df = new SimpleDateFormat("HH:mm:ss");
										strValue = df.format((ISCTime) value);
									} else if (value instanceof Date) {
										java.text.DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
										df.setTimeZone(TimeZone.getTimeZone("UTC"));
										strValue = df.format((Date)value);
									} else {
										strValue = "Invalid value type: " + value.getClass().getName();
									}
									
									sw.write("<" + propKey + ">" + strValue + "</" + propKey + ">");
								}
								
								sw.write("<data>\n");
	
								XML.recordsToXML("record", response.getRecords(vc), sw, false, dsReq);
								sw.write("</data>\n");
							} else {
								// Failed responses carry the error report instead of rows.
								XML.recordToXML("errors", response.getErrorReport(), sw, false, dsReq);
							}
							sw.write("</response>\n");
						}
						if (orderedResponseList.size() > 1) {
							sw.write("</responses>");
						}
						out.write(sw.toString());
					}
				} else {
					// Non-REST output uses strict JSON only when the request asks for it.
					if (dsReq != null) {
						if (dsReq.getUseStrictJSON()) jsTrans.strictJSONMode();
					}
					jsTrans.toJS(orderedResponseList, out);
				}
				if(isREST(dsReq)){
					if (!isXMLHttp && dsReq.getWrapJSONResponses() && "json".equalsIgnoreCase(dsReq.getDataFormat())) {
					    out.write(dsReq.getJsonSuffix());
					}
					if ("json".equalsIgnoreCase(dsReq.getDataFormat())) {
						context.response.setContentType("application/json");
					} else {
						context.response.setContentType("text/xml");
					}
					if (jsCallback != null) {
						context.response.setContentType("text/html");
						writeIframePostfix(out);
					}
				} else {
					out.write(structuredRPCEnd);
				}
			}
	
			out.flush();
			
			if(out instanceof StringWriter){
				String output = out.toString();
				int outputSize = output.length();
				log.debug("Uncompressed result size: " + outputSize + " bytes");
				// now write the buffered output to the client stream.
				context.out().write(output);	
				context.out().flush();
				if(config.getBoolean("devenv",false)){
					log.debug("Output to client", output);
				}
			}
		} catch (Exception e) {
			try {
				// onFailure() errors are only logged, so the original exception is the one
				// rethrown.
				onFailure();
			} catch (Exception failureEx) {
				log.warn(DataTools.getStackTrace(Reflection.getRealTargetException(failureEx)));
			}
	
			throw e;
		} finally {
			Iterator i = requests.iterator();
			while (i.hasNext()) {
				Object request = i.next();
				if (request instanceof DSRequest) {
					DSRequest dsRequest = (DSRequest) request;
					// Requests flagged free-on-execute are skipped here. Queue resources are freed
					// for every DSRequest.
					if(!dsRequest.getFreeOnExecute()) dsRequest.freeResources();

					// free queue resources even in error cases
					dsRequest.freeQueueResources();
				}
			}
			freeRPCResources();
		}
	}

	/**
	 * Frees DSRequests added through addAssociatedRequest() that are not themselves in the queue.
	 */
	protected void freeRPCResources() {
		Iterator<DSRequest> i = associatedRequests.iterator();
		while (i.hasNext()) {
			DSRequest associatedRequest = i.next();
			// requests in the queue were already freed
			if (requests.contains(associatedRequest)) continue;
			
			associatedRequest.freeResources();
			associatedRequest.freeQueueResources();
		}
	}

	/** Are there any failures in the request queue?
	 *
	 * @return true if there are failures.
	 **/
	public boolean queueHasFailures() {
		// Any negative status counts as a failure; requests without a response are ignored.
		Iterator i = requests.iterator();
		while (i.hasNext()) {
			Object req = i.next();
			Object resp = responseMap.get(req);
			if (resp instanceof RPCResponse &&
				((RPCResponse)resp).getStatus() < 0) {
				return true;
				}
			if (resp instanceof DSResponse && 
				((DSResponse)resp).getStatus() < 0) {
				return true;
				}
		}
		return false;
	}

	/** Inform all participants in the request queue via failure callback.
	 *
	 * @throws Exception
	 */
	protected void onFailure() throws Exception {
		onFailure(null);
	}
	
	/** Inform all or select participants in the request queue via failure callback.
	 *
	 * @param testDS Select DataSource to inform, skipping others.
	 * @throws Exception
	 */
	protected void onFailure(DataSource testDS) throws Exception {
		// First pass: decide whether a failed request (or, with testDS, any request of that
		// DataSource) is part of a transaction.
		boolean transactionalFailure = false;
		Iterator i = requests.iterator();
		while (i.hasNext()) {
			Object obj = i.next();
			if (!(obj instanceof DSRequest)) continue;
			DSRequest req = (DSRequest)obj;
            BasicDataSource ds = (BasicDataSource)req.getDataSource();
            if(testDS != null && ds != null && !ds.getName().equals(testDS.getName()))
                continue;
			DSResponse resp = getResponse(req);
			// With a testDS, every request of that DataSource counts, failed or not, and requests
			// with no DataSource also pass the name filter above. Without a testDS, only failed
			// responses are examined. A request with unsettled transaction membership still counts
			// when its DataSource would auto-join and either auto-start a transaction or follow an
			// earlier update in the queue.
			if (testDS != null || (resp != null && resp.getStatus() < 0)) {
				if (req.isPartOfTransaction()) {
					transactionalFailure = true;
					break;
				}
				else if (!req.isPartOfTransactionKnown() && ds != null && ds.shouldAutoJoinTransaction(req) &&
						(ds.shouldAutoStartTransaction(req, true) || requestQueueIncludesPriorUpdate(req))) {
					transactionalFailure = true;
					break;
				}
			}
		}

		// Mark the queue failure on each DSResponse, and fail successful responses in the transaction
		Iterator responseIterator = requests.iterator();
		while (responseIterator.hasNext()) {
			Object obj = responseIterator.next();
			if(obj instanceof DSRequest){
				DSResponse resp = getResponse((DSRequest)obj);
				// Every DSResponse gets queueStatus -1, transactional or not. The XML REST output
				// writes this value.
				resp.setProperty("queueStatus", -1);
				if (!transactionalFailure) continue;
				
				DSRequest req = (DSRequest) obj;
				if (testDS != null && testDS instanceof BasicDataSource &&
					req.getDataSource() instanceof BasicDataSource) {
					// Transaction objects are compared by identity, so only requests sharing
					// testDS's exact transaction are failed.
					Object testDSTransaction = ((BasicDataSource) testDS).getTransactionObject(req);
					Object requestTransaction = ((BasicDataSource) req.getDataSource()).getTransactionObject(req);
					
					// Only touch requests sharing the failed transaction.
					if (testDSTransaction != requestTransaction) continue;
				}

				if (req.isPartOfTransaction()) {
					if (resp != null && resp.getStatus() == DSResponse.STATUS_SUCCESS) {
						// Successful responses inside the failed transaction become status -10.
						// Any negative status counts as a failure elsewhere in this class.
						resp.setStatus(-10);
					}
				}
			}
		}

		// DataSource callbacks go first, in registration order
		ArrayList list = new ArrayList();
		// Each DataSource is inserted at the next front slot, so DataSources run first in
		// registration order, ahead of all other callbacks. For example, [A, ds1, B, ds2] becomes
		// [ds1, ds2, A, B].
		int dsPosition = 0;
		Iterator callbackIterator = this.callbacks.iterator();
		while (callbackIterator.hasNext()) {
			
			Object obj = callbackIterator.next();
			
			if (obj instanceof DataSource) {
				list.add(dsPosition++, obj);
			} else {
				list.add(obj);
			}
		}
			
		Iterator orderedIterator = list.iterator();				
		
		while (orderedIterator.hasNext()) {
			RPCManagerCompletionCallback callback = (RPCManagerCompletionCallback) orderedIterator.next();
            // With a testDS, only inform that DataSource (non-DataSource callbacks are always informed)
            if(testDS != null && callback instanceof DataSource &&
               !((DataSource) callback).getName().equals(testDS.getName()))
                continue;
			
			// Rethrowing with a testDS stops the remaining callbacks; onSuccess() catches and logs
			// it.
			try {
				callback.onFailure(this, transactionalFailure);
			} catch (Exception e) {
				// without a testDS, log and let the remaining callbacks run; otherwise rethrow
				if (testDS == null){
					log.warn("Exception thrown during onFailure processing", e);
				}else{
					throw e;
				}
			}
		}			
	}

	
	protected void onSuccess() throws Exception {
		Iterator i = requests.iterator();
		while (i.hasNext()) {
			Object requestObj = i.next();
			if (requestObj instanceof DSRequest) {
				DSRequest dsRequest = (DSRequest)requestObj;
				DSResponse dsResponse = getResponse(dsRequest);
				dsResponse.setProperty("queueStatus", 0);
			}
		}
		List partialCommits = new ArrayList();

		// DataSource callbacks go first, in registration order
		ArrayList list = new ArrayList();
		// Same ordering as onFailure(): DataSource callbacks first, each group in registration
		// order.
		int dsPosition = 0;
		Iterator callbackIterator = this.callbacks.iterator();
		while (callbackIterator.hasNext()) {
			Object obj = callbackIterator.next();
			if (obj instanceof DataSource) {
				list.add(dsPosition++, obj);
			} else {
				list.add(obj);
			}
		}
			
		Iterator orderedIterator = list.iterator();				
		while (orderedIterator.hasNext()) {
			RPCManagerCompletionCallback callback = (RPCManagerCompletionCallback) orderedIterator.next();
			String warning;
			try {
				// A failing callback does not stop the others. Every failure is recorded and
				// reported together after the loop.
				callback.onSuccess(this);
			} 
			catch (Exception e) {
				warning = "Exception thrown during onSuccess processing in class " + callback.getClass().getName();
				if (callback instanceof DataSource) {
					warning += (" (DataSource " + ((DataSource)callback).getName() + ")" +
								" - changes might not have been committed");
					partialCommits.add("DataSource " + ((DataSource)callback).getName());
					log.warn(warning, e);

					// A failing DataSource gets a failure callback for its own requests
					try {
						// Fails only the requests sharing this DataSource's transaction. Other
						// DataSource callbacks are skipped, but non-DataSource callbacks are still
						// told.
						onFailure((DataSource)callback);
					} catch (Exception e2) {
						log.warn("Exception thrown during onFailure processing invoked to handle a failure detected " +

								"during onSuccess", e2);
					}
				}
				else {
					partialCommits.add(callback.getClass().getName());
					log.warn(warning, e);
				}
			}
		}

		if (partialCommits.size() > 0) {
			// completeResponse() catches this type apart from other exceptions, so the regular
			// response is still written.
			throw new PartialCommitException("Some callbacks failed during onSuccess processing - changes might not have been committed.  Failing classes: " + partialCommits.toString());
		}
	}

	
	/** Base64-encodes, in every DSResponse record, the values of fields that should be encoded
	in the response: Files, InputStreams and byte arrays are replaced by encoded strings.

	@throws Exception mostly on failure to read bytes from stream.
 	**/
	public void encodeBinaryStreams() throws Exception {
		Iterator i = requests.iterator();

		// Process each response
		while (i.hasNext()) {
			Object request = i.next();
			if (!(request instanceof DSRequest)) continue;

			DSResponse resp = getResponse((DSRequest)request);
			
			DataSource ds = resp.getDataSource();
			List data = null;
			
			// We can't do anything if we don't have a DataSource.
			if (ds != null) {
				// Check which fields want their data encoded.
				List fields = ds.getFields();

				Iterator j = fields.iterator();

				// check each field for encoding
				while (j.hasNext()) {
					DSField field = (DSField)j.next();
					
					if (field == null || !field.shouldEncodeInResponse()) continue;

					// Records are fetched once per response, and only when some field needs
					// encoding.
					if(data == null) data = resp.getRecords();
					// Get each record
					Iterator k = data.iterator();
					while (k.hasNext()) {
						Map record = (Map)k.next();
						if (record == null) continue;
						
						Object value = record.get(field.getName());
						// A File is opened and then read like any InputStream.
						if(value instanceof File) value = new FileInputStream((File)value);
						if (value instanceof InputStream) {
							String encoded = DataTools.base64Encode((InputStream)value);
							record.put(field.getName(), encoded);
						} else if (value instanceof byte[]) {
							String encoded = DataTools.base64Encode((byte[])value);
							record.put(field.getName(), encoded);
						}
					}
				}
			}
		}
	}

	public DSResponse getResponse(DSRequest req) {
		Object resp = responseMap.get(req);
		if (resp instanceof DSResponse) return (DSResponse)resp;
		return null;
	}

	public DSResponse findLastResponse(String dsName, String opType) {
		return findResponse("last", dsName, opType);
	}
	
	public DSResponse findFirstResponse(String dsName, String opType) {
		return findResponse("first", dsName, opType);
	}

	public RPCResponse getResponse(RPCRequest req) {
		Object resp = responseMap.get(req);
		if (resp instanceof RPCResponse) return (RPCResponse)resp;
		return null;
	}

	private JSTranslater setEnumProperties(JSTranslater jsTrans)
	throws Exception {
		Object requestObj = null;
		int i = 0;
		// The comma update assigns before incrementing, so the loop ends holding the first
		// DSRequest, or the last entry when there is none.
		for (; i < requests.size() && !(requestObj instanceof DSRequest); 
			requestObj = requests.get(i), i++) {}
		if (requestObj instanceof DSRequest) {
			String dsName = ((DSRequest)requestObj).getDataSourceName();
			if (dsName == null) return jsTrans;
			DataSource ds = ((DSRequest)requestObj).getDataSource();
			boolean freeDS = false;
			// A DataSource fetched here only for its enum settings is freed again in finally.
			if (ds == null) {
				ds = DataSourceManager.getDataSource(dsName, (DSRequest)requestObj);
				freeDS = true;
			}
			if (ds == null) return jsTrans;

			try {
				jsTrans.setEnumTranslateStrategy(ds.getEnumTranslateStrategy());
				jsTrans.setEnumOrdinalProperty(ds.getEnumOrdinalProperty());
				jsTrans.setEnumConstantProperty(ds.getEnumConstantProperty());
			} finally {
				if (freeDS) DataSourceManager.freeDataSource(ds);
			}
		}
		return jsTrans;
	}

	/** Encodes a header parameter as name=value, quoting the value if it is longer than
	78 characters or contains special characters.

	@param name the parameter name
	@param value the value (will be quoted if necessary)
	@return the properly encoded attribute
	*/
	public String encodeParameter(String name, String value) {
		// Quoting rule: a value of up to 78 characters with no special character gives name=value,
		// e.g. fileName=report.csv. A space or separator gives fileName="my report.csv". A longer
		// value is always quoted.
		Pattern tspecials =
			Pattern.compile("[<()@,;:/?={} >\"\\[\\]\\t\\\\]");
		Matcher matcher = tspecials.matcher(value);
		if (value.length() <= 78) {
			if (!matcher.find()) return name + "=" + value;
			else return name + "=" + "\"" + value + "\"";
		}
		return name + "=" + "\"" + value + "\"";
	}

	private void iframeWrite(Writer out, boolean structured, Object data)
	throws IOException, UnconvertableException {
		writeIframePrefix(out, this, null, null);
	
		if (structured) out.write(structuredRPCStart);
	
		// A fresh translator in textarea-quoting mode, because the text is placed inside a
		// TEXTAREA element.
		JSTranslater jsTrans = new JSTranslater();
		jsTrans.quoteForTextArea();
		jsTrans.omitNullMapValues(omitNullMapValuesInResponse);
        jsTrans.enablePrettyPrinting(prettyPrintResponse);
		try {
			jsTrans = setEnumProperties(jsTrans);
		} catch (Exception e) {
			// Enum setup errors are wrapped to fit this method's declared exceptions.
			UnconvertableException uce = new UnconvertableException();
			uce.initCause(e);
			throw uce;
		}
		jsTrans.toJS(data, out);

		if (structured) out.write(structuredRPCEnd);

		writeIframePostfix(out);
	}
	
	/** Writes the custom HTML, if any, into the iframe response. 
	*/
	private void writeCustomIFramePrefix(Writer out)
	throws IOException {
		if (customHTML != null) {
			out.write(customHTML);
		}
	}

	/** Closes the iframe response page opened by writeIframePrefix.
	 *
	 * @param out writer to write to.
	 * @throws IOException on write exception.
	 */
	public static void writeIframePostfix(Writer out)
	throws IOException {
		// Closes, in reverse order, the TEXTAREA, FORM, BODY and HTML opened by
		// writeIframePrefix().
		out.write("</TEXTAREA>");
		out.write("</FORM>\n");
	
		out.write("</BODY></HTML>");
	}

	/** Opens the iframe response page; the results are written into a textarea.
	 *
	 * @param out writer to write to.
	 * @param rpc RPCManager to process.
	 * @param context Request context for this request.
	 * @param jsCallback JS callback function to call on completion.
	 * @throws IOException on write exception.
	 */
	public static void writeIframePrefix(Writer out, RPCManager rpc, RequestContext context, String jsCallback)
	throws IOException {
		// Either context or rpc must be non-null: writeDocumentDomain() dereferences the context.
		if (context == null && rpc != null) context = rpc.getContext();
		if (jsCallback == null && rpc != null) jsCallback = rpc.jsCallback;
		out.write("<HTML>\n");
		writeDocumentDomain(out, context);
	    if (rpc != null) rpc.writeCustomIFramePrefix(out);
		// escaped for the single-quoted attribute; the browser unescapes it before running the callback
		out.write("<BODY ONLOAD='var results = document.formResults.results.value;" + XML.quoteXMLString(String.valueOf(jsCallback), true) + "'>");
	
		// white space padding before the results form
		out.write("<BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR><BR>");

		out.write("<FORM name='formResults'>");
		out.write("<TEXTAREA readonly name='results'>\n");
	}

    String serverVersion = config.getString("iscVersionNumber");
    boolean devenv = config.getBoolean("devenv", false);

	private void parseRequest() throws Exception {
		if (!isRPC(context.request)) {
			throw new Exception("Non-RPC request ignored.");
		}
		
		String clientVersion = getClientVersion(context.request);
		// devenv skips the version check. A missing client version is reported as pre-5.5b2.
		if (!devenv && (clientVersion == null || !serverVersion.equals(clientVersion))) {
			if (clientVersion == null) {
				clientVersion = "pre-5.5b2";
			}
			log.warn("client/server version mismatch.  Client is version: " + clientVersion +
					 ", server is version: " + serverVersion + 
					 " - mixing different client/server versions is generally not supported." +
					 "  If you've installed a more recent client version, try clearing" +
					 " the browser cache and reloading the page.");
		}

		Map queryParamsMap = new HashMap();
		try {
			queryParamsMap = ServletTools.parseQueryString(context.request.getQueryString());
		} catch (Exception e) {
			log.error("caught exception parsing queryParams", e);
		}
		
		String rawTransactionData = (String) queryParamsMap.get("_transaction");
        if (rawTransactionData == null) {
            rawTransactionData = context.request.getParameter("_transaction");
        }
		// An empty _transaction is answered here with a script page, followed by
		// ClientMustResubmitException. processRequest() treats that exception as handled and sends
		// nothing more.
		if (rawTransactionData == null || rawTransactionData.equals("")) {
			// empty transaction: report max post size exceeded, or ask the client to retry
			if(isXmlHttp(context.request) || "1".equals(queryParamsMap.get("isc_resubmit"))){
				Writer out = context.out();
				ServletTools.sendHTMLStart(out);
				log.warn("Detected zero-length IDA transaction: max post size exceeded.  Please see the documentation for isc.RPCResponse.STATUS_MAX_POST_SIZE_EXCEEDED");
				writeDocumentDomain(out, context);
				out.write("<SCRIPT>");
				out.write("parent.isc.RPCManager.handleMaxPostSizeExceeded(window.name);");
				out.write("</SCRIPT>");
			ServletTools.sendHTMLEnd(out);
				out.flush();
				context.response.flushBuffer();
				throw new ClientMustResubmitException("");
			}else{
				Writer out = context.out();
				ServletTools.sendHTMLStart(out);
				log.warn("Detected zero-length IDA transaction, asking client to retry.");
				log.warn("Outputting extra debug information:");
				log.warn(context.getCookiesAsString());
				log.warn(context.getHeadersAsString());
				try {
					log.warn("HTTP Query params: " + context.getParamsAsString());
				} catch (Exception e) {
					log.warn("Couldn't log params", e);
				}
				writeDocumentDomain(out, context);
				out.write("<SCRIPT>");
				out.write("parent.isc.RPCManager.retryOperation(window.name);");
				out.write("</SCRIPT>");
			ServletTools.sendHTMLEnd(out);
				out.flush();
				context.response.flushBuffer();
				throw new ClientMustResubmitException("");
			}
		}
		
		
		Object transactionData = null;
		// A leading '{' selects JSON; anything else is parsed as XML. Either way the result must
		// be a Map.
		if (rawTransactionData.trim().startsWith("{")) {
			transactionData = JSTranslater.instance().fromJS(rawTransactionData);
		} else {
			transactionData = XML.toDSRecords(new StringReader(rawTransactionData));
		}
		if (!(transactionData instanceof Map)) {
			throw new Exception("Invalid transaction format: " + (transactionData == null ? "null" : transactionData.getClass().getName()));
		}
	
		// SUCCESSFULLY DECODED TRANSACTION
		// ------------------------------------------------------------------------------------------------------+
		this.transaction = (Map)transactionData;
	
		// extract fields from the transaction
		this.jsCallback = (String)transaction.get("jscallback");
		this.transactionNum = (Long)transaction.get("transactionNum");
		
		// the transaction may override omitNullMapValuesInResponse for this queue
		Boolean nullValuesHandling = null;
		if((nullValuesHandling = (Boolean)transaction.get("omitNullMapValuesInResponse")) != null){
			this.omitNullMapValuesInResponse(nullValuesHandling.booleanValue());
		}
	
		// sort out the operations inside the transaction
		Object operationData = transaction.get("operations");
		if (!(operationData instanceof List)) {
			throw new Exception("Invalid 'operations' format" + (operationData == null ? "null" : operationData.getClass().getName()));
		}
		List operations = (List)operationData;
	
		int requestNum = 0;
		log.debug("Processing " + operations.size() + " requests.");
		Iterator i = operations.iterator();
		while (i.hasNext()) {
			requestNum++;
			Object payload = i.next();
			// Build a DSRequest if the DataSource and operation are present,
			// otherwise an RPCRequest.
			if (payload instanceof Map) {
				Map m = (Map)payload;
				// Only maps carrying both appID and operation become DSRequests. Everything else,
				// including other maps, becomes an RPCRequest.
				if (m.get("appID") != null && m.get("operation") != null) {
					if (!config.getBoolean("datasource.allowClientAdditionalOutputs", true) ) {
						m.remove("additionalOutputs");
					}

					// "where" from the client is passed on as "criteria"
					Object criteria = m.remove("where");
					if (criteria != null) m.put("criteria", criteria);

					// Built after the where/criteria rename and the additionalOutputs removal, so
					// the DSRequest sees the adjusted map.
					DSRequest dsRequest = new DSRequest(m, context, this);

					// Streaming requests keep their resources after execute; completeResponse()
					// frees them in its finally block.
					if (dsRequest.shouldStreamResults()) dsRequest.setFreeOnExecute(false);

					// For noNullUpdates DataSources, replace null criteria/values of text fields with "".
					BasicDataSource ds = (BasicDataSource)dsRequest.getDataSource();
					// Putting a value under an existing key is not a structural change for the
					// standard map types, so iterating keySet while replacing values is allowed.
					if(ds != null && DataTools.getBoolean(ds.getConfig(), "noNullUpdates")){
						Iterator keys = m.keySet().iterator();
						while(keys.hasNext()){
							Object key = keys.next();
							if(key.equals("criteria") || key.equals("values")){
								Map values = (Map) m.get(key);
								Iterator vKeys = values.keySet().iterator();
								while(vKeys.hasNext()){
									String vKey = (String)vKeys.next();
									Object value = values.get(vKey);
									if(value == null){
										DSField field = ds.getField(vKey);
										if(field != null && ds.getSimpleBaseType(field.getType()).equals("text")){
											values.put(vKey, "");
										}
									}
								}
							}
						}
					}

					// A maxRequestDebugLength of 0 disables payload logging, and a negative value
					// logs payloads whole. With the default 1024 and a 3000-character payload,
					// 1024 characters are kept and the note reports 1976 truncated.
					if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
						String payloadString = DataTools.prettyPrint(m);
						if (maxRequestDebugLength > 0 && payloadString.length() > maxRequestDebugLength)
						{
							payloadString = payloadString.substring(0, maxRequestDebugLength) +
								"....[truncated " + (payloadString.length() - maxRequestDebugLength) +
								"bytes - to change, set config param RPCManager.maxRequestDebugLength to desired max bytes (in server.properties) - zero disables/negative value allows arbitrary length messages].";
						}
						log.debug("Request #" + requestNum + " (DSRequest) payload: " + payloadString);
					}

					this.addRequest(dsRequest);
					continue;
				}
			}

			// special marker strings for null and empty string
			if (payload instanceof String) {
				if ("__ISC_NULL__".equals(payload)) {
					payload = null;
				} else if ("__ISC_EMPTY_STRING__".equals(payload)) {
					payload = "";
				}
			}
			if (log.isDebugEnabled() && maxRequestDebugLength != 0) {
				String payloadString = DataTools.prettyPrint(payload);
				if (maxRequestDebugLength > 0 && payloadString.length() > maxRequestDebugLength) {
					payloadString = payloadString.substring(0, maxRequestDebugLength) +
						"....[truncated " + (payloadString.length() - maxRequestDebugLength) +
						"bytes - to change, set config param RPCManager.maxRequestDebugLength to desired max bytes (in server.properties) - zero disables/negative value allows arbitrary length messages].";
				}
				log.debug("Request #" + requestNum + " (RPCRequest) data: " + payloadString);
			}

			RPCRequest rpcRequest = new RPCRequest(payload, this.context);
			rpcRequest.rpc = this;
			this.addRequest(rpcRequest);
		}

		// Apply an explicitly requested locale, if it is valid.
		String localeName = context.request.getParameter("locale");
		if (localeName != null) {
			Locale locale = DataTools.deriveLocaleFromName(localeName);
			if (locale == null) {
				log.warn("Locale " + localeName + " was explicitly specified on the HttpServletRequest, but it is not a valid locale name.  Ignoring.");
			}
			else if (context != null) context.setLocale(locale);
		}
	}

	/** Add an additional DSRequest to the queue. */
	public void addRequest(DSRequest req) {
		if (requests == null) {
			requests = new ArrayList();
		}
		requests.add(req);
	}
	public void addRequest(RPCRequest req) {
		if (requests == null) {
			requests = new ArrayList();
		}
		requests.add(req);
	}
	public Long getTransactionNum() {
		return this.transactionNum;
	}

	/**
	* Processes an RPC transaction for the given servlet request and response.
	* @param request HttpRequest
	* @param response HttpResponse
	*/
	public static void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		RequestTimer requestTimer = new RequestTimer(request);
		RPCManager rpc = null;
		
		try {
			RequestContext.instance(request, response);
			try {
				// The servlet is null here; the request context was created just above.
				rpc = new RPCManager(null, request, response);
			} catch (ClientMustResubmitException cmre) {
				// parseRequest() has already written and flushed the resubmit page, so nothing
				// more is sent.
				return;
			}
			rpc.processRPCTransaction();
		}
		catch (Throwable e) {
			Logger.observeThread();
			RPCManager.log.error("Error processing RPC Request: ", Reflection.getRealTargetException(e));
			ServletTools.handleServletError(response, " top-level exception", e);
		} finally {
			requestTimer.stop();
			try {
				// Flush errors are swallowed so that finally can't throw.
				response.flushBuffer();
			} catch (IOException ex) {}
		}
	}
	
	public void processRPCTransaction() throws Exception {
		log.info("Performing " + this.requestCount() + " operation(s)");

        Iterator i = getRequests().iterator();
        while (i.hasNext()) {
            Object r = i.next();
            if (r instanceof RPCRequest) {
                RPCRequest rpcRequest = (RPCRequest)r;
                // RPCRequest errors propagate. DSRequest errors become failure responses, so the
                // queue still completes and the last send() writes the response.
                send(rpcRequest, rpcRequest.execute());
            } else {
                DSRequest dsRequest = (DSRequest)r;
                try {
                	send(dsRequest, dsRequest.execute());
                } catch (Exception e) {
                	Logger.observeThread();
                	try {
                		log.error("Error executing operation: " + dsRequest.getOperation(), e);
                	} catch (Exception ex) {}
                	sendFailure(dsRequest, e);
                }
            }
        }
	}

	public DataSource getDataSource(String dsName) throws Exception {
		return getDataSource(dsName, null);
	}

	private List dataSourcesToFree = new ArrayList();
	
	public DataSource getDataSource(String dsName, DSRequest dsRequest) throws Exception {
		DataSource ds = DataSourceManager.getDataSource(dsName, dsRequest);
		// Tracked for freeDataSources(); null results aren't tracked.
		if (ds != null) dataSourcesToFree.add(ds);
		return ds;
	}
	
	public void freeDataSources() throws Exception {
		Iterator i = dataSourcesToFree.iterator();
		while(i.hasNext()) {
			DataSourceManager.free((DataSource)i.next());
		}
	}

	/**
     * Apply the `criteria` and `values` of the operationBinding to the DSRequest.
     * Template evaluation is performed on the criteria value, start and end and on the values.
     * Also marks request processing as started and sets currentDate / transactionDate in the template context.
     *
     * @param dsReq dsReq 
     * @throws Exception on exception applying values
     */
	public void applyEarlierResponseValues(DSRequest dsReq) throws Exception {
      // once set, the transaction policy can no longer be changed
      requestProcessingStarted = true;
      // Sets requestProcessingStarted, after which setTransactionPolicy() throws. currentDate is
      // refreshed on every call, while transactionDate keeps the first call's value for the whole
      // queue.
      Date currentDate = new Date();
      addToTemplateContext("currentDate", currentDate);  
      if (getFromTemplateContext("transactionDate") == null) {
			addToTemplateContext("transactionDate", currentDate);
      }
		DataSource ds = dsReq.getDataSource();
		if (ds == null) return;
		String opType = dsReq.getOperationType();
		String opId = dsReq.getOperationId();
		Map opBinding = ds.getOperationBinding(opType, opId);
		if (opBinding == null) return;
		
		Object criteriaObj = opBinding.get("criteria");
		Object valuesObj = opBinding.get("values");
		
		if (criteriaObj == null && valuesObj == null) return;
		Map params = Velocity.getStandardContextMap(dsReq);
		
		if(criteriaObj != null) {
			List criteria;
			if (criteriaObj instanceof List) criteria = (List)criteriaObj;
			else {
				criteria = new ArrayList();
				criteria.add(criteriaObj);
			}
			
			Iterator i = criteria.iterator();
			while (i.hasNext()) {
			   	Map map = (Map)i.next();

			   	String fieldName = (String)map.get("fieldName");
			   	String value = (String)map.get("value");
			   	String operator = (String)map.get("operator");
			   	String start = (String)map.get("start");
			   	String end = (String)map.get("end");

			   	if (fieldName == null) continue;

				Object evalValue = null;
				Object evalEnd = null;
				Object evalStart = null;
				
				if (!"isNull".equals(operator) && !"notNull".equals(operator)) {  // null object for isNull / notNull operators

			   		// Other operators need at least one of value, start or end; each one present
			   		// is evaluated as a template.
			   		if (value == null && start == null && end == null) {
			   			log.warn("DataSource " + ds.getID() + ", operation " + opId + ": Found a <criteria> definition for field '" + fieldName + "', operator '" + operator + "' that does not specify value, start or end - skipping");
			   			continue;
			   		}
			   		
					if (value != null) evalValue = Velocity.evaluate(value, params);
					if (start != null) evalStart = Velocity.evaluate(start, params);
					if (end != null) evalEnd = Velocity.evaluate(end, params);
				}
				dsReq.addToCriteria(fieldName, operator, evalValue, evalStart, evalEnd);
			}
		}
		
		if (valuesObj != null) {
			List values;
			if (valuesObj instanceof List) values = (List)valuesObj;
			else {
				values = new ArrayList();
				values.add(valuesObj);
			}
			
			Iterator i = values.iterator();
			while (i.hasNext()) {
			   	Map map = (Map)i.next();
			   	String fieldName = (String)map.get("fieldName");
			   	String value = (String)map.get("value");
	
			   	// Entries without a name or value are skipped. Values are put directly, replacing
			   	// any value from the client.
			   	if (fieldName == null || value == null) continue;
			   	Object evaluation = Velocity.evaluate(value, params);

			   	dsReq.getValues().put(fieldName, evaluation);
			}
		}  
	}

	/** Find a single prior DSResponse in terms of the parent RPCManager's queue.
	 *
	 * @param firstOrLast "first" or "last" depending on whether we try to get earliest or latest prior response.
	 * @param dsName DataSource to find response for.
	 * @param opType operationType to find response for.
	 * @return DSResponse object.
	 **/
	public DSResponse findResponse(String firstOrLast, String dsName, String opType) {
	    // Finds the request now being served: the first DSRequest in the queue that has no
	    // response yet. If every DSRequest already has one, thisDSReq stays null.
	    DSRequest thisDSReq = null;
	    Iterator i = requests.iterator();
	    while (i.hasNext()) {
	        Object obj = i.next();
	        if (obj instanceof DSRequest &&
	            responseMap.get(obj) == null) {
	            thisDSReq = (DSRequest)obj;
	            break;
	        }
	    }
	    
	    // Can't chain previous ops if there aren't any.
	    if (thisDSReq == requests.get(0)) {
	        log.debug("Transaction chaining invoked on first request, ignoring");
	        return null;
	    }
	    
	    int loop, inc, stop;
	    
	    // For "last", or any value other than "first", scan backwards to the current request and
	    // start one before it. With four requests and the current one at index 2, the search
	    // covers indexes 1 and 0. If the current request isn't found, loop ends at -1 and nothing
	    // is searched.
	    if (!firstOrLast.equals("first")) {
	        // Search backwards, starting one request before the current one
			loop = requests.size() - 1;
			inc = -1;
			stop = -1;
	        for (; loop != stop; loop--) {
	            DSRequest dsReq = (DSRequest)requests.get(loop);
	            if (dsReq == thisDSReq) {
	                loop--;
	                break;
	            }
	        }
	    }
	    else {
			// The forward search covers the whole queue, not just earlier entries. A match at or
			// after the current request has no response yet, so it returns null with a warning.
			loop = 0;
			inc = 1;
			stop = requests.size();
	    }
	    
	    for (; loop != stop; loop+=inc) {
	        // We may have a non-DSRequest in the list of requests.
	        if (!(requests.get(loop) instanceof DSRequest)) continue;
	     
	        DSRequest dsReq = (DSRequest)requests.get(loop);
	        // check the criteria we were given (name, op type)
	        if ((dsName == null || dsName.equals(dsReq.getDataSourceName())) &&
	            (opType == null || opType.equals(dsReq.getOperationType()))) {
	            DSResponse dsResp = (DSResponse)responseMap.get(dsReq);
	            if (dsResp == null) {
	            	log.warn("Found null DSResponse mapped to valid-looking DSRequest when searching for " +
	            			 firstOrLast + " operation on DataSource " + dsName + " with operation type " +

	            			 opType + ". Maybe requests have been run out of order?");
	            	return null;
	            }
	            return dsResp;
		    }
	    }
	    log.warn("Could not find a suitable dsRequest searching for " + firstOrLast +
	    		 " operation on DataSource " + dsName + " with operation type " + opType);
	    return null;
	}

	/**
	Convenience wrapper around findResponse() followed by <code>dsResponse.getData()</code>.
	<p>
	Returns the data of the found DSResponse or, if the data is a List, its first item.
	@param firstOrLast "first" or "last" - search in forward or reverse order
	@param dsName DataSource name to match (null = ignore datasource name)
	@param opType operationType to match (null = ignore operation type)
	@return Object the data from the DSResponse
	*/
	public Object findResponseData(String firstOrLast, String dsName, String opType) {
		Object data = null;
		DSResponse dsResponse = this.findResponse(firstOrLast, dsName, opType);
		if (dsResponse != null) data = dsResponse.getData();
		if (data == null){
			log.warn("Found null dsResponse.data when searching for " +
	    		 firstOrLast + " operation on DataSource " + dsName + " with operation type " +
	    		 opType + ". Looks like the operation does not return anything.");
			return null;
		}
		
		// For lists, only the first object is returned
		if (data instanceof List) data = ((List)data).isEmpty() ? null : ((List)data).get(0);
		return data;
	}
	
	// user information
	private Boolean authenticated;
	private List userRoles;
	private String userId;
	
	public void setUserId(String userId) {
		this.userId = userId;
		// Setting a user id also marks the manager as authenticated.
		this.setAuthenticated(true);
	}
	
	public String getUserId() {
		// An explicit id wins over the container's remote user.
		if (userId != null) return userId;
		if (context.request != null) return context.request.getRemoteUser();
		return null;
	}

	public Boolean getAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = new Boolean(authenticated);
	}

	public void setAuthenticated(Boolean newValue) {
		this.authenticated = newValue;
	}

	public List getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(String rolesString) {
		this.userRoles = new ArrayList();
		// Roles are comma-separated and trimmed: "admin, user" gives [admin, user], and an empty
		// string gives one empty role.
		String[] roles = rolesString.split(",");
		for (int i = 0; i < roles.length; i++) {
			userRoles.add(roles[i].trim());
		}
	}

	public void setUserRoles(List rolesList) {
		this.userRoles = rolesList;
	}
	
	private Map attributes = new HashMap();
	
	public Object getAttribute(String key) {
		return attributes.get(key);
	}
	
	public void setAttribute(String key, Object value) {
		attributes.put(key, value);
	}

	public void removeAttribute(String key) {
		attributes.remove(key);
	}

	protected Set callbacks = new LinkedHashSet();

	public void registerCallback(RPCManagerCompletionCallback callback) {
		// LinkedHashSet keeps registration order, which onSuccess() and onFailure() follow within
		// each group.
		if (!callbacks.contains(callback)) callbacks.add(callback);
	}
	protected int transactionPolicy = Config.getGlobal().getInt("RPCManager.transactionPolicy",
		0);
	protected boolean requestProcessingStarted = false;

	public int getTransactionPolicy() { return transactionPolicy; }
	public void setTransactionPolicy(int tp) throws QueueAlreadyStartedException {
		// Can't accept this change if requests have started processing

		if (requestProcessingStarted) {

			throw new QueueAlreadyStartedException("Queue processing has started; transaction policy cannot be changed");
		}
		transactionPolicy = tp;
	}

	public boolean requestQueueIncludesPriorUpdate(DSRequest req) { return _requestQueueIncludesPriorUpdate(req); }
	public boolean requestQueueIncludesUpdates() { return _requestQueueIncludesPriorUpdate(null); }
	private boolean _requestQueueIncludesPriorUpdate(DSRequest req) {
        // true if req itself, or any request before it in the queue (the whole queue if req is null), is a modification
        try { if (req != null && req.getDataSource().isModificationRequest(req)) return true; }
        catch (Exception e) {}

        Iterator i = requests.iterator();
        while (i.hasNext()) {
            Object requestObj = i.next();
            // Stops at req via equals(). With req null nothing matches, so the whole queue is
            // scanned. An error while checking a request counts as not a modification.
            if (requestObj.equals(req)) return false;
            if (requestObj instanceof DSRequest) {
                DSRequest request = (DSRequest)requestObj;
                try { if (request.getDataSource().isModificationRequest(request)) return true; } catch (Exception e) {}
            }
        }
        return false;
    }	
	
	/**
	 * Returns a transactional connection for the request's SQL DataSource and registers
     * the DataSource to free the request's resources. Returns null for non-SQL DataSources.
     *
	 * @param dsReq request.
	 * @return JDBC connection for transaction.
	 * @throws Exception on exception creating transaction.
	 */
	public Connection startSQLTransaction(DSRequest dsReq) throws Exception {
		if (dsReq != null) {
			DataSource ds = dsReq.getDataSource();
			if (ds instanceof ISQLDataSource) {
				// Registered before the connection is fetched, so the request later frees the
				// DataSource's resources.
				dsReq.registerFreeResourcesHandler(ds);
				return ((ISQLDataSource)ds).getTransactionalConnection(dsReq);
			}
			else if (ds != null) RPCManager.log.warn("RPCManager.startSQLTransaction is only applicable to SQL DataSources but was called was called for a DSRequest on a non-SQL DataSource ('" +
									  ds.getName() + "', which is of type " + ds.getClass().getCanonicalName() + ")");
		}
		return null;
	}

	/**
	Logs the contents of the responseMap.
	*/
	public void dumpResponseMap() {
		RPCManager.log.debug(this.responseMap);
	}

	/**
	 DSRequests spawned on behalf of the current `RPCManager`
	*/
	private List associatedRequests = new ArrayList();

	/**
	Adds the supplied DSRequest to the set of requests associated with the current RPCManager. Their resources are freed when the response is completed.
	@param request A DSRequest associated with the current RPCManager.
	*/
	public void addAssociatedRequest(DSRequest request) {
		associatedRequests.add(request);
	}

   private Map<String, DataSource> cachedDataSources = new HashMap<String, DataSource>();
   public Map<String, DataSource> getCachedDataSourceInstances() {
		return cachedDataSources;
	}
}
