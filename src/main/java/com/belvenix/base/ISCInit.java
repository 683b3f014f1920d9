package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.Scripting;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Initialization class, provides the entry point for all Java classes
 * in the Isomorphic core jar to set up (or account for) the required
 * environment.  Any class can call {@link #go} and the environment will
 * initialize.
 * <p>
 * If you do nothing else, make sure you call one of the <code>go</code>
 * methods in <code>ISCInit</code> in the static initializer block.  Classes
 * extending <code>Base</code> will handle this for you automatically.
 *
 */
public class ISCInit {

    private static Config config;

    /**
     * Whether the framework has been initialized.
     **/
    private static volatile boolean initialized = false;

    /**
     * Identify if the webRoot has been set, too. 
     */
    public static volatile boolean webRootSet = false;
    
    /**
     * an "Logging" instance here for debugging messages and such
     */
    private static Logger log = new Logger(ISCInit.class.getName());

    public static final String AUTODETECT = "__AUTODETECT__";

    /**
     * Set by the call that did the setup; the init script runs (and completion is logged) once
     * the webRoot is resolved, which may be on a later call.
     */
    private static boolean initScriptPending = false;

    /**
     * Call the full init - more or less.
     */
    public static void go() {
        go("[No class name provided]");
        
    }

	    /**
	     * Check to see if the framework is initialized.
	     **/
	public static boolean isInitialized() {
		return initialized;
	}
	
	
    /**
     * Initializes the global config and logging, resolves the webRoot and runs the
     * optional init script.  Returns immediately once both initialization and
     * webRoot resolution have completed.
     */
    public static void go(String classname) {
        // Two phases are tracked separately: config and logging are set up once, and webRoot may
        // be resolved on a later call. Repeated calls return at once only after both are done.
        try {
            if ( classname != null )
                log.debug(
                    "Isomorphic SmartClient/SmartGWT Framework initialization called from " +
                    classname);
            // check to see if we've initialized yet?
            if ( initialized && webRootSet) {
                if ( classname != null )
                    log.debug(
                        "Isomorphic SmartClient/SmartGWT Framework is already initialized"
                             );
                return;
            }

            // One thread at a time sets up and resolves the webRoot. The init script runs outside
            // the lock, since the classes it loads call go() from their static initializers.
            boolean runInitScript;
            synchronized (ISCInit.class) {
              if  (! initialized) {
                log.info(
                    "Isomorphic SmartClient/SmartGWT Framework - Initializing"
                );
                // getGlobal() already tries to initialize, so null here means that failed. The
                // explicit call below propagates any exception to the catch at the bottom.
                config = Config.getGlobal();
                // make sure the config is actually initialized
                if ( config == null )  config = Config.initGlobalConfig();

                // initialize the Logging...
                Logger.initialize();

                // assert initialization
                initialized = true;
                initScriptPending = true;
              }
            
              //fix up webroot, if possible
              if(!webRootSet) {
                if(webRoot == null) {
                  // Read once, and the field keeps it across calls.
                  webRoot = config.getPath("webRoot");
                }
                // Autodetection runs when requested, or when the configured path fails verification
                // and isn't a container IO path. A failing explicit path throws instead, and because
                // webRootSet stays false, every later call throws again.
                if(AUTODETECT.equals(webRoot) || (!verifyWebRoot( webRoot ) && !ISCFile.isContainerIOPath(webRoot))) {
                  if(AUTODETECT.equals(webRoot)) {  //always auto-detect if set to autodetect
                    if(ISCFile.servletContext==null) {
                      // webRoot stays unset so a later call can retry
                      log.info("No ServletContext available yet - using container IO for now");
                      // webRootSet stays false and the webRoot field still holds the autodetect
                      // marker, so a later call with a ServletContext detects again even though
                      // config now holds "__USE_CONTAINER__".
                      config.put("webRoot", "__USE_CONTAINER__");
                    } else {
                      // getRealPath may return null, as when the application runs from an unexpanded
                      // WAR.
                      String realPath = ISCFile.servletContext.getRealPath( "/" ),
                          autoWebRoot = fixRealPath(realPath);
                      if(autoWebRoot == null) {
                        log.info("Container refusing to provide getRealPath() - assuming WAR context and using container IO");
                        config.put("webRoot", "__USE_CONTAINER__");
                      } else if(!verifyWebRoot(autoWebRoot)) {
                        config.put("webRoot", "__USE_CONTAINER__");
                        log.info("WebRoot auto-detection failed - using container IO");
                      } else {
                        config.put("webRoot", autoWebRoot);
                        log.info("Auto-detected webRoot - using: " + autoWebRoot);
                      }
                      // Set even after falling back to container IO, so no further detection is
                      // tried.
                      webRootSet = true;
                    }
                  } else {
      	            throw new Exception("Configured webRoot path is invalid please check your server.properties setting.  Current value is: " + webRoot);
                  }
                } else {
                  log.info("Using Configured webRoot: "+webRoot);
                  webRootSet = true;
                }
              }
            
              runInitScript = initScriptPending && webRootSet;
              if (runInitScript) initScriptPending = false;
            }

            if (runInitScript) {
            //run the optional init script
              if (config != null){
                  String initScript = config.getString("init.script");
                  if (initScript != null) {
                      String initScriptLanguage = config.getString("init.script.language");
                      // The script runs only when both init.script and its language are set, and
                      // it sees the logger as the binding "log".
                      if (initScriptLanguage == null) {
                          log.warn("init.script is defined, but init.script.language is not. Please define it (in server.properties) if you want your init script to run");
                      } else {
                          DataTypeMap params = new DataTypeMap();
                          Map bindings = new HashMap();
                          params.put("bindings", bindings);
                          bindings.put("log", log);
                          params.put("engineName", initScriptLanguage);
                          ISCFile scriptFile = new ISCFile(initScript);
                          String script = scriptFile.getAsString();
                          params.put("script", script);
                          log.info("Executing init script: " + initScript);
                          Scripting.evalServerScript(params);
                      }
                  }
              }
             
            		  String version = config.getString( "iscVersion" );
            		  String packageDate = config.getString( "iscPackageDate" );
                  log.info(
                      "Isomorphic SmartClient/SmartGWT Framework (" + version + " " +
                      packageDate + ") - Initialization Complete"
                  );
            }
        } catch (Throwable t) {
            // Every Throwable is swallowed so a class calling go() from its static initializer
            // still loads. State may stay half set, such as initialized true with webRootSet
            // false, and the next call retries only the webRoot phase.
            System.err.println( "Isomorphic Init: Exception in Init.go()" );
            t.printStackTrace( System.err );
        }
    }
    
    

    /**
     * Returns the canonical form of the path, or the path itself if it can't be
     * canonicalized.
     */
    private static String fixRealPath(String path) {
		  if(path == null) return null;
		  
		  String canonicalPath = path;
		  try {
		  	// If canonicalization fails, the path is returned unchanged.
		  	canonicalPath = (new File(path)).getCanonicalPath();
		  } catch(Exception e) {}
		  
		  return canonicalPath;
    }
    
    private static String webRoot;
    /**
     * Check and see if the specified webRoot is in fact the webRoot.
     * 
     * We verify the webRoot is really the right place by looking for the 
     * isomorphicPathRootRelative as specified by server.properties. 
     */
    private static boolean verifyWebRoot(String webRoot) {
        log.debug( "Verifying webroot: " + webRoot );
        String canonicalWebRoot = ISCFile.canonicalizePath(webRoot);
        // make sure the webRoot really exists?
        File webRootDir = new File(canonicalWebRoot);
        if ( webRootDir.exists() == false || webRootDir.isDirectory() == false) {
            return false;
        }
        // assemble the path to the isomorphicPathRootRelative as the
        // webRoot + the Relative iso root location
        String checkPath = ISCFile.canonicalizePath(canonicalWebRoot + "/" + config.getPath("isomorphicPathRootRelative"));
        File checkFile = new File (checkPath);
        try {
            checkFile = checkFile.getAbsoluteFile();
        } catch (Exception e) { // NOP
        }
        // Little bit of logging to help us indetify
        if ( checkFile.exists() == false ) {
            log.error(
                    "Can't find marker file for webRoot: " + checkPath +
                    " for configured/autodetected webRoot - if you moved the 'isomorphic' directory" +
                    ", please set isomorphicPathRootRelative in server.properties to the" +
                    " new location and restart the servlet engine."
                     );
            return false;
        }
        return true;
    }
}
