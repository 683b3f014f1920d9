/*
 * Turns a request in Map form, from the client or built by server code, into one DataSource
 * operation. It works out the operation type and id, criteria, values, paging and sort, then runs
 * the operation through execute. execute borrows the DataSource from DataSourceManager, prepares
 * includeFrom fields and converts typed values. It then calls DMI or the DataSource, writes audit
 * rows for a successful modification, and returns borrowed instances in freeResources. Instances
 * passed in by the caller are used but never freed. The remaining getters give the response writer
 * the format, export and timing settings read from the same request Map.
 */
package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Reflection;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.servlet.RequestContext;
import com.belvenix.util.DataTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A request against a DataSource: what the client (or server code) asks for, and the pooled
 * DataSource instances borrowed to serve it.
 */
public class DSRequest extends Base {

    private static Logger log = new Logger(DSRequest.class.getName());

    /**
     * Selects whether recordTimingData writes the "start" or the "end" key of a timing entry.
     */
    public enum TimingLogType { START, END }

    /** The export settings a request may carry; copyExportSettingsToResponse hands them on. */
    private static final String[] EXPORT_SETTINGS = {
        "exportAs", "exportFilename", "exportPath", "exportDisplay", "exportDelimiter",
        "exportTitleSeparatorChar", "lineBreakStyle", "exportFields", "exportFieldTitles", "exportHeader",
        "exportHeaderless", "exportFooter", "exportDatesAsFormattedString", "exportToClient",
        "exportToFilesystem", "exportTo", "exportOtherFields", "formulaFields", "formulaRemap",
        "exportDefaultBGColor", "exportAlternateRowBGColor", "exportRowBGColors", "exportColumnBGColors",
        "exportRawValues", "exportCurrencySymbol", "exportHeaderHeight", "exportHeaderSpans",
        "exportFieldPixelWidths", "exportWidthScale", "exportWrapHeaderTitles", "exportAlignments",
        "sendExportResponse"
    };

    /**
     * Null for requests made by server code; execute, invokeDMI and writeAuditRecords each check
     * for that before using it.
     */
    public RPCManager rpc;
    /**
     * Null for requests made by server code, in which case DMI parameters of type
     * HttpServletRequest or HttpServletResponse receive null.
     */
    private RequestContext context;
    // the request as it arrived (RPCManager / RestRequestParser) or as server code built it
    private Map requestData;

    private String dataSourceName;
    private String operationType;
    private String operationId;
    private Map criteria;
    private Map values;
    private Map oldValues;
    /**
     * Null when the request gave no value; getStartRow and getEndRow map that to 0 and -1.
     */
    private Long startRow;
    private Long endRow;
    private List<String> sortBy;
    private String textMatchStyle;

    private DataSource dataSource;
    /**
     * False when the caller supplied the instance, so freeResources does not return it to the
     * pool.
     */
    private boolean ownsDataSource = true;
    /**
     * Set by freeResources so getDataSource never borrows again after the request's instances have
     * been returned.
     */
    private boolean dataSourceFreed = false;
    /**
     * Instances borrowed for other DataSources during this request, keyed by name, e.g. the type
     * DataSources of convertValueTypes; freeResources returns them.
     */
    private Map<String, DataSource> cachedDataSources = new LinkedHashMap<String, DataSource>();
    /**
     * A set, so a DataSource registered twice still has its freeResources(DSRequest) called once,
     * in registration order.
     */
    private Set<DataSource> freeResourcesHandlers = new LinkedHashSet<DataSource>();
    private boolean freeOnExecute = true;

    private Boolean rest;
    private String dataFormat;
    private String jsonPrefix;
    private String jsonSuffix;
    private Boolean wrapJSONResponses;
    /**
     * Null until decided, which isPartOfTransactionKnown reports separately from true or false.
     */
    private Boolean partOfTransaction;
    private boolean exportObjectCalled = false;
    /**
     * Created on the first recorded step and only when timings are tracked, so it stays null
     * otherwise.
     */
    private Map<String, Map> timings;

