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
public class BasicDataSource extends DataSource {
    public BasicDataSource() { }
    public DataSource getAuditDataSource() throws Exception { throw new UnsupportedOperationException("BasicDataSource.getAuditDataSource"); }
    public static Map getBuiltinType(String arg0) throws Exception { throw new UnsupportedOperationException("BasicDataSource.getBuiltinType"); }
    public String getSimpleBaseType(String arg0) throws Exception { throw new UnsupportedOperationException("BasicDataSource.getSimpleBaseType"); }
    public BasicDataSource getSuper() { throw new UnsupportedOperationException("BasicDataSource.getSuper"); }
    public Object getTransactionObject(DSRequest arg0) throws Exception { throw new UnsupportedOperationException("BasicDataSource.getTransactionObject"); }
    public boolean isAdd(String arg0) throws Exception { throw new UnsupportedOperationException("BasicDataSource.isAdd"); }
    public boolean isAutoCreateAuditTableActive() throws Exception { throw new UnsupportedOperationException("BasicDataSource.isAutoCreateAuditTableActive"); }
    public boolean isFetch(String arg0) throws Exception { throw new UnsupportedOperationException("BasicDataSource.isFetch"); }
    public boolean isRemove(String arg0) throws Exception { throw new UnsupportedOperationException("BasicDataSource.isRemove"); }
    public boolean isUpdate(String arg0) throws Exception { throw new UnsupportedOperationException("BasicDataSource.isUpdate"); }
    public Object recordsFromXML(List arg0, ValidationContext arg1) throws Exception { throw new UnsupportedOperationException("BasicDataSource.recordsFromXML"); }
    public boolean shouldAutoJoinTransaction(DSRequest arg0) throws Exception { throw new UnsupportedOperationException("BasicDataSource.shouldAutoJoinTransaction"); }
    public boolean shouldAutoStartTransaction(DSRequest arg0, boolean arg1) throws Exception { throw new UnsupportedOperationException("BasicDataSource.shouldAutoStartTransaction"); }
    public Object toRecord(Object arg0, ValidationContext arg1) throws Exception { throw new UnsupportedOperationException("BasicDataSource.toRecord"); }
    public Object toRecords(List arg0, ValidationContext arg1) throws Exception { throw new UnsupportedOperationException("BasicDataSource.toRecords"); }
}
