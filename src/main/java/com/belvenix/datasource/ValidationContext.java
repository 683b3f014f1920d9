package com.belvenix.datasource;

import java.util.Map;

/**
 * The state that record conversion, validation and serialization consult: the request, the
 * DataSource and record being worked on, and output choices.
 */
public class ValidationContext {

    private DSRequest dsRequest;
    private DataSource currentDataSource;
    private Map currentRecord;
    /**
     * By default, binary values are not base64-encoded.
     */
    private boolean encodeBinaryFields = false;

    public ValidationContext() {
    }

    public void setDSRequest(DSRequest dsRequest) {
        this.dsRequest = dsRequest;
    }

    /** The DataSource set for this context, else the request's DataSource. */
    public DataSource getCurrentDataSource() {
        // A set DataSource wins. The request fallback is looked up on every call, not cached, and
        // a failure there gives null instead of an exception.
        if (currentDataSource != null || dsRequest == null) return currentDataSource;
        try {
            return dsRequest.getDataSource();
        } catch (Exception e) {
            return null;
        }
    }

    public void setCurrentDataSource(DataSource currentDataSource) {
        this.currentDataSource = currentDataSource;
    }

    /** The record set for this context, else the request's values. */
    public Map getCurrentRecord() {
        // Setting the record back to null restores the fallback to the request's values.
        if (currentRecord != null || dsRequest == null) return currentRecord;
        return dsRequest.getValues();
    }

    public void setCurrentRecord(Map currentRecord) {
        this.currentRecord = currentRecord;
    }

    /** Whether binary field values are written as base64 strings. */
    public boolean getEncodeBinaryFields() {
        return encodeBinaryFields;
    }

    public void setEncodeBinaryFields(boolean encodeBinaryFields) {
        this.encodeBinaryFields = encodeBinaryFields;
    }
}