    /**
     * Builds a request from its Map form: dataSource, operationType and operationId (at the top
     * level or in operationConfig), criteria, values, oldValues (or data), startRow, endRow,
     * sortBy, textMatchStyle and the export settings.
     */
    public DSRequest(Map request, RequestContext context, RPCManager rpc) {
        // An empty map replaces null so every later lookup on requestData can skip null checks.
        this.requestData = request != null ? request : new LinkedHashMap();
        this.context = context;
        this.rpc = rpc;
        // operationConfig is consulted only when it is a Map; a top-level key always wins over it
        // (see stringValue).
        Map opConfig = requestData.get("operationConfig") instanceof Map ? (Map)requestData.get("operationConfig") : null;

        dataSourceName = stringValue(requestData, opConfig, "dataSource");
        operationType = stringValue(requestData, opConfig, "operationType");
        if (operationType == null) operationType = "fetch";
        operationId = stringValue(requestData, opConfig, "operationId");
        Object operation = requestData.get("operation");
        // "operation" counts as an operationId only when it differs from the default name. With
        // dataSource "order" and type "fetch", "order_fetch" gives no operationId, while
        // "order_summary" does.
        if (operationId == null && operation instanceof String &&
            !operation.equals(dataSourceName + "_" + operationType)) {
            operationId = (String)operation;
        }
        textMatchStyle = stringValue(requestData, opConfig, "textMatchStyle");

        Object data = requestData.get("data");
        Object crit = requestData.get("criteria");
        // A bare List of criteria is read as an "and" of those clauses.
        if (crit instanceof List) crit = advanced("and", (List)crit);
        criteria = crit instanceof Map ? (Map)crit : null;
        Object vals = requestData.get("values");
        // Only the first record of a values List is used; an empty List leaves values null.
        if (vals instanceof List && !((List)vals).isEmpty()) vals = ((List)vals).get(0);
        values = vals instanceof Map ? (Map)vals : null;
        if (requestData.get("oldValues") instanceof Map) oldValues = (Map)requestData.get("oldValues");
        // data fills in what is missing. It becomes the criteria of a fetch, remove or download
        // and the values of any non-fetch operation. For a remove without criteria or values, both
        // end up as the same Map instance.
        if (data instanceof Map) {
            if (criteria == null && ("fetch".equals(operationType) || "remove".equals(operationType) || isDownload())) {
                criteria = (Map)data;
            }
            if (values == null && !"fetch".equals(operationType)) values = (Map)data;
        }

        // Numbers are truncated and numeric strings parsed through Double, so "20.0" gives 20. A
        // non-numeric string makes Double.valueOf throw NumberFormatException out of the
        // constructor.
        startRow = longValue(requestData.get("startRow"));
        endRow = longValue(requestData.get("endRow"));
        Object sort = requestData.get("sortBy");
        // "name, -date" gives [name, -date], with blank entries dropped. Any type other than a
        // String or a List leaves sortBy null.
        if (sort instanceof String) {
            sortBy = new ArrayList<String>();
            for (String s : ((String)sort).split(",")) if (s.trim().length() > 0) sortBy.add(s.trim());
        } else if (sort instanceof List) {
            sortBy = new ArrayList<String>();
            for (Object s : (List)sort) if (s != null) sortBy.add(s.toString());
        }
    }

    /** A request made by server code. */
    public DSRequest(String dataSourceName, String operationType) {
        // No RequestContext or RPCManager, so DMI and auditing run without them unless rpc is set
        // afterwards.
        this(newRequestMap(dataSourceName, operationType), null, null);
    }

    /** A request made by server code and served by the given instance (which it does not free). */
    public DSRequest(DataSource dataSource, String operationType) {
        this(dataSource.getName(), operationType);
        // Setting the field after this(...) means getDataSource returns this instance and never
        // borrows one from the pool.
        this.dataSource = dataSource;
        this.ownsDataSource = false;
    }

