/*
 * Holds the outcome of one request: a status code, the data, an optional row range, validation
 * errors, client properties and export settings. Callers set values through the setters.
 * getJSResponse then builds the Map sent to the client, filling in any range value that was never
 * set from the start row and the record count. Status codes of zero or above count as success.
 * Export settings live in their own parameter Map and are read through typed getters, which fall
 * back to defaults when a setting is absent.
 */
package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.belvenix.util.DataTools;

/**
 * The result of a DSRequest: status, data, the row range and any properties for the client.
 */
public class DSResponse {

    /**
     * Any status of zero or above counts as success in statusIsSuccess, so only negative codes
     * such as the two failure values below mark a failed response.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_VALIDATION_ERROR = -4;

    private DataSource dataSource;
    private int status = STATUS_SUCCESS;
    private Object data;
    /**
     * The row values are boxed so that null means never set; the getters then derive a value
     * instead of reporting zero.
     */
    private Long startRow;
    private Long endRow;
    private Long totalRows;
    /**
     * Null keeps invalidateCache out of the client map entirely, which is not the same as sending
     * an explicit false.
     */
    private Boolean invalidateCache;
    private Map errors;
    private Boolean dropExtraFields;
    private boolean bypassDataFilter = false;
    private boolean closeConnection = false;
    // properties sent to the client with the response (in the order they were set)
    private Map properties = new LinkedHashMap();
    // settings that steer an export (copied from the request)
    private Map parameters = new LinkedHashMap();
    /**
     * Only code in this package can set it, and it reaches the client only when getJSResponse is
     * asked to include timing.
     */
    private Map timing;

    public DSResponse() {
    }

