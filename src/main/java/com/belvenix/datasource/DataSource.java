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
public abstract class DataSource extends com.belvenix.base.Base implements com.belvenix.rpc.RPCManagerCompletionCallback {
    public void onSuccess(RPCManager rpc) throws Exception { }
    public void onFailure(RPCManager rpc, boolean b) throws Exception { }
    public void activate() throws Exception { throw new UnsupportedOperationException("DataSource.activate"); }
    public void clearState() { throw new UnsupportedOperationException("DataSource.clearState"); }
    public void createStorage(boolean arg0) throws Exception { throw new UnsupportedOperationException("DataSource.createStorage"); }
    public boolean dropExtraFields() throws Exception { throw new UnsupportedOperationException("DataSource.dropExtraFields"); }
    public boolean dropExtraFieldsDefined() throws Exception { throw new UnsupportedOperationException("DataSource.dropExtraFieldsDefined"); }
    public DSResponse execute(DSRequest arg0) throws Exception { throw new UnsupportedOperationException("DataSource.execute"); }
    public DSResponse executeDownload(DSRequest arg0) throws Exception { throw new UnsupportedOperationException("DataSource.executeDownload"); }
    public Map fetchById(Map arg0) throws Exception { throw new UnsupportedOperationException("DataSource.fetchById"); }
    public static DataSource forName(String arg0, DSRequest arg1, boolean arg2) throws Exception { throw new UnsupportedOperationException("DataSource.forName"); }
    public static DataSource fromXML(String arg0) throws Exception { throw new UnsupportedOperationException("DataSource.fromXML"); }
    public Map getConfig() { throw new UnsupportedOperationException("DataSource.getConfig"); }
    public String getEnumConstantProperty() throws Exception { throw new UnsupportedOperationException("DataSource.getEnumConstantProperty"); }
    public String getEnumOrdinalProperty() throws Exception { throw new UnsupportedOperationException("DataSource.getEnumOrdinalProperty"); }
    public String getEnumTranslateStrategy() throws Exception { throw new UnsupportedOperationException("DataSource.getEnumTranslateStrategy"); }
    public DSField getField(String arg0) { throw new UnsupportedOperationException("DataSource.getField"); }
    public List<String> getFieldNames() throws Exception { throw new UnsupportedOperationException("DataSource.getFieldNames"); }
    public List getFields() throws Exception { throw new UnsupportedOperationException("DataSource.getFields"); }
    public String getFilesizeField(String arg0) throws Exception { throw new UnsupportedOperationException("DataSource.getFilesizeField"); }
    public String getID() { throw new UnsupportedOperationException("DataSource.getID"); }
    public String getName() { throw new UnsupportedOperationException("DataSource.getName"); }
    public Map getOperationBinding(DSRequest arg0) throws Exception { throw new UnsupportedOperationException("DataSource.getOperationBinding"); }
    public Map getOperationBinding(String arg0, String arg1) throws Exception { throw new UnsupportedOperationException("DataSource.getOperationBinding"); }
    public List getPrimaryKeys() { throw new UnsupportedOperationException("DataSource.getPrimaryKeys"); }
    public boolean handlesRelations() { throw new UnsupportedOperationException("DataSource.handlesRelations"); }
    public static boolean isDynamic(String arg0) { throw new UnsupportedOperationException("DataSource.isDynamic"); }
    public boolean isModificationRequest(DSRequest arg0) throws Exception { throw new UnsupportedOperationException("DataSource.isModificationRequest"); }
    public boolean isPassive() { throw new UnsupportedOperationException("DataSource.isPassive"); }
    public boolean isStale() { throw new UnsupportedOperationException("DataSource.isStale"); }
    public void passivate() throws Exception { throw new UnsupportedOperationException("DataSource.passivate"); }
}
