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
public class ServletTools  {
    public static String adjustForContextPath(String arg0, HttpServletRequest arg1) throws Exception { throw new UnsupportedOperationException("ServletTools.adjustForContextPath"); }
    public static void clearCookie(String arg0, RequestContext arg1, String arg2, String arg3) throws Exception { throw new UnsupportedOperationException("ServletTools.clearCookie"); }
    public static String getCanonicalRequestURI(HttpServletRequest arg0) throws Exception { throw new UnsupportedOperationException("ServletTools.getCanonicalRequestURI"); }
    public static String getCookieValue(String arg0, HttpServletRequest arg1) throws Exception { throw new UnsupportedOperationException("ServletTools.getCookieValue"); }
    public static void handleServletError(HttpServletResponse arg0, String arg1, Throwable arg2) { throw new UnsupportedOperationException("ServletTools.handleServletError"); }
    public static String mimeTypeForContext(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("ServletTools.mimeTypeForContext"); }
    public static Map parseQueryString(String arg0) throws Exception { throw new UnsupportedOperationException("ServletTools.parseQueryString"); }
    public static void sendHTMLEnd(Writer arg0) throws Exception { throw new UnsupportedOperationException("ServletTools.sendHTMLEnd"); }
    public static void sendHTMLStart(Writer arg0) throws Exception { throw new UnsupportedOperationException("ServletTools.sendHTMLStart"); }
    public static Map servletOrFilterParametersToMap(FilterConfig arg0) { throw new UnsupportedOperationException("ServletTools.servletOrFilterParametersToMap"); }
    public static void setCookie(RequestContext arg0, String arg1, String arg2, String arg3) throws Exception { throw new UnsupportedOperationException("ServletTools.setCookie"); }
}
