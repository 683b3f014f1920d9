package com.belvenix.js;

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
public class JSTranslater  {
    public JSTranslater() { }
    public void enablePrettyPrinting(boolean arg0) { throw new UnsupportedOperationException("JSTranslater.enablePrettyPrinting"); }
    public Object fromJS(String arg0) throws Exception { throw new UnsupportedOperationException("JSTranslater.fromJS"); }
    public static JSTranslater get() throws Exception { throw new UnsupportedOperationException("JSTranslater.get"); }
    public static JSTranslater instance() throws Exception { throw new UnsupportedOperationException("JSTranslater.instance"); }
    public void omitNullMapValues(boolean arg0) { throw new UnsupportedOperationException("JSTranslater.omitNullMapValues"); }
    public void preserveLiteralNulls(boolean arg0) throws Exception { throw new UnsupportedOperationException("JSTranslater.preserveLiteralNulls"); }
    public void quoteForTextArea() { throw new UnsupportedOperationException("JSTranslater.quoteForTextArea"); }
    public void setEnumConstantProperty(String arg0) throws Exception { throw new UnsupportedOperationException("JSTranslater.setEnumConstantProperty"); }
    public void setEnumOrdinalProperty(String arg0) throws Exception { throw new UnsupportedOperationException("JSTranslater.setEnumOrdinalProperty"); }
    public void setEnumTranslateStrategy(String arg0) throws Exception { throw new UnsupportedOperationException("JSTranslater.setEnumTranslateStrategy"); }
    public void setTrimMilliseconds(Boolean arg0) throws Exception { throw new UnsupportedOperationException("JSTranslater.setTrimMilliseconds"); }
    public void setTypeLookupVC(ValidationContext arg0) throws Exception { throw new UnsupportedOperationException("JSTranslater.setTypeLookupVC"); }
    public void setWriteXMLSchemaDate(boolean arg0) throws Exception { throw new UnsupportedOperationException("JSTranslater.setWriteXMLSchemaDate"); }
    public void strictJSONMode() throws Exception { throw new UnsupportedOperationException("JSTranslater.strictJSONMode"); }
    public void toJS(Object arg0, Writer arg1) { throw new UnsupportedOperationException("JSTranslater.toJS"); }
}
