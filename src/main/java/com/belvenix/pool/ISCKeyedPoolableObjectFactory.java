package com.belvenix.pool;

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
public abstract class ISCKeyedPoolableObjectFactory implements IPoolableObjectFactory, org.apache.commons.pool.KeyedPoolableObjectFactory {
    public ISCKeyedPoolableObjectFactory() { }
    public int numActivateObjectCalls;
    public int numDestroyObjectCalls;
    public int numMakeObjectCalls;
    public int numPassivateObjectCalls;
    public int numValidateObjectCalls;
    public void activateObject(Object arg0, Object arg1) throws Exception { throw new UnsupportedOperationException("ISCKeyedPoolableObjectFactory.activateObject"); }
    public void destroyObject(Object arg0, Object arg1) throws Exception { throw new UnsupportedOperationException("ISCKeyedPoolableObjectFactory.destroyObject"); }
    public Object makeObject(Object arg0) throws Exception { throw new UnsupportedOperationException("ISCKeyedPoolableObjectFactory.makeObject"); }
    public Object makeUnpooledObject(Object arg0) throws Exception { throw new UnsupportedOperationException("ISCKeyedPoolableObjectFactory.makeUnpooledObject"); }
    public IPoolableObjectFactory newInstance(Object arg0) throws Exception { throw new UnsupportedOperationException("ISCKeyedPoolableObjectFactory.newInstance"); }
    public void passivateObject(Object arg0, Object arg1) throws Exception { throw new UnsupportedOperationException("ISCKeyedPoolableObjectFactory.passivateObject"); }
    public boolean validateObject(Object arg0, Object arg1) { throw new UnsupportedOperationException("ISCKeyedPoolableObjectFactory.validateObject"); }
}
