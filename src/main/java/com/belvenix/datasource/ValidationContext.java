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
public class ValidationContext  {
    public ValidationContext() { }
    public DataSource getCurrentDataSource() { throw new UnsupportedOperationException("ValidationContext.getCurrentDataSource"); }
    public Map getCurrentRecord() { throw new UnsupportedOperationException("ValidationContext.getCurrentRecord"); }
    public void setDSRequest(DSRequest arg0) throws Exception { throw new UnsupportedOperationException("ValidationContext.setDSRequest"); }
    public void setEncodeBinaryFields(boolean arg0) throws Exception { throw new UnsupportedOperationException("ValidationContext.setEncodeBinaryFields"); }
}
