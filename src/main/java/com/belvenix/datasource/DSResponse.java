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
public class DSResponse  {
    public DSResponse() { }
    public DSResponse(DataSource arg0) { }
    public DSResponse(DataSource arg0, int arg1) { }
    public static final int STATUS_FAILURE = -1;
    public static final int STATUS_SUCCESS = 0;
    public boolean getBypassDataFilter() throws Exception { throw new UnsupportedOperationException("DSResponse.getBypassDataFilter"); }
    public Object getData() { throw new UnsupportedOperationException("DSResponse.getData"); }
    public DataSource getDataSource() throws Exception { throw new UnsupportedOperationException("DSResponse.getDataSource"); }
    public Boolean getDropExtraFields() throws Exception { throw new UnsupportedOperationException("DSResponse.getDropExtraFields"); }
    public long getEndRow() throws Exception { throw new UnsupportedOperationException("DSResponse.getEndRow"); }
    public Object getErrorReport() throws Exception { throw new UnsupportedOperationException("DSResponse.getErrorReport"); }
    public String getExportAs() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportAs"); }
    public Object getExportDatesAsFormattedString() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportDatesAsFormattedString"); }
    public Object getExportDelimiter() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportDelimiter"); }
    public String getExportDisplay() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportDisplay"); }
    public Map getExportFieldTitles() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportFieldTitles"); }
    public List getExportFields() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportFields"); }
    public String getExportFilename() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportFilename"); }
    public Object getExportFooter() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportFooter"); }
    public Object getExportHeader() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportHeader"); }
    public Object getExportHeaderless() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportHeaderless"); }
    public String getExportPath() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportPath"); }
    public String getExportTitleSeparatorChar() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportTitleSeparatorChar"); }
    public Object getExportTo() throws Exception { throw new UnsupportedOperationException("DSResponse.getExportTo"); }
    public Map getJSResponse() throws Exception { throw new UnsupportedOperationException("DSResponse.getJSResponse"); }
    public Map getJSResponse(boolean arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.getJSResponse"); }
    public String getLineBreakStyle() throws Exception { throw new UnsupportedOperationException("DSResponse.getLineBreakStyle"); }
    public Object getParameter(String arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.getParameter"); }
    public Object getProperty(String arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.getProperty"); }
    public Map getRecord() throws Exception { throw new UnsupportedOperationException("DSResponse.getRecord"); }
    public List getRecords() throws Exception { throw new UnsupportedOperationException("DSResponse.getRecords"); }
    public List getRecords(ValidationContext arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.getRecords"); }
    public List<String> getSetPropsList() throws Exception { throw new UnsupportedOperationException("DSResponse.getSetPropsList"); }
    public long getStartRow() throws Exception { throw new UnsupportedOperationException("DSResponse.getStartRow"); }
    public int getStatus() { throw new UnsupportedOperationException("DSResponse.getStatus"); }
    public long getTotalRows() throws Exception { throw new UnsupportedOperationException("DSResponse.getTotalRows"); }
    public void setData(Object arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.setData"); }
    public void setDataSource(DataSource arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.setDataSource"); }
    public void setEndRow(long arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.setEndRow"); }
    public void setFailure() throws Exception { throw new UnsupportedOperationException("DSResponse.setFailure"); }
    public void setInvalidateCache(boolean arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.setInvalidateCache"); }
    public void setProperty(String arg0, Object arg1) throws Exception { throw new UnsupportedOperationException("DSResponse.setProperty"); }
    public void setStartRow(long arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.setStartRow"); }
    public void setStatus(int arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.setStatus"); }
    public void setSuccess() throws Exception { throw new UnsupportedOperationException("DSResponse.setSuccess"); }
    public void setTotalRows(long arg0) throws Exception { throw new UnsupportedOperationException("DSResponse.setTotalRows"); }
    public boolean shouldExportToClient() throws Exception { throw new UnsupportedOperationException("DSResponse.shouldExportToClient"); }
    public boolean shouldExportToFilesystem() throws Exception { throw new UnsupportedOperationException("DSResponse.shouldExportToFilesystem"); }
    public boolean shouldSendExportResponse() throws Exception { throw new UnsupportedOperationException("DSResponse.shouldSendExportResponse"); }
    public boolean statusIsSuccess() throws Exception { throw new UnsupportedOperationException("DSResponse.statusIsSuccess"); }
    public boolean wantsConnectionClosed() throws Exception { throw new UnsupportedOperationException("DSResponse.wantsConnectionClosed"); }
}
