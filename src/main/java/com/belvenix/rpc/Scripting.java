/*
 * Finds out which script engines can run and evaluates submitted scripts, wrapping each result in
 * an RPCResponse. getAvailableScriptEngines probes the classpath and the JSR 223 engine manager.
 * devConsoleEvalServerScript fills the "bindings" map inside the data map with servlet objects and
 * optional Spring objects, then hands off to evalServerScript. That method picks an IScript
 * through getScript from the "engineName" entry and passes the same data map, bindings included,
 * to its eval.
 */
package com.belvenix.rpc;

import com.belvenix.base.Base;
import com.belvenix.collections.DataTypeMap;
import com.belvenix.interfaces.ISpringBeanFactory;
import com.belvenix.interfaces.InterfaceProvider;
import com.belvenix.log.Logger;
import com.belvenix.scripting.IScript;
import com.belvenix.scripting.ScriptGroovy;
import com.belvenix.scripting.ScriptJS;
import com.belvenix.scripting.ScriptJava;
import com.belvenix.scripting.ScriptR;
import com.belvenix.scripting.ScriptXBase;
import com.belvenix.servlet.RequestContext;

import groovy.lang.GroovyShell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

public class Scripting extends Base {

    protected static Logger log = new Logger( Scripting.class.getName() );

    /**
     * Returns a java.util.Map with String keys and String values describing all available
     * script engines: the ISC Java engine if present plus JSR 223 engines available in the CLASSPATH.
     * Map format:
     * Key (String): Script engine name
     * Value (String): Script language name
     *
     * @return A java.util.Map with String keys and String values describing all available
     * script engines.
     * Map format:
     * Key (String): Script engine name
     * Value (String): Script language name
     */
   public static Map getAvailableScriptEngines() throws Exception {
        Map scriptEngines = new HashMap();

		try {
			// Loading with initialize set to false only checks that the class exists and runs no
			// static initializers; a missing class throws ClassNotFoundException, which is caught
			// so "java" is simply left out of the map.
			Class.forName("com.belvenix.scripting.java.ISCJavaScriptEngineFactory", false, Scripting.class.getClassLoader());
			scriptEngines.put("java", "Java");
		} catch(Exception ec) {
			// Java scripting engine not available
		}

        try {
	        ScriptEngineManager mgr = new ScriptEngineManager();
    	    List factories = mgr.getEngineFactories();
        	for (int i = 0; i < factories.size(); i++) {
				ScriptEngineFactory factory = (ScriptEngineFactory)factories.get(i);
                String language = factory.getLanguageName();
                // The first alias from getNames becomes the key, so two factories sharing that
                // alias overwrite each other in the HashMap and the later one wins.
                String engineName = factory.getNames().get(0);
                scriptEngines.put(engineName, language);
        	} 
        } catch (Throwable e) {
        	// try to see if groovy is available
       		try {
       			// Reached only when enumerating JSR 223 engines threw; constructing a shell shows
       			// the Groovy classes load, and a failure here is logged with the original error.
       			new GroovyShell();
       			scriptEngines.put("groovy", "Groovy");
       		} catch (Throwable ee) {
       			log.error("Unable to init scripting.  Make sure you're running JDK 1.6+ for JSR223 scripting or install Groovy.", e);
       		}
        }
        return scriptEngines;        
    }


    public static RPCResponse evalGroovyScript(DataTypeMap data) throws Exception {
		ScriptGroovy scriptGroovy = new ScriptGroovy();    		
		return new RPCResponse(scriptGroovy.eval(data));
    }
   
    public static RPCResponse devConsoleEvalServerScript(RequestContext context, DataTypeMap data) throws Exception {
        String engineName = (String)data.get("engineName");
        // The key is built from the lowercased engine name, e.g. "Groovy" gives
        // "scripting.groovy.supportsFullJavaReflection"; String.valueOf turns a null name into
        // "null", and the default is true.
        boolean supportsFullJavaReflection = config.getBoolean("scripting." + String.valueOf(engineName).toLowerCase() + ".supportsFullJavaReflection", true);

        Map bindings = (Map)data.get("bindings");
        // A missing map is created and stored back into data, so the bindings added below travel
        // with data into evalServerScript.
        if(bindings==null) {
            bindings = new HashMap();
            data.put("bindings", bindings);
        }

        if (supportsFullJavaReflection) {
            bindings.put("requestContext", context);
            bindings.put("request", context.request);
            bindings.put("response", context.response);
            bindings.put("servletContext", context.servletContext);
            try {
                // Any exception from the Spring lookup is swallowed so the script still runs
                // without those bindings; both keys get the result of the same getBeanFactory
                // call.
                ISpringBeanFactory beanFactory = (ISpringBeanFactory) InterfaceProvider.load("ISpringBeanFactory");
                if (beanFactory != null) {
                    bindings.put("beanFactory", beanFactory.getBeanFactory(context.servletContext));
                    bindings.put("applicationContext", beanFactory.getBeanFactory(context.servletContext));
                }
            } catch (Exception e) {
                // Spring bindings are optional
            }
            bindings.put("log", log);
        }

   		return evalServerScript(data);
   	}

   	public static RPCResponse evalServerScript(DataTypeMap data) throws Exception {
   		IScript script = getScript((String)data.get("engineName"));
   		return new RPCResponse(script.eval(data));
    }

    public static IScript getScript(String engineName) throws Exception {
        // Null or blank names fail fast; other names are trimmed and lowercased, so " JS " selects
        // ScriptJS.
        if (engineName==null || "".equals(engineName.trim())) throw new Exception("Script language is not defined.");

        engineName = engineName.trim().toLowerCase();
        if ("groovy".equals(engineName)) {
            return new ScriptGroovy();
        } else if ("java".equals(engineName)) {
            return new ScriptJava();
        } else if ("javascript".equals(engineName) || "ecmascript".equals(engineName) || "js".equals(engineName)) {
            return new ScriptJS();
        } else if ("r".equals(engineName) || "rengine".equals(engineName)) {
            return new ScriptR();
        } else {
            // Any name not matched above falls through to ScriptXBase, e.g. "python".
            return new ScriptXBase();
        }
    }
}
