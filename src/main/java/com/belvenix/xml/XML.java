package com.belvenix.xml;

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
public class XML  {
    public static List getElementChildren(Element arg0) throws Exception { throw new UnsupportedOperationException("XML.getElementChildren"); }
    public static String quoteXMLString(String arg0, boolean arg1) throws Exception { throw new UnsupportedOperationException("XML.quoteXMLString"); }
    public static void recordToXML(String arg0, Object arg1, Writer arg2, boolean arg3, DSRequest arg4) throws Exception { throw new UnsupportedOperationException("XML.recordToXML"); }
    public static void recordsToXML(String arg0, List arg1, Writer arg2, boolean arg3, DSRequest arg4) throws Exception { throw new UnsupportedOperationException("XML.recordsToXML"); }
    public static Object toDSRecords(Reader arg0) throws Exception { throw new UnsupportedOperationException("XML.toDSRecords"); }
    public static Object toDSRecords(Reader arg0, ValidationContext arg1) throws Exception { throw new UnsupportedOperationException("XML.toDSRecords"); }
}
