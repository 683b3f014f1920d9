package com.belvenix.datasource;

import java.util.*;
import java.io.*;
import java.sql.Connection;
import javax.servlet.*;
import javax.servlet.http.*;
import javax.servlet.jsp.PageContext;
import javax.naming.Context;
import org.w3c.dom.Element;
import com.belvenix.auth.*;
import com.belvenix.base.*;
import com.belvenix.collections.*;
import com.belvenix.datasource.*;
import com.belvenix.interfaces.*;
import com.belvenix.io.*;
import com.belvenix.js.*;
import com.belvenix.log.*;
import com.belvenix.naming.*;
import com.belvenix.pool.*;
import com.belvenix.rpc.*;
import com.belvenix.scripting.*;
import com.belvenix.servlet.*;
import com.belvenix.taglib.*;
import com.belvenix.util.*;
import com.belvenix.velocity.*;
import com.belvenix.xml.*;

// SKELETON
public class DSRequest  {
    public DSRequest(Map arg0, RequestContext arg1, RPCManager arg2) { }
    public RPCManager rpc;
    public void addToCriteria(String arg0, Object arg1) throws Exception { throw new UnsupportedOperationException("DSRequest.addToCriteria"); }
    public void addToCriteria(String arg0, String arg1, Object arg2) throws Exception { throw new UnsupportedOperationException("DSRequest.addToCriteria"); }
    public void addToCriteria(String arg0, String arg1, Object arg2, Object arg3, Object arg4) throws Exception { throw new UnsupportedOperationException("DSRequest.addToCriteria"); }
    public void cacheDataSourceInstance(String arg0, DataSource arg1) throws Exception { throw new UnsupportedOperationException("DSRequest.cacheDataSourceInstance"); }
    public void copyExportSettingsToResponse(DSResponse arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.copyExportSettingsToResponse"); }
    public DSResponse execute() throws Exception { throw new UnsupportedOperationException("DSRequest.execute"); }
    public void freeQueueResources() { throw new UnsupportedOperationException("DSRequest.freeQueueResources"); }
    public void freeResources() { throw new UnsupportedOperationException("DSRequest.freeResources"); }
    public Object getAdvancedCriteria() throws Exception { throw new UnsupportedOperationException("DSRequest.getAdvancedCriteria"); }
    public DataSource getCachedDataSourceInstance(String arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.getCachedDataSourceInstance"); }
    public Map<String,DataSource> getCachedDataSourceInstances() { throw new UnsupportedOperationException("DSRequest.getCachedDataSourceInstances"); }
    public Collection getConsolidatedOutputs() throws Exception { throw new UnsupportedOperationException("DSRequest.getConsolidatedOutputs"); }
    public Map getCriteria() throws Exception { throw new UnsupportedOperationException("DSRequest.getCriteria"); }
    public String getDataFormat() throws Exception { throw new UnsupportedOperationException("DSRequest.getDataFormat"); }
    public DataSource getDataSource() throws Exception { throw new UnsupportedOperationException("DSRequest.getDataSource"); }
    public String getDataSourceName() { throw new UnsupportedOperationException("DSRequest.getDataSourceName"); }
    public String getDownloadFieldName() throws Exception { throw new UnsupportedOperationException("DSRequest.getDownloadFieldName"); }
    public String getDownloadFileName() throws Exception { throw new UnsupportedOperationException("DSRequest.getDownloadFileName"); }
    public Collection getDroppedFields() throws Exception { throw new UnsupportedOperationException("DSRequest.getDroppedFields"); }
    public String getExportAs() throws Exception { throw new UnsupportedOperationException("DSRequest.getExportAs"); }
    public boolean getExportObjectCalled() throws Exception { throw new UnsupportedOperationException("DSRequest.getExportObjectCalled"); }
    public boolean getFreeOnExecute() throws Exception { throw new UnsupportedOperationException("DSRequest.getFreeOnExecute"); }
    public String getJsonPrefix() throws Exception { throw new UnsupportedOperationException("DSRequest.getJsonPrefix"); }
    public String getJsonSuffix() throws Exception { throw new UnsupportedOperationException("DSRequest.getJsonSuffix"); }
    public Object getOperation() throws Exception { throw new UnsupportedOperationException("DSRequest.getOperation"); }
    public String getOperationId() throws Exception { throw new UnsupportedOperationException("DSRequest.getOperationId"); }
    public String getOperationType() { throw new UnsupportedOperationException("DSRequest.getOperationType"); }
    public Boolean getREST() { throw new UnsupportedOperationException("DSRequest.getREST"); }
    public boolean getUseStrictJSON() throws Exception { throw new UnsupportedOperationException("DSRequest.getUseStrictJSON"); }
    public Map getValues() throws Exception { throw new UnsupportedOperationException("DSRequest.getValues"); }
    public boolean getWrapJSONResponses() throws Exception { throw new UnsupportedOperationException("DSRequest.getWrapJSONResponses"); }
    public boolean isDownload() throws Exception { throw new UnsupportedOperationException("DSRequest.isDownload"); }
    public boolean isExport() throws Exception { throw new UnsupportedOperationException("DSRequest.isExport"); }
    public boolean isPartOfTransaction() throws Exception { throw new UnsupportedOperationException("DSRequest.isPartOfTransaction"); }
    public boolean isPartOfTransactionKnown() throws Exception { throw new UnsupportedOperationException("DSRequest.isPartOfTransactionKnown"); }
    public void recordTimingData(String arg0, DSRequest.TimingLogType arg1, long arg2) throws Exception { throw new UnsupportedOperationException("DSRequest.recordTimingData"); }
    public void registerFreeResourcesHandler(DataSource arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.registerFreeResourcesHandler"); }
    public boolean sendRegularDSResponse() throws Exception { throw new UnsupportedOperationException("DSRequest.sendRegularDSResponse"); }
    public void setAdvancedCriteria(Object arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.setAdvancedCriteria"); }
    public void setDataFormat(String arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.setDataFormat"); }
    public void setFreeOnExecute(boolean arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.setFreeOnExecute"); }
    public void setJsonPrefix(String arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.setJsonPrefix"); }
    public void setJsonSuffix(String arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.setJsonSuffix"); }
    public void setREST(boolean arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.setREST"); }
    public void setWrapJSONResponses(Boolean arg0) throws Exception { throw new UnsupportedOperationException("DSRequest.setWrapJSONResponses"); }
    public boolean shouldExportToClient() throws Exception { throw new UnsupportedOperationException("DSRequest.shouldExportToClient"); }
    public boolean shouldStreamResults() throws Exception { throw new UnsupportedOperationException("DSRequest.shouldStreamResults"); }
    public boolean trackTimings() throws Exception { throw new UnsupportedOperationException("DSRequest.trackTimings"); }
    public enum TimingLogType { START, END }
}