    private static Map newRequestMap(String dataSourceName, String operationType) {
        Map request = new LinkedHashMap();
        request.put("dataSource", dataSourceName);
        request.put("operationType", operationType);
        return request;
    }

    private static String stringValue(Map request, Map opConfig, String key) {
        Object value = request.get(key);
        // The top level is looked at first, so operationConfig only supplies keys the request
        // itself lacks.
        if (value == null && opConfig != null) value = opConfig.get(key);
        return value == null ? null : value.toString();
    }

    private static Long longValue(Object value) {
        // A Number is truncated, e.g. 2.7 gives 2, and a blank string counts as no value.
        if (value instanceof Number) return Long.valueOf(((Number)value).longValue());
        if (value instanceof String && ((String)value).trim().length() > 0) {
            return Long.valueOf(Double.valueOf(((String)value).trim()).longValue());
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // What is asked
    // ---------------------------------------------------------------------------------------

    public String getDataSourceName() {
        return dataSourceName;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getOperationId() {
        return operationId;
    }

    /** The operation name the client used: its "operation", else dataSource_operationType. */
    public Object getOperation() {
        Object operation = requestData.get("operation");
        // With no "operation" key, dataSource "order" and type "fetch" give "order_fetch".
        return operation != null ? operation : dataSourceName + "_" + operationType;
    }

    public Map getCriteria() {
        // The empty Map is stored, so changes a caller makes to the returned Map become the
        // request's criteria.
        if (criteria == null) criteria = new LinkedHashMap();
        return criteria;
    }

    public void setCriteria(Map criteria) {
        this.criteria = criteria;
    }

    public Map getValues() {
        // As with getCriteria, the new empty Map is stored so a caller can fill it in place.
        if (values == null) values = new LinkedHashMap();
        return values;
    }

    public void setValues(Map values) {
        this.values = values;
    }

    public long getStartRow() {
        return startRow != null ? startRow.longValue() : 0;
    }

    /** The end row asked for, or -1 for all rows. */
    public long getEndRow() {
        // -1 rather than 0, because 0 would be a real end row.
        return endRow != null ? endRow.longValue() : -1;
    }

    /** Field names to sort by; a leading "-" sorts descending. */
    public List<String> getSortBy() {
        return sortBy;
    }

    public String getTextMatchStyle() {
        return textMatchStyle;
    }

    public boolean isDownload() {
        return "downloadFile".equals(operationType) || "viewFile".equals(operationType);
    }

    public String getDownloadFieldName() {
        return (String)requestData.get("downloadFieldName");
    }

    public String getDownloadFileName() {
        return (String)requestData.get("downloadFileName");
    }

    // ---------------------------------------------------------------------------------------
    // Criteria
    // ---------------------------------------------------------------------------------------

    private static Map advanced(String operator, List clauses) {
        Map result = new LinkedHashMap();
        result.put("_constructor", "AdvancedCriteria");
        result.put("operator", operator);
        result.put("criteria", clauses);
        return result;
    }

    private static boolean isAdvancedCriteria(Map criteria) {
        return criteria != null && "AdvancedCriteria".equals(criteria.get("_constructor"));
    }

    /**
     * The criteria in advanced form: simple criteria become an "and" of one clause per field
     * (inSet for a List, isNull for null, else by textMatchStyle: iContains for substring,
     * iStartsWith for startsWith, equals otherwise).
     */
    public Map getAdvancedCriteria() {
        // Returns the stored Map itself when it is already advanced. Otherwise it returns a new
        // Map and leaves the stored simple criteria unchanged.
        Map current = getCriteria();
        if (isAdvancedCriteria(current)) return current;
        List clauses = new ArrayList();
        for (Iterator i = current.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            Object value = e.getValue();
            String operator;
            // For example, {status: "open"} with textMatchStyle "substring" becomes iContains, and
            // {id: [1, 2]} becomes inSet whatever the style.
            if (value == null) operator = "isNull";
            else if (value instanceof List) operator = "inSet";
            else if (value instanceof String && "substring".equals(textMatchStyle)) operator = "iContains";
            else if (value instanceof String && "startsWith".equals(textMatchStyle)) operator = "iStartsWith";
            else operator = "equals";
            clauses.add(clause((String)e.getKey(), operator, value, null, null));
        }
        // Empty simple criteria give an "and" with no clauses.
        return advanced("and", clauses);
    }

    public void setAdvancedCriteria(Object advancedCriteria) {
        this.criteria = (Map)advancedCriteria;
    }

    private static Map clause(String fieldName, String operator, Object value, Object start, Object end) {
        Map clause = new LinkedHashMap();
        clause.put("fieldName", fieldName);
        clause.put("operator", operator);
        // "value" is left out only when it is null and a start or end is given. A between clause
        // with start 1 and end 5 has no "value" key, while an isNull clause keeps "value": null.
        if (value != null || (start == null && end == null)) clause.put("value", value);
        if (start != null) clause.put("start", start);
        if (end != null) clause.put("end", end);
        return clause;
    }

    public void addToCriteria(String fieldName, Object value) {
        addToCriteria(fieldName, null, value, null, null);
    }

    public void addToCriteria(String fieldName, String operator, Object value) {
        addToCriteria(fieldName, operator, value, null, null);
    }

    /** Adds one clause ("equals" when no operator is given) to the criteria, which become advanced. */
    public void addToCriteria(String fieldName, String operator, Object value, Object start, Object end) {
        // Simple criteria are converted first, so the new clause is combined with clauses of the
        // same form.
        Map current = getAdvancedCriteria();
        Map added = clause(fieldName, operator != null ? operator : "equals", value, start, end);
        // A top-level "and" takes the clause in place. Anything else, e.g. an "or", is wrapped as
        // and[old criteria, new clause].
        if ("and".equals(current.get("operator")) && current.get("criteria") instanceof List) {
            ((List)current.get("criteria")).add(added);
            // Needed because getAdvancedCriteria may have built a new Map from simple criteria
            // that is not yet stored.
            criteria = current;
        } else {
            List clauses = new ArrayList();
            clauses.add(current);
            clauses.add(added);
            criteria = advanced("and", clauses);
        }
    }

    // ---------------------------------------------------------------------------------------
    // DataSource instances
    // ---------------------------------------------------------------------------------------

    /** The request's DataSource, borrowed from the pool once and kept until freeResources. */
    public DataSource getDataSource() throws Exception {
        // Borrows at most once per request. After freeResources the kept reference is still
        // returned, but a request without one never borrows again.
        if (dataSource == null && dataSourceName != null && !dataSourceFreed) {
            dataSource = DataSourceManager.get(dataSourceName, this);
        }
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        // A caller-supplied instance stays the caller's, so freeResources leaves it alone.
        this.ownsDataSource = false;
    }

    public DataSource getCachedDataSourceInstance(String name) {
        return cachedDataSources.get(name);
    }

    public void cacheDataSourceInstance(String name, DataSource ds) {
        // A null instance is not cached, so a failed lookup is retried on the next use.
        if (ds != null) cachedDataSources.put(name, ds);
    }

    public Map<String, DataSource> getCachedDataSourceInstances() {
        return cachedDataSources;
    }

    /** A DataSource whose freeResources(DSRequest) runs when the queue's resources are freed. */
    public void registerFreeResourcesHandler(DataSource ds) {
        freeResourcesHandlers.add(ds);
    }

    public boolean getFreeOnExecute() {
        return freeOnExecute;
    }

    public void setFreeOnExecute(boolean freeOnExecute) {
        this.freeOnExecute = freeOnExecute;
    }

    /**
     * Returns the DataSources this request borrowed to the pool. The request keeps its reference
     * to its own DataSource for reading its definition while the response is written.
     */
    public void freeResources() {
        // dataSourceFreed is set even for a caller-owned instance, and a second call frees nothing
        // twice.
        if (dataSource != null && ownsDataSource && !dataSourceFreed) DataSourceManager.free(dataSource);
        dataSourceFreed = true;
        for (DataSource ds : cachedDataSources.values()) {
            // The request's own instance can also sit in the cache; skipping it avoids a second
            // free, or freeing one the caller owns.
            if (ds != dataSource) DataSourceManager.free(ds);
        }
        cachedDataSources.clear();
    }

    public void freeQueueResources() {
        for (DataSource ds : freeResourcesHandlers) {
            // Each failure is logged and the loop goes on, so one DataSource's error does not keep
            // the others from freeing theirs.
            try {
                ds.freeResources(this);
            } catch (Exception e) {
                log.warn("Error freeing resources of DataSource " + ds.getName(), e);
            }
        }
        // Cleared so a second call does not run the handlers again.
        freeResourcesHandlers.clear();
    }

    // ---------------------------------------------------------------------------------------
    // Execution
    // ---------------------------------------------------------------------------------------

    /**
     * Runs the request: earlier response values of the queue, includeFrom fields, value type
     * conversion, then DMI (the operation binding's serverObject) or the DataSource itself; a
     * successful modification of an audited DataSource adds its audit rows.
     */
    public DSResponse execute() throws Exception {
        recordTimingData("DSRequest execution", TimingLogType.START, System.currentTimeMillis());
        try {
            // Earlier responses in the queue can supply values this request refers to, so they are
            // applied before the DataSource is borrowed and the values are read.
            if (rpc != null) rpc.applyEarlierResponseValues(this);
            DataSource ds = getDataSource();
            if (ds == null) throw new Exception("No DataSource named '" + dataSourceName + "'");

            // Only fields with includeFrom are prepared; a field whose definition cannot be
            // resolved is skipped.
            for (Object f : ds.getFields()) {
                DSField field = (DSField)f;
                if (field.getIncludeFrom() == null) continue;
                IncludeFromDefinition definition = field.getIncludeFromDefinition(this);
                if (definition != null) definition.prepareField();
            }
            // Only add and update carry values to store, so only they get typed-value conversion.
            if ("add".equals(operationType) || "update".equals(operationType)) convertValueTypes(ds);

            DSResponse response;
            Map binding = ds.getOperationBinding(this);
            Object serverObject = binding == null ? null : binding.get("serverObject");
            // An operation binding whose serverObject is a Map goes to DMI and bypasses both the
            // download path and ds.execute.
            if (serverObject instanceof Map) response = invokeDMI(ds, (Map)serverObject);
            else if (isDownload()) response = ds.executeDownload(this);
            else response = ds.execute(this);
            if (response == null) throw new Exception("DataSource '" + dataSourceName + "' returned no response");
            // A DMI result or a DataSource that leaves the response's DataSource unset gets the
            // serving one.
            if (response.getDataSource() == null) response.setDataSource(ds);

            // Auditing needs a success, a modification request and a config value equal to the
            // String "true"; a Boolean true in the config does not match.
            if (response.statusIsSuccess() && ds.isModificationRequest(this) &&
                "true".equals(ds.getConfig().get("audit"))) {
                writeAuditRecords(ds, response);
            }
            recordTimingData("DSRequest execution", TimingLogType.END, System.currentTimeMillis());
            // The END mark is recorded before the timing tree is built, so the execution entry has
            // both ends.
            if (trackTimings()) response.setTiming(getTimingData());
            return response;
        } finally {
            // Runs on success and on exception alike. With freeOnExecute false, the borrowed
            // instances stay with the request until freeResources is called.
            if (freeOnExecute) freeResources();
        }
    }

    /** Values of fields whose type names a DataSource go through that DataSource's toRecord. */
    private void convertValueTypes(DataSource ds) throws Exception {
        Map vals = getValues();
        for (Iterator i = vals.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            DSField field = ds.getField((String)e.getKey());
            if (field == null || e.getValue() == null) continue;
            String type = field.getType();
            // A null type or a builtin type needs no conversion; any other type name is looked up
            // as a DataSource.
            if (type == null || BasicDataSource.getBuiltinType(type) != null) continue;
            DataSource typeDS = getCachedDataSourceInstance(type);
            // Caching per request means several fields of the same type borrow one instance, which
            // freeResources later returns.
            if (typeDS == null) {
                typeDS = DataSourceManager.get(type, this);
                cacheDataSourceInstance(type, typeDS);
            }
            // A type name that yields no DataSource, or one that is not a BasicDataSource, leaves
            // the value unchanged.
            if (!(typeDS instanceof BasicDataSource)) continue;
            ValidationContext context = new ValidationContext();
            context.setDSRequest(this);
            context.setCurrentDataSource(typeDS);
            // The value is replaced in the values Map itself. An XML Element becomes a Map of its
            // attributes and children, while a Map stays as it is.
            e.setValue(((BasicDataSource)typeDS).toRecord(e.getValue(), context));
        }
    }

    /**
     * Calls the public method methodName of a new className, filling each parameter by its type.
     * A DSResponse result is returned as is; any other result is the data of a success.
     */
    private DSResponse invokeDMI(DataSource ds, Map serverObject) throws Exception {
        String className = (String)serverObject.get("className");
        String methodName = (String)serverObject.get("methodName");
        // Without methodName, the operation type names the method, e.g. "update".
        if (methodName == null) methodName = operationType;
        Object target = Reflection.instantiateClass(className);
        Method method = null;
        // getMethods includes inherited public methods, and its order is unspecified. With
        // overloads of the same name, which one is chosen is not fixed.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && !Modifier.isStatic(m.getModifiers())) {
                method = m;
                break;
            }
        }
        if (method == null) throw new Exception("DMI: class " + className + " has no public method '" + methodName + "'");

        Class[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // Any parameter type that a DSRequest fits, including Object, receives this request.
            // That test comes first, so an Object parameter never receives the Map.
            if (types[i].isAssignableFrom(DSRequest.class)) args[i] = this;
            else if (types[i] == RPCManager.class) args[i] = rpc;
            else if (types[i] == HttpServletRequest.class) args[i] = context != null ? context.request : null;
            else if (types[i] == HttpServletResponse.class) args[i] = context != null ? context.response : null;
            else if (DataSource.class.isAssignableFrom(types[i]) && types[i].isInstance(ds)) args[i] = ds;
            else if (types[i] == Map.class) args[i] = getValues();
        }
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The method's own exception is rethrown unwrapped, so callers see it as thrown; an
            // Error stays wrapped in InvocationTargetException.
            if (e.getCause() instanceof Exception) throw (Exception)e.getCause();
            throw e;
        }
        if (result instanceof DSResponse) return (DSResponse)result;
        // Any other result, including null, becomes the data of a new response for the serving
        // DataSource.
        DSResponse response = new DSResponse(ds);
        response.setData(result);
        return response;
    }

