package com.belvenix.rpc;

import com.belvenix.datasource.BasicDataSource;
import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.DataSource;
import com.belvenix.datasource.DataSourceManager;
import com.belvenix.js.JSTranslater;
import com.belvenix.log.Logger;
import com.belvenix.servlet.ISCHttpServletRequest;
import com.belvenix.xml.XML;

import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * RestRequestParser is the class responsible for parsing REST requests into one
 * or many DSRequests, which can then be evaluated.
 *
 * A RestRequestParser can be configured to default to parsing the incoming data as
 * either xml or json when the request doesn't indicate a format,
 *  using {@link #setDefaultDataFormat(String)}.
 *
 * @see HttpServletRequestParser
 */
public class RestRequestParser implements HttpServletRequestParser {

    private Logger log = new Logger(getClass().getCanonicalName());

    /**
     * Request parameter that overrides the meta-data prefix for this request only. It is itself
     * skipped when parameters are copied into the request.
     */
    public static final String ISC_META_DATA_PREFIX_PARAMETER_NAME = "isc_metaDataPrefix";

    /**
     * The DEFAULT_ISC_META_DATA_PREFIX value is the prefix used for meta data parameters
     * when the request doesn't supply one via {@link #ISC_META_DATA_PREFIX_PARAMETER_NAME}.
     */
    public static final String DEFAULT_ISC_META_DATA_PREFIX = "_";

    /**
     * These are the fallback prefix and suffix. They are used only when neither the DataSource
     * config nor this parser supplies its own.
     */
    private static final String DEFAULT_JSON_PREFIX = "<SCRIPT>//'\"]]>>isc_JSONResponseStart>>";
    private static final String DEFAULT_JSON_SUFFIX = "//isc_JSONResponseEnd";

    /**
     * This is always lower case, because parseRequest compares it with "xml" by exact match.
     */
    private String defaultDataFormat = "xml";

    private Boolean wrapJSONResponses=true;

    private String jsonPrefix;
    private String jsonSuffix;


	/**
	 * The default data format
	 *
     * @return  The default data format
     */
    public String getDefaultDataFormat() {
        return defaultDataFormat;
    }

    /**
     * The default data format encoding to expect for this request - xml or json.
     *
     * @param defaultDataFormat The default data format encoding to expect for this request - xml or json.
     * @see #setDynamicDataFormatParamName(String)
     */
    public void setDefaultDataFormat(String defaultDataFormat) {
        // Null and any other value are rejected here, so the stored format is only ever "xml" or
        // "json". "JSON" is accepted and stored as "json".
        if (!("xml".equalsIgnoreCase(defaultDataFormat) || "json".equalsIgnoreCase(defaultDataFormat))) {
            throw new IllegalArgumentException("Accepted values: xml, json. Passed value:" + defaultDataFormat);
        }
        this.defaultDataFormat = defaultDataFormat.toLowerCase();
    }

    private String dynamicDataFormatParamName;

    /**
     * Parameter name to dynamically set the data format expected as part of the request URL
     *
     * @param dynamicDataFormatParamName The parameter name to dynamically set the data format expected as part of the request URL
     */
    public void setDynamicDataFormatParamName(String dynamicDataFormatParamName) {
        this.dynamicDataFormatParamName = dynamicDataFormatParamName;
    }

    /**
     * Should response data be wrapped in JSON prefix/suffix to defend against JSON
     * hijacking, or should it just be plain JSON text?
     *
     * @return Should response data be wrapped in JSON prefix/suffix
     */
    public Boolean getWrapJSONResponses() {
        return wrapJSONResponses;
    }

    /**
     * Should responses served in JSON format have prefix and suffix applied to
     * prevent JSON hijacking?  Default is true (apply prefix and suffix) but you can
     * override if for some reason you want the response to be plain JSON text
     *
     * @param wrapJSONResponses should responses served in JSON format have prefix and suffix
     */
    public void setWrapJSONResponses(Boolean wrapJSONResponses) {
        this.wrapJSONResponses = wrapJSONResponses;
    }

    /**
     * Returns the configured JSONPrefix if set, else null
     * @return the jsonPrefix
     */
    public String getJSONPrefix() {
        return jsonPrefix;
    }

    /**
     * Returns the configured JSONSuffix if set, else null
     * @return the jsonSuffix
     */
    public String getJSONSuffix() {
        return jsonSuffix;
    }

    /**
     * jsonPrefix to be prepended to serialized JSON when wrapJSONResponses is true
     * @param jsonPrefix
     */
    public void setJSONPrefix(String jsonPrefix) {
    	this.jsonPrefix = jsonPrefix;
    }

    /**
     * jsonSuffix to be appended to serialized JSON when wrapJSONResponses is true
     * @param jsonSuffix
     */
    public void setJSONSuffix(String jsonSuffix) {
    	this.jsonSuffix = jsonSuffix;
    }
    
    /**
	 * Create a RestRequestParser
	 */
    public RestRequestParser() {
    }

    /**
	 * Create a RestRequestParser with given parameters.
	 *
     * @param defaultDataFormat The default data format
     * @param dynamicDataFormatParamName The default data format parameter name
     */
    public RestRequestParser(String defaultDataFormat, String dynamicDataFormatParamName) {
        // Goes through the setter so the constructor validates the format in the same way.
        setDefaultDataFormat(defaultDataFormat);
        setDynamicDataFormatParamName(dynamicDataFormatParamName);
    }

    /**

	 * Parse the HTTP servlet request
	 *
	 * @param rpc The RPCManager
	 * @param req The HttpServletRequest
	 * @throws Exception Exceptions thrown by the request
	 */
    public void parseRequest(RPCManager rpc, HttpServletRequest req) throws Exception{

        Map reqProps=null;
        // locate the data format param
        String dataFormat=req.getParameter(dynamicDataFormatParamName);
        if (dataFormat==null) {
            dataFormat = getDefaultDataFormat();
	    }

        // extract the payload of the incoming request into an object we can work
        // with easily.  For multipart requests the string parameters are used directly
        ISCHttpServletRequest request = rpc.getContext().request;
        // Multipart bodies are not read as a payload. Their string parameters stand in as the
        // request properties, and an XML "_transaction" parameter, when present, becomes the
        // "transaction" that marks a queue.
        if (request.isMultipart()) {
            reqProps = request.getStringParams();
            String transactionXML = (String)reqProps.get("_transaction");
            if (transactionXML != null) {
                Object transaction = XML.toDSRecords(new StringReader(transactionXML));

                reqProps.put("transaction",transaction);
                rpc.setJsCallback((String) ((Map)transaction).get("jscallback"));
            }
        } else {
            String js="";
            // By default, get the payload out of the body
            String contentType = req.getContentType();
            // Form-encoded bodies are left unread so the servlet container can still serve them
            // through getParameter. Every other body is read fully and trimmed.
            if (!(contentType != null && contentType.contains("application/x-www-form-urlencoded"))) {
                Reader r = req.getReader();
                StringBuilder sb = new StringBuilder();
                char buffer[] = new char[512];
                int charsRead;
                while((charsRead = r.read(buffer)) != -1) {
                    sb.append(buffer, 0, charsRead);
                }
                js = sb.toString().trim();
            }

            // get data format for this request..  This can be used to specify which format the
            // incoming data is in regardless of how the response is requested to be formatted.
            dataFormat=req.getParameter(dynamicDataFormatParamName);
            // A request value is used as given. Only exactly "xml" selects XML parsing; anything
            // else, including "XML", is parsed as JSON.
            if (dataFormat==null) {
                dataFormat = getDefaultDataFormat();
    		}

    		// parse the payload string into an object
    		Object reqPropsObj;
    		// An empty or whitespace-only body falls back to the request parameters, which are
    		// then handled as in the multipart case.
    		if (js.length()>0) {
    		    if ("xml".equals(dataFormat)) {
                    log.debug("Parsing xml object: '" + js + "'");
                    reqPropsObj = XML.toDSRecords(new StringReader(js));
			    } else { // default to json
    				// parse JSON formatted request
    				JSTranslater jst = JSTranslater.get();
    				jst.preserveLiteralNulls(true);
                    log.debug("Parsing json object: '" + js + "'");
                    reqPropsObj = jst.fromJS(js);
			    }

    		} else {
    		    // In the case of a simple non-upload, non-JSON request, you can pass the entire body
    		    // as request parameters.  There is no need to parse down to the level of individual
    		    // parameters at this point.

                reqProps = request.getStringParams();
                reqPropsObj = reqProps;

                // Make sure to extract actual operations data, if encoded in 'transaction'
                String transactionXML = (String)reqProps.get("_transaction");
                if (transactionXML != null) {

                    Object transaction = XML.toDSRecords(new StringReader(transactionXML));
                    reqProps.put("transaction",transaction);
                    rpc.setJsCallback((String) ((Map)transaction).get("jscallback"));
                }
    		}

    		// Both parsers may yield a list or a scalar. Only a map can describe a request, so
    		// anything else ends the whole request.
    		if (!(reqPropsObj instanceof Map)) {
                throw new Exception("Invalid request format: "+(reqPropsObj==null?"null":reqPropsObj.getClass().getName()));
    		}
    		reqProps = (Map)reqPropsObj;
        }


        boolean isQueue=false;
        List queue = null;
        // Three shapes are accepted: a "transaction" with an "operations" list, an "operations"
        // map whose "request" is a list, or a single request map. A transaction without
        // operations, or an "operations" map without a "request" list, leaves queue null and fails
        // below.
        Map trx = (Map)reqProps.get("transaction");
        if(trx!=null) {
            isQueue = true;
            queue = (List)trx.get("operations");
        } else {
            // Hmm...  Sometimes the client may really not be sure if this is a queue or a single request.
            // This will handle the case where JSON requests include an 'operations' object which, despite
            // the client's intentions, make it look like the more heavyweight xml style queue.
            if(reqProps.get("operations") instanceof Map) {
                Map operations = (Map)reqProps.get("operations");
                if(operations.get("request") instanceof List) {
                    queue = (List)operations.get("request");
                }
            } else {
                queue = new ArrayList();
                queue.add(reqProps);
            }
        }

        if(queue==null){
           throw new Exception("Fail: The request doesn't look like a single request, and it doesn't look like a queue either!");
        }

        // Every queued request gets the same URL parameters applied below, each on its own data
        // map.
        Iterator iq = queue.iterator();
        while(iq.hasNext()) {
            Object next = iq.next();

            // queued requests may arrive as JSON strings
            if (next instanceof String) {
                JSTranslater jst = JSTranslater.get();
                jst.preserveLiteralNulls(true);
                next = jst.fromJS((String)next);
            }

            // Each element must be a map, either directly or after JSON parsing.
            reqProps = (Map)next;


            // for xml, data may be nested under an element named after the dataSource
            if ("xml".equals(dataFormat)) {
                Object dsName = reqProps.get("dataSource");
                if (dsName != null) {
                    Object data = reqProps.get("data");
                    if (data instanceof Map) {
                        if (((Map)data).containsKey(dsName)) {
                            Object dsData = ((Map)data).get(dsName);
                            ((Map)data).remove(dsName);
                            if (dsData == null) {
                                reqProps.put("data", new HashMap());
                            } else {
                                reqProps.put("data", dsData);
                            }
                        }
                    }
                }
            }

            // BUILD THE DATA SECTION FROM ITEMS FOUND IN THE PROPERTIES SECTION
            // the data section may already exist
            Object dataObj = reqProps.get("data");
            Map data = null;
            if (dataObj instanceof Map) {
                data = (Map)dataObj;
            }
            // A missing or non-map data section is replaced by a fresh map, which drops any scalar
            // value.
            if (data == null) {
                data = new HashMap();
            }

            // With the default prefix "_", a parameter "_operationType=fetch" sets operationType
            // to "fetch" on the request instead of adding a data field.
            String metaDataPrefix = req.getParameter(ISC_META_DATA_PREFIX_PARAMETER_NAME);
            if(metaDataPrefix == null) {
                metaDataPrefix = DEFAULT_ISC_META_DATA_PREFIX;
            }

            boolean advancedCriteria = false;

            // Extract all the other parms
            Enumeration<String> parameterNames = req.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String parameterName = parameterNames.nextElement();
                log.debug("Parameter:'"+parameterName+"'. Value:'"+req.getParameter(parameterName)+"'.");

                // Branch order matters here. "_constructor" is tested before the prefix check, so
                // with the default prefix it never lands in the request properties. Values other
                // than "AdvancedCriteria" are discarded.
                if (ISC_META_DATA_PREFIX_PARAMETER_NAME.equals(parameterName)) {
                    // local parameter - not needed by SmartClient in RDS
                    continue;
                } else if (parameterName.equals(dynamicDataFormatParamName)) {
                    // local parameter - already used but don't need to use elsewhere
                    continue;
                } else if (parameterName.equals("_constructor")) {
                    String constructor = req.getParameter(parameterName);
                    if ("AdvancedCriteria".equals(constructor)) {
                        advancedCriteria = true;
                        data.put(parameterName, constructor);
                    }
                    continue;
                } else if (parameterName.startsWith(metaDataPrefix)) {
                    String realParameterName = parameterName.substring(metaDataPrefix.length());
                    reqProps.put(realParameterName, req.getParameter(parameterName));
                    continue;
                } else if ("criteria".equals(parameterName)) {
                    // Each value is parsed as JSON, so ?criteria={...}&criteria={...} yields a
                    // list of two criterion objects under data "criteria".
                    String[] values = req.getParameterValues(parameterName);
                    List crits = new ArrayList();
                    for (int i = 0; i < values.length; i++) {
                        crits.add(JSTranslater.get().fromJS(values[i]));
                    }
                    data.put(parameterName, crits);
                    continue;
                } else if("summaryFunctions".equals(parameterName)) {
                    // Insertion order is kept. When several values name the same field, the later
                    // one wins, and values that don't parse to a map are ignored.
                    Map<String, String> summaryFunctions = new LinkedHashMap<String, String>();
                    String[] summaryFunctionValues = req.getParameterValues(parameterName);

                    for (String summaryfunctionAsJsonString : summaryFunctionValues) {
                        Object jsObject = JSTranslater.get().fromJS(summaryfunctionAsJsonString);
                        if(jsObject instanceof Map) {
                            summaryFunctions.putAll((Map)jsObject);
                        }
                    }

                    reqProps.put("summaryFunctions", summaryFunctions);
                    continue;
                } else if("groupBy".equals(parameterName)) {
                    String[] groupByValues = req.getParameterValues(parameterName);
                    // Copied into a mutable list that keeps the order in which the parameters
                    // arrived.
                    reqProps.put("groupBy", new LinkedList(Arrays.asList(groupByValues)));
                    continue;
                } else {
                    String[] values = req.getParameterValues(parameterName);
                    // Repeated parameters are each parsed as JSON into a list. A single value
                    // stays the raw string and is only typed later by convertStringsToSchemaType.
                    if (values.length > 1) {
                        // handle multiple parameter values with same name in the orig simple request

                        List critValues = new ArrayList();
                        for (int i = 0; i < values.length; i++) {
                            critValues.add(JSTranslater.get().fromJS(values[i]));
                        }
                        data.put(parameterName, critValues);
                    } else {
                        data.put(parameterName, req.getParameter(parameterName));
                    }
                }
            }

            reqProps.put("data", data);

            // This is null for an absent or unknown dataSource. Later steps then skip primary key
            // lookup and type conversion.
            DataSource ds = DataSourceManager.get((String)reqProps.get("dataSource"), null);

            String opType = (String) reqProps.get("operationType");

            // "add" sends the data as values only, and "fetch" and "viewFile" send it as criteria.
            // Every other type, including none, sends it as values plus criteria built from
            // primary key fields. Example: data {id: "5", name: "x"} with id as primary key gives
            // criteria {id: "5"}.
            if ("add".equals(opType)) {
                reqProps.put("values", data);
            } else if ("fetch".equals(opType) || "viewFile".equals(opType)) {
                reqProps.put("criteria", data);
            } else {
                reqProps.put("values", data);
                // add criteria based on keyFields specified in the request
                Map criteria = new HashMap();
                if (ds != null) {
                    Iterator i = data.keySet().iterator();
                    while (i.hasNext()) {
                        String fieldName = (String)i.next();
                        DSField field = ds.getField(fieldName);
                        if (field != null) {
                            if (field.isPrimaryKey()) {
                                criteria.put(fieldName, data.get(fieldName));
                            }
                        }
                    }
                }
                reqProps.put("criteria", criteria);
            }

            // This runs after the key criteria map is filled, so that map keeps the values as
            // received. The data map, shared as values or criteria, gets the typed values.
            convertStringsToSchemaType(data, ds);

            // Without an operationId the operation name is dataSource_operationType, e.g.
            // "item_fetch". With one, the type, dataSource and textMatchStyle travel in
            // operationConfig instead.
            if (reqProps.get("operationId") != null) {
                reqProps.put("operation", reqProps.get("operationId"));
                Map opConfig = new HashMap();
                opConfig.put("operationType", reqProps.get("operationType"));
                opConfig.put("dataSource", reqProps.get("dataSource"));
                if (reqProps.get("textMatchStyle") != null) {
                    opConfig.put("textMatchStyle", reqProps.get("textMatchStyle"));
                }
                reqProps.put("operationConfig", opConfig);
            } else {
                reqProps.put("operation", reqProps.get("dataSource")+"_"+reqProps.get("operationType"));
            }

            DSRequest dsReq = new DSRequest(reqProps, rpc.getContext(), rpc);
            dsReq.setREST(true);

            dsReq.setDataFormat(dataFormat);
            dsReq.setWrapJSONResponses(getWrapJSONResponses());

            // Prefix and suffix are chosen independently, each with the same precedence:
            // DataSource config first, then this parser's setting, then the built-in default.
            if (ds != null) {
                String dsJSONPrefix = (String)ds.getConfig().get("jsonPrefix");

                if (dsJSONPrefix != null) {
                    dsReq.setJsonPrefix(dsJSONPrefix);
                } else if (jsonPrefix != null) {
                    dsReq.setJsonPrefix(jsonPrefix);
                } else {
                    dsReq.setJsonPrefix(DEFAULT_JSON_PREFIX);
                }

                String dsJSONSuffix = (String)ds.getConfig().get("jsonSuffix");

                if (dsJSONSuffix != null) {
                    dsReq.setJsonSuffix(dsJSONSuffix);
                } else if (jsonSuffix != null) {
                   dsReq.setJsonSuffix(jsonSuffix);
                } else {
                    dsReq.setJsonSuffix(DEFAULT_JSON_SUFFIX);
                }
            } else {
                if (jsonPrefix != null) {
                    dsReq.setJsonPrefix(jsonPrefix);
                } else {
                    dsReq.setJsonPrefix(DEFAULT_JSON_PREFIX);
                }
                if (jsonSuffix != null) {
                    dsReq.setJsonSuffix(jsonSuffix);
                } else {
                    dsReq.setJsonSuffix(DEFAULT_JSON_SUFFIX);
                }
            }

            rpc.addRequest(dsReq);
        }
    }

    SimpleDateFormat xmlSchemaDatetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    SimpleDateFormat xmlSchemaDatetimeTZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    SimpleDateFormat xmlSchemaDatetimeMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    SimpleDateFormat xmlSchemaDatetimeMillisTZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Text without a time part parses as midnight in the JVM's default time zone.
     */
    SimpleDateFormat xmlSchemaDate = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Convert String values from submitted criteria maps to appropriate data types.
     *
     * @param props Request properties
     * @param ds DataSource
     */
    protected void convertStringsToSchemaType(Map props, DataSource ds) {
        // Types string values in place. It converts each criterion's "value" in a criteria list
        // or, when there is no "criteria" key, each top-level key that names a field of the
        // DataSource.
        if (props == null) return;

        // Conversion needs getSimpleBaseType, so a null or other kind of DataSource leaves all
        // values as strings.
        if (!(ds instanceof BasicDataSource)) {
            log.warn("parseOutCriteria: "+(ds==null?"'null'":ds.getName())+" is not a BasicDataSource, cannot continue");
            return;
        }

        BasicDataSource bds = (BasicDataSource) ds;
        Object criteria = props.get("criteria");
        if (criteria instanceof Map) {
            Map criteriaMap = (Map)criteria;
            // A criteria map holding only "criterion" is flattened to a list, and a single
            // criterion is wrapped.
            if (criteriaMap.size() == 1) {
                if (criteriaMap.get("criterion") != null) {
                    Object crit = criteriaMap.get("criterion");
                    if (crit instanceof List) {
                        props.put("criteria", crit);
                    } else {
                        List list = new ArrayList();
                        list.add(crit);
                        props.put("criteria", list);
                    }
                }
            }
        }
        criteria = props.get("criteria");
        if (criteria instanceof List) {
            List criteriaList = (List)criteria;
            for (int i = 0; i < criteriaList.size(); i++) {
                Object crit = criteriaList.get(i);
                if (crit instanceof Map) {
                    Map critMap = (Map) crit;
                    // Recursing first means nested criteria, such as a clause with its own
                    // criteria list, are typed too.
                    convertStringsToSchemaType(critMap, ds);
                    String fieldName =  (String)critMap.get("fieldName");
                    if (fieldName != null) {
                        DSField field = bds.getField(fieldName);
                        if (field != null) {
                            String baseType;
                            try {
                                baseType = bds.getSimpleBaseType(field.getType());
                            } catch (Exception e) {
                                log.warn("Error during getSimpleBaseType call", e);
                                // A base type failure stops conversion of all remaining criteria,
                                // not only this one.
                                return;
                            }
                            convertValueToSchemaType(fieldName, baseType, critMap, true);
                        }
                    }
                }
            }
        }

        if (!props.containsKey("criteria")) {
            // Iterates over a copy of the keys, so writing converted values back into props cannot
            // disturb the iteration.
            Set keys = new HashSet(props.keySet());
            Iterator i = keys.iterator();
            while (i.hasNext()) {
                String fieldName = (String)i.next();
                if (fieldName != null) {
                    DSField field = bds.getField(fieldName);
                    if (field != null) {
                        String baseType;
                        try {
                            baseType = bds.getSimpleBaseType(field.getType());
                        } catch (Exception e) {
                            log.warn("Error during getSimpleBaseType call", e);
                            return;
                        }
                        convertValueToSchemaType(fieldName, baseType, props, false);
                    }
                }
            }
        }
    }

    private void convertValueToSchemaType(String fieldName, String baseType, Map critMap, boolean isAdvanced) {
        List values=null;
        boolean wasMultiple = false;

        // Advanced criteria hold their operand under "value"; simple criteria hold it under the
        // field name itself.
        String keyName = isAdvanced?"value":fieldName;

        Object valueObj = critMap.get(keyName);
        // A list is converted in place and put back as a list. A single value is wrapped for the
        // loop and unwrapped afterwards, and an absent key is written back as a null entry.
        if (valueObj instanceof List) {
            values = (List)valueObj;
            wasMultiple = true;
        } else {
            values = new ArrayList();
            values.add(valueObj);
        }
        for (int i=0; i<values.size(); i++) {
            Object converted = values.get(i);

            // Non-string values, such as numbers already parsed from JSON, pass through unchanged.
            if (converted instanceof String) {
                String value = (String)converted;

                if ("date".equals(baseType)) {
                    // convert to java Date object.  java.util.Date is the least of
                    // several evils here, as the JavaScript Date object actually
                    // allows representation of dates that the JVM's internal
                    // representation does not (such as before Jan 1 1970).

                    String dateValue = value;

                    // Convert incoming xml date representation to something that can be parsed
                    // into java Date, e.g.
                /*
                2009-10-02T15:44:00.000
                2009-10-02T15:44:58
                2009-10-02T11:44:00-0400
                2009-10-02T15:44:00Z
                2009-10-02T11:44:00.000-04:00
                */

                    try {
                        // a "Z" or "+hh:mm" offset is written as "-0000" or "+hhmm", the form java parses
                        dateValue = dateValue.replaceFirst("Z$", "-0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
                        // values without a time zone are treated as UTC
                        if (dateValue.length() == 19 || dateValue.length() == 23) {
                            // Example: "2009-10-02T15:44:58" (19 chars) and
                            // "2009-10-02T15:44:00.000" (23 chars) both get "-0000".
                            // "2009-10-02T15:44:00Z" has already become
                            // "2009-10-02T15:44:00-0000".
                            dateValue += "-0000";  // "Z" == "-0000" in java
                        }
                        // 24 characters means seconds plus a four-digit offset. Anything else
                        // tries the millisecond form, so a date-only "2009-10-02" fails there and
                        // falls through to xmlSchemaDate.
                        if (dateValue.length()==24) {
                            converted = xmlSchemaDatetimeTZ.parse(dateValue);
                        } else {
                            converted = xmlSchemaDatetimeMillisTZ.parse(dateValue);
                        }
                    } catch (ParseException pe) {
                        try {
                            converted = xmlSchemaDate.parse(dateValue);
                        } catch (ParseException pe2) {
                            // When both parses fail, the value stays the string it was sent as.
                            log.warn("Parse failure attempting to parse a date for field " + fieldName +
                             " in criteria.  String " +
                             "value was '" + dateValue + "'.  Values for date " +
                             "fields should be sent in XML Schema format - eg " +
                             "'2006-08-03T11:27:17'");
                        }
                    }
                } else if ("boolean".equals(baseType)) {
                    // Only exactly "true" gives true; "TRUE", "1" or "yes" all become false.
                    converted = new Boolean("true".equals(value));
                } else if ("integer".equals(baseType)) {
                    try {
                        // Integers become Long, so values beyond int range survive. A parse
                        // failure leaves the string in place.
                        converted = new Long(value);
                    } catch (NumberFormatException nfe) {
                        log.warn("Value '" + value + "' for integer field " + fieldName + " is not a number, left as text");
                    }
                } else if ("float".equals(baseType)) {
                    try {
                        converted = new Double(value);
                    } catch (NumberFormatException nfe) {
                        log.warn("Value '" + value + "' for float field " + fieldName + " is not a number, left as text");
                    }
                }
            }
            values.set(i, converted);
        }

        if (wasMultiple) {
            // put the converted values (list) back into the map
            critMap.put(keyName, values);
        } else {
            // put just the one value back in, unwrapped from the list
            critMap.put(keyName, values.get(0));
        }
    }
}
