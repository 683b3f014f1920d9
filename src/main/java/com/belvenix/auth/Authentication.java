package com.belvenix.auth;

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
public class Authentication  {
    public static boolean enabled;
    public static void clearAuthInfo(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("Authentication.clearAuthInfo"); }
    public static void clearInitialTargetJsCallback(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("Authentication.clearInitialTargetJsCallback"); }
    public static int getAchievedSecurityLevel(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("Authentication.getAchievedSecurityLevel"); }
    public static IAuthenticator getAuthenticator(String arg0) throws Exception { throw new UnsupportedOperationException("Authentication.getAuthenticator"); }
    public static String getInitialTarget(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("Authentication.getInitialTarget"); }
    public static String getInitialTargetJsCallback(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("Authentication.getInitialTargetJsCallback"); }
    public static int getLoginCounter(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("Authentication.getLoginCounter"); }
    public static Object getUser(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("Authentication.getUser"); }
    public static String getUsername(RequestContext arg0) throws Exception { throw new UnsupportedOperationException("Authentication.getUsername"); }
    public static void setAchievedSecurityLevel(RequestContext arg0, int arg1) throws Exception { throw new UnsupportedOperationException("Authentication.setAchievedSecurityLevel"); }
    public static void setAuthenticator(RequestContext arg0, IAuthenticator arg1) throws Exception { throw new UnsupportedOperationException("Authentication.setAuthenticator"); }
    public static void setInitialTarget(RequestContext arg0, String arg1) throws Exception { throw new UnsupportedOperationException("Authentication.setInitialTarget"); }
    public static void setInitialTargetJsCallback(RequestContext arg0, String arg1) throws Exception { throw new UnsupportedOperationException("Authentication.setInitialTargetJsCallback"); }
    public static void setLoginCounter(RequestContext arg0, int arg1) throws Exception { throw new UnsupportedOperationException("Authentication.setLoginCounter"); }
    public static void setRealm(RequestContext arg0, String arg1) throws Exception { throw new UnsupportedOperationException("Authentication.setRealm"); }
    public static void setUser(RequestContext arg0, Object arg1) throws Exception { throw new UnsupportedOperationException("Authentication.setUser"); }
    public static void setUsername(RequestContext arg0, String arg1) throws Exception { throw new UnsupportedOperationException("Authentication.setUsername"); }
}