    /** One audit row per modified record: its values, the operation type, time and user. */
    private void writeAuditRecords(DataSource ds, DSResponse response) {
        String auditID = ds.getAuditDataSourceID();
        DataSource auditDS = null;
        try {
            List records = new ArrayList();
            // Only Map records of the response are audited.
            for (Object record : response.getRecords()) if (record instanceof Map) records.add(record);
            // With no records returned, one row is built from oldValues overlaid by criteria
            // (remove) or values. oldValues {id:1, name:"a"} with values {name:"b"} give {id:1,
            // name:"b"}.
            if (records.isEmpty()) {
                Map record = new LinkedHashMap();
                if (oldValues != null) record.putAll(oldValues);
                record.putAll("remove".equals(operationType) ? getCriteria() : getValues());
                records.add(record);
            }
            auditDS = DataSourceManager.get(auditID, this);
            if (auditDS == null) {
                log.warn("Audit DataSource " + auditID + " of " + ds.getName() + " is not available");
                return;
            }
            // Each of these names may be null, and then that audit column is not written.
            String typeField = AuditDSGenerator.getAuditTypeFieldName(ds);
            String timeField = AuditDSGenerator.getAuditTimestampFieldName(ds);
            String userField = AuditDSGenerator.getAuditUserFieldName(ds);
            for (Object r : records) {
                Map auditValues = new LinkedHashMap();
                for (Iterator i = ((Map)r).entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry)i.next();
                    // Keys with no matching field in the audit DataSource are dropped.
                    if (auditDS.getField((String)e.getKey()) != null) auditValues.put(e.getKey(), e.getValue());
                }
                if (typeField != null) auditValues.put(typeField, operationType);
                if (timeField != null) auditValues.put(timeField, new Date());
                if (userField != null && rpc != null && rpc.getUserId() != null) auditValues.put(userField, rpc.getUserId());
                // This constructor does not own auditDS, so the borrowed instance is returned only
                // once, in the finally block.
                DSRequest auditRequest = new DSRequest(auditDS, "add");
                auditRequest.rpc = rpc;
                auditRequest.context = context;
                auditRequest.setValues(auditValues);
                if (rpc != null) rpc.addAssociatedRequest(auditRequest);
                // Calls the audit DataSource directly, not auditRequest.execute, so no DMI, no
                // nested audit and no freeing happen for the audit row.
                DSResponse auditResponse = auditDS.execute(auditRequest);
                if (!auditResponse.statusIsSuccess()) {
                    log.error("Adding the audit record to " + auditID + " failed: " + auditResponse.getData());
                }
            }
        } catch (Exception e) {
            log.error("Couldn't write the audit records of " + ds.getName() + " to " + auditID, e);
        } finally {
            DataSourceManager.free(auditDS);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Transactions
    // ---------------------------------------------------------------------------------------

    public boolean isPartOfTransaction() {
        // Undecided counts as false.
        return Boolean.TRUE.equals(partOfTransaction);
    }

    public void setPartOfTransaction(boolean partOfTransaction) {
        this.partOfTransaction = Boolean.valueOf(partOfTransaction);
    }

    /** Whether the DataSource has decided yet if this request takes part in the transaction. */
    public boolean isPartOfTransactionKnown() {
        return partOfTransaction != null;
    }

    // ---------------------------------------------------------------------------------------
    // Response format
    // ---------------------------------------------------------------------------------------

    public Boolean getREST() {
        return rest;
    }

    public void setREST(boolean rest) {
        this.rest = Boolean.valueOf(rest);
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public String getJsonPrefix() {
        return jsonPrefix;
    }

    public void setJsonPrefix(String jsonPrefix) {
        this.jsonPrefix = jsonPrefix;
    }

    public String getJsonSuffix() {
        return jsonSuffix;
    }

    public void setJsonSuffix(String jsonSuffix) {
        this.jsonSuffix = jsonSuffix;
    }

    public boolean getWrapJSONResponses() {
        // Unset counts as false.
        return Boolean.TRUE.equals(wrapJSONResponses);
    }

    public void setWrapJSONResponses(Boolean wrapJSONResponses) {
        this.wrapJSONResponses = wrapJSONResponses;
    }

    public boolean getUseStrictJSON() {
        return DataTools.getBoolean(requestData, "useStrictJSON");
    }

    public boolean shouldStreamResults() {
        return DataTools.getBoolean(requestData, "streamResults");
    }

    /**
     * The fields to send: the request's outputs, else the operation binding's (a List or comma
     * list), plus additionalOutputs; null for all fields.
     */
    public Collection getConsolidatedOutputs() throws Exception {
        Object outputs = requestData.get("outputs");
        // The request's own outputs win; the operation binding is read only when the request has
        // none.
        if (outputs == null && getDataSource() != null) {
            Map binding = getDataSource().getOperationBinding(this);
            if (binding != null) outputs = binding.get("outputs");
        }
        Object additional = requestData.get("additionalOutputs");
        // Null means no restriction: every field is sent.
        if (outputs == null && additional == null) return null;
        Set result = new LinkedHashSet();
        addNames(result, outputs);
        // With only additionalOutputs, all field names come first. additionalOutputs "total" gives
        // every field name, then "total", with duplicates dropped by the set.
        if (outputs == null && getDataSource() != null) result.addAll(getDataSource().getFieldNames());
        addNames(result, additional);
        return result;
    }

    private static void addNames(Collection result, Object names) {
        if (names instanceof String) {
            // A comma list is split and trimmed; a value that is neither a String nor a Collection
            // adds nothing.
            for (String name : ((String)names).split(",")) if (name.trim().length() > 0) result.add(name.trim());
        } else if (names instanceof Collection) {
            result.addAll((Collection)names);
        }
    }

    /** Fields never sent to the client: those marked serverOnly. */
    public Collection getDroppedFields() throws Exception {
        List result = new ArrayList();
        DataSource ds = getDataSource();
        // A request without a DataSource drops no fields.
        if (ds == null) return result;
        for (Object f : ds.getFields()) {
            if (((DSField)f).getBoolean("serverOnly")) result.add(((DSField)f).getName());
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Timing
    // ---------------------------------------------------------------------------------------

    public boolean trackTimings() {
        // Read from config on every call, so a config change applies to the next step recorded.
        return config.getBoolean("DSRequest.trackTimings", false);
    }

    /** Records the start or end of a named step of this request, when timings are tracked. */
    public void recordTimingData(String name, TimingLogType type, long timestamp) {
        if (!trackTimings()) return;
        if (timings == null) timings = new LinkedHashMap<String, Map>();
        // Steps are keyed by name, so a second START of the same name overwrites the first and
        // keeps its place in order.
        Map entry = timings.get(name);
        if (entry == null) {
            entry = new LinkedHashMap();
            entry.put("name", name);
            timings.put(name, entry);
        }
        entry.put(type == TimingLogType.START ? "start" : "end", Long.valueOf(timestamp));
    }

    private Map getTimingData() {
        Map result = new LinkedHashMap();
        result.put("name", String.valueOf(getOperation()));
        List children = new ArrayList();
        // The overall start is the earliest recorded start. If no entry has a start, the "start"
        // key is left out.
        long start = Long.MAX_VALUE;
        for (Map entry : timings.values()) {
            children.add(entry);
            if (entry.get("start") != null) start = Math.min(start, ((Long)entry.get("start")).longValue());
        }
        if (start != Long.MAX_VALUE) result.put("start", Long.valueOf(start));
        result.put("children", children);
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Export
    // ---------------------------------------------------------------------------------------

    public boolean isExport() {
        return DataTools.getBoolean(requestData, "exportResults");
    }

    public String getExportAs() {
        Object exportAs = requestData.get("exportAs");
        // Without exportAs, exports are CSV.
        return exportAs != null ? exportAs.toString() : "csv";
    }

    public boolean shouldExportToClient() {
        // Defaults to true, so an export goes to the client unless the request says otherwise.
        return DataTools.getBoolean(requestData, "exportToClient", true);
    }

    public boolean getExportObjectCalled() {
        return exportObjectCalled;
    }

    public void setExportObjectCalled(boolean exportObjectCalled) {
        this.exportObjectCalled = exportObjectCalled;
    }

    /** Whether a regular response follows an export that was not sent to the client. */
    public boolean sendRegularDSResponse() {
        return DataTools.getBoolean(requestData, "sendRegularDSResponse", false);
    }

    /** Hands the request's export settings to the response, unless it has its own. */
    public void copyExportSettingsToResponse(DSResponse response) {
        for (int i = 0; i < EXPORT_SETTINGS.length; i++) {
            String key = EXPORT_SETTINGS[i];
            // Only the keys in EXPORT_SETTINGS are copied, and a value the response already holds
            // is kept.
            if (response.getParameter(key) == null && requestData.get(key) != null) {
                response.setParameter(key, requestData.get(key));
            }
        }
        // Ensures exportAs is always set, falling back to "csv" through getExportAs.
        if (response.getParameter("exportAs") == null) response.setParameter("exportAs", getExportAs());
    }

    public String toString() {
        return "DSRequest[" + getOperation() + ", operationType=" + operationType + ", operationId=" + operationId + "]";
    }
}
