package com.belvenix.servlet;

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
public class RequestContext  {
    public ISCHttpServletRequest request;
    public String requestPath;
    public HttpServletResponse response;
    public ServletContext servletContext;
    public HttpSession session;
    public void completeResponse() throws Exception { throw new UnsupportedOperationException("RequestContext.completeResponse"); }
    public String getCookiesAsString() throws Exception { throw new UnsupportedOperationException("RequestContext.getCookiesAsString"); }
    public String getHeadersAsString() throws Exception { throw new UnsupportedOperationException("RequestContext.getHeadersAsString"); }
    public String getParamsAsString() throws Exception { throw new UnsupportedOperationException("RequestContext.getParamsAsString"); }
    public static RequestContext instance(Servlet arg0, HttpServletRequest arg1, HttpServletResponse arg2) throws Exception { throw new UnsupportedOperationException("RequestContext.instance"); }
    public static RequestContext instance(ServletContext arg0, HttpServletRequest arg1, HttpServletResponse arg2) throws Exception { throw new UnsupportedOperationException("RequestContext.instance"); }
    public static RequestContext instance(HttpServletRequest arg0, HttpServletResponse arg1) throws Exception { throw new UnsupportedOperationException("RequestContext.instance"); }
    public Writer out() throws Exception { throw new UnsupportedOperationException("RequestContext.out"); }
    public void setContentType(String arg0) throws Exception { throw new UnsupportedOperationException("RequestContext.setContentType"); }
    public void setLocale(Locale arg0) throws Exception { throw new UnsupportedOperationException("RequestContext.setLocale"); }
    public void setNoCacheHeaders() throws Exception { throw new UnsupportedOperationException("RequestContext.setNoCacheHeaders"); }
    public void setOut(Writer arg0) throws Exception { throw new UnsupportedOperationException("RequestContext.setOut"); }
}
