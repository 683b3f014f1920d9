package com.belvenix.io;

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
public class ISCFile extends java.io.File {
    public ISCFile(String arg0) { super(arg0); }
    public static ServletContext servletContext;
    public static String canonicalizePath(String arg0) { throw new UnsupportedOperationException("ISCFile.canonicalizePath"); }
    public static List ffind(String arg0, boolean arg1, String arg2) throws Exception { throw new UnsupportedOperationException("ISCFile.ffind"); }
    public String getAsString() throws Exception { throw new UnsupportedOperationException("ISCFile.getAsString"); }
    public static boolean inContainerIOMode() throws Exception { throw new UnsupportedOperationException("ISCFile.inContainerIOMode"); }
    public static boolean isContainerIOPath(String arg0) throws Exception { throw new UnsupportedOperationException("ISCFile.isContainerIOPath"); }
    public static boolean isDirectory(String arg0) throws Exception { throw new UnsupportedOperationException("ISCFile.isDirectory"); }
    public static List list(String arg0) throws Exception { throw new UnsupportedOperationException("ISCFile.list"); }
    public static List list(String arg0, String arg1) throws Exception { throw new UnsupportedOperationException("ISCFile.list"); }
}
