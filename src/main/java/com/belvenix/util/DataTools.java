package com.belvenix.util;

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
public class DataTools  {
    public static String base64Encode(byte[] arg0) throws Exception { throw new UnsupportedOperationException("DataTools.base64Encode"); }
    public static String base64Encode(InputStream arg0) throws Exception { throw new UnsupportedOperationException("DataTools.base64Encode"); }
    public static Locale deriveLocaleFromName(String arg0) throws Exception { throw new UnsupportedOperationException("DataTools.deriveLocaleFromName"); }
    public static boolean getBoolean(Map arg0, String arg1) { throw new UnsupportedOperationException("DataTools.getBoolean"); }
    public static boolean getBoolean(Map arg0, String arg1, boolean arg2) { throw new UnsupportedOperationException("DataTools.getBoolean"); }
    public static Boolean getBooleanObject(Map arg0, String arg1) { throw new UnsupportedOperationException("DataTools.getBooleanObject"); }
    public static long getLong(Map arg0, String arg1) { throw new UnsupportedOperationException("DataTools.getLong"); }
    public static Map getPrefixed(String arg0, Map arg1) { throw new UnsupportedOperationException("DataTools.getPrefixed"); }
    public static String getStackTrace(Throwable arg0) { throw new UnsupportedOperationException("DataTools.getStackTrace"); }
    public static Map getSubtreePrefixed(String arg0, Map arg1) { throw new UnsupportedOperationException("DataTools.getSubtreePrefixed"); }
    public static boolean isContainerIOPath(String arg0) throws Exception { throw new UnsupportedOperationException("DataTools.isContainerIOPath"); }
    public static List makeListIfSingle(Object arg0) throws Exception { throw new UnsupportedOperationException("DataTools.makeListIfSingle"); }
    public static Map mapMerge(Map arg0, Map arg1) { throw new UnsupportedOperationException("DataTools.mapMerge"); }
    public static String mimeTypeForFileName(String arg0) throws Exception { throw new UnsupportedOperationException("DataTools.mimeTypeForFileName"); }
    public static boolean pathIsRelative(String arg0) throws Exception { throw new UnsupportedOperationException("DataTools.pathIsRelative"); }
    public static String prettyPrint(Object arg0) { throw new UnsupportedOperationException("DataTools.prettyPrint"); }
    public static void recursiveFileDelete(File arg0) throws Exception { throw new UnsupportedOperationException("DataTools.recursiveFileDelete"); }
}