    public DSResponse(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DSResponse(DataSource dataSource, int status) {
        this.dataSource = dataSource;
        this.status = status;
    }

    // ---------------------------------------------------------------------------------------
    // Status and data
    // ---------------------------------------------------------------------------------------

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSuccess() {
        status = STATUS_SUCCESS;
    }

    public void setFailure() {
        status = STATUS_FAILURE;
    }

    public boolean statusIsSuccess() {
        return status >= 0;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /** The data as one record: a Map, or the first Map of a List; null otherwise. */
    public Map getRecord() {
        if (data instanceof Map) return (Map)data;
        // A list counts only if its first element is a Map; later elements are not checked.
        if (data instanceof List && !((List)data).isEmpty() && ((List)data).get(0) instanceof Map) {
            return (Map)((List)data).get(0);
        }
        return null;
    }

    /** The data as a List of records. */
    public List getRecords() {
        if (data == null) return new ArrayList();
        // The caller gets the data list itself, not a copy, so adding to or removing from it
        // changes this response's data and the end row derived from it.
        if (data instanceof List) return (List)data;
        // Arrays and single objects are wrapped in a new list, so changes to that list don't reach
        // the data; e.g. a single Map gives a list of size 1.
        if (data instanceof Object[]) return new ArrayList(Arrays.asList((Object[])data));
        return new ArrayList(Collections.singletonList(data));
    }

    public List getRecords(ValidationContext context) {
        return getRecords();
    }

    public void setErrors(Map errors) {
        this.errors = errors;
        // Setting errors also forces the validation-error status, so call this after any
        // setStatus. A later setStatus or setSuccess replaces that status, but the errors stay in
        // the client map.
        this.status = STATUS_VALIDATION_ERROR;
    }

    /** What the client is told of a failure: the validation errors, else the failure data. */
    public Object getErrorReport() {
        return errors != null ? errors : data;
    }

    // ---------------------------------------------------------------------------------------
    // Row range
    // ---------------------------------------------------------------------------------------

    public long getStartRow() {
        return startRow != null ? startRow.longValue() : 0;
    }

    public void setStartRow(long startRow) {
        this.startRow = Long.valueOf(startRow);
    }

    /** Without an explicit end row, the start row plus the number of records. */
    public long getEndRow() {
        if (endRow != null) return endRow.longValue();
        // E.g. a start row of 20 with five records gives 25; with no data the end row equals the
        // start row.
        return getStartRow() + (data == null ? 0 : getRecords().size());
    }

    public void setEndRow(long endRow) {
        this.endRow = Long.valueOf(endRow);
    }

    public long getTotalRows() {
        // Without an explicit total, the end row is used, so a page covering rows 20 to 25 reports
        // 25 rows in all.
        return totalRows != null ? totalRows.longValue() : getEndRow();
    }

    public void setTotalRows(long totalRows) {
        this.totalRows = Long.valueOf(totalRows);
    }

    public void setInvalidateCache(boolean invalidateCache) {
        this.invalidateCache = Boolean.valueOf(invalidateCache);
    }

    // ---------------------------------------------------------------------------------------
    // Filtering of the data sent to the client
    // ---------------------------------------------------------------------------------------

    public Boolean getDropExtraFields() {
        return dropExtraFields;
    }

    public void setDropExtraFields(Boolean dropExtraFields) {
        this.dropExtraFields = dropExtraFields;
    }

    public boolean getBypassDataFilter() {
        return bypassDataFilter;
    }

    public void setBypassDataFilter(boolean bypassDataFilter) {
        this.bypassDataFilter = bypassDataFilter;
    }

    public boolean wantsConnectionClosed() {
        return closeConnection;
    }

    public void setCloseConnection(boolean closeConnection) {
        this.closeConnection = closeConnection;
    }

    // ---------------------------------------------------------------------------------------
    // Client properties
    // ---------------------------------------------------------------------------------------

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** The names of the properties set for the client; queueStatus is reported on its own. */
    public List<String> getSetPropsList() {
        List<String> result = new ArrayList<String>();
        for (Object key : properties.keySet()) {
            // The cast holds because setProperty takes only String names.
            if (!"queueStatus".equals(key)) result.add((String)key);
        }
        return result;
    }

    void setTiming(Map timing) {
        this.timing = timing;
    }

    public Map getJSResponse() {
        return getJSResponse(false);
    }

    /** The response as the client receives it; includeTiming adds the request's timing data. */
    public Map getJSResponse(boolean includeTiming) {
        Map result = new LinkedHashMap();
        result.put("status", Integer.valueOf(status));
        // Range values are sent only for a successful response that holds a list or array, or that
        // had a row value set explicitly; a single-record Map response without them gets none.
        if (statusIsSuccess() && (data instanceof List || data instanceof Object[] ||
                                  startRow != null || endRow != null || totalRows != null)) {
            result.put("startRow", Long.valueOf(getStartRow()));
            result.put("endRow", Long.valueOf(getEndRow()));
            result.put("totalRows", Long.valueOf(getTotalRows()));
        }
        if (invalidateCache != null) result.put("invalidateCache", invalidateCache);
        if (errors != null) result.put("errors", errors);
        // Properties go in after the standard keys, so a property named status, errors or a range
        // key replaces that value. Data is put after them and can't be replaced this way.
        result.putAll(properties);
        result.put("data", data);
        if (includeTiming && timing != null) result.put("timing", timing);
        return result;
    }

    // ---------------------------------------------------------------------------------------
    // Export settings
    // ---------------------------------------------------------------------------------------

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    private String stringParameter(String name) {
        Object value = parameters.get(name);
        return value == null ? null : value.toString();
    }

    private boolean booleanParameter(String name, boolean defaultValue) {
        Object value = parameters.get(name);
        if (value == null) return defaultValue;
        // Values that aren't Boolean count as true only when their text is exactly "true"; "TRUE"
        // or "yes" give false.
        return value instanceof Boolean ? ((Boolean)value).booleanValue() : "true".equals(value.toString());
    }

    public String getExportAs() {
        return stringParameter("exportAs");
    }

    public String getExportFilename() {
        return stringParameter("exportFilename");
    }

    public String getExportPath() {
        return stringParameter("exportPath");
    }

    /** "download" (an attachment, the default) or "window" (inline). */
    public String getExportDisplay() {
        String display = stringParameter("exportDisplay");
        // Any non-null setting is returned as given; it isn't checked against the two documented
        // values.
        return display != null ? display : "download";
    }

    public Object getExportDelimiter() {
        return parameters.get("exportDelimiter");
    }

    public String getExportTitleSeparatorChar() {
        return stringParameter("exportTitleSeparatorChar");
    }

    public String getLineBreakStyle() {
        return stringParameter("lineBreakStyle");
    }

    /** The fields to export, a List (a comma-separated String is split). */
    public List getExportFields() {
        return DataTools.splitIfString(parameters.get("exportFields"));
    }

    public Map getExportFieldTitles() {
        // A value under exportFieldTitles that isn't a Map makes this cast throw
        // ClassCastException.
        return (Map)parameters.get("exportFieldTitles");
    }

    public Object getExportHeader() {
        return parameters.get("exportHeader");
    }

    public Object getExportHeaderless() {
        return parameters.get("exportHeaderless");
    }

    public Object getExportFooter() {
        return parameters.get("exportFooter");
    }

    public Object getExportDatesAsFormattedString() {
        return parameters.get("exportDatesAsFormattedString");
    }

    /** A stream the server gave the export to write to, if any. */
    public Object getExportTo() {
        return parameters.get("exportTo");
    }

    public boolean shouldExportToClient() {
        // Unlike the other two flags, exporting to the client defaults to true when the parameter
        // is absent.
        return booleanParameter("exportToClient", true);
    }

    public boolean shouldExportToFilesystem() {
        return booleanParameter("exportToFilesystem", false);
    }

    /** Whether the records are also sent as a regular response when the export went elsewhere. */
    public boolean shouldSendExportResponse() {
        return booleanParameter("sendExportResponse", false);
    }
}
