package com.belvenix.base;

import com.belvenix.collections.DataTypeMap;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.Perl5Compiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * The Config class provides access to configuration properties.
 * <P>
 * The global configuration is obtained with:
 * <PRE>
 * Config config = Config.getGlobal();
 * </PRE>
 * From that point on you can access properties:
 * <PRE>
 * Object value = config.get( "name" );
 * </PRE>
 * <P>
 * Config.java extends DataTypeMap. From DataTypeMap you have access to 
 * the familiar methods to coax objects into a desired type:
 * <UL>
 * <LI> getString() </LI>
 * <LI> getInt() </LI>
 * <LI> getBoolean() </LI>
 * <LI> getLong() </LI>
 * <LI> getFloat() </LI>
 * </UL>
 * <i>See DataTypeMap for additonal details....</i>
 * <P>
 * Given a configuration file such as -
 * <PRE>
 * logLevel     : 4
 * useNew       : true
 * useNative    : false
 * batchRange   : 1.24
 * maxThreads   : 2
 * <PRE>
 * You may access these in an object oriented way with -  
 * <PRE>
 * DataTypeMap config = Config.getGlobal();
 * int i = config.getInt( "logLevel" );
 * boolean useDb = config.getBoolean( "useNew" );
 * boolean useNative = config.getBoolean( "useNative" );
 * float fBatchRange = config.getFloat( "batchRange" );
 * int maxThreads = config.getInt( "maxThreads" );
 * </PRE>
 * @see ConfigLoader
 */
@SuppressWarnings("unchecked")
public class Config extends DataTypeMap {

    private static Logger log = new Logger(Config.class.getName());

    public static List loadedConfigFiles = new ArrayList();

    /**
     * The global configuration.
     */
    protected static volatile Config globalConfig = null;

    /**
     * Returns the global configuration. This is set during initialization
     * of config.
     */
    public static Config getGlobal(boolean initIfNull) {
        // The check is outside the lock, but initGlobalConfig(false) is synchronized and rechecks,
        // so concurrent first callers build the config once. On failure the exception is only
        // logged and null is returned.
        if (globalConfig == null && initIfNull) {
            try {
                Config.initGlobalConfig(false);
            } catch (Exception e) {
                log.error(e);
            }
        }
        return globalConfig;
    }

    /**
     * Returns the global configuration. This is set during initialization
     * of config.
     */
    public static Config getGlobal() {
        return getGlobal(true);
    }

    public static Object getProperty(String propertyName) {
        // Throws NullPointerException when the global config could not be initialized.
        return getGlobal().get(propertyName);
    }
    /**
     * Re-initialize the global config with <i>new</i> files.
     */
    public static synchronized Config initGlobalConfig() throws Exception {
        // Always reloads, replacing globalConfig even when one exists.
        return initGlobalConfig(true);
    }

    /**
     * Allows the global configuration to be resreshed - only re-read the files
     * if the reloadConfig property is true.
     */
    public static synchronized Config initGlobalConfig(boolean reloadConfig)
        throws Exception {
        // if we shouldn't re-load the configuration and we already have one...
        // just return the existing configuration...
        if (! reloadConfig && globalConfig != null) return globalConfig;
        return initGlobalConfig(new ConfigLoader(), new ConfigParser());
    }

    /**
     * Re-initialize the global config with <i>new</i> files using the provided
     * loader and parser.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Config initGlobalConfig(
                                            ConfigLoader loader, ConfigParser parser
                                       ) throws Exception
    {
        // load the configuration data and hand it to the parser
        parser.setConfigData( loader.loadConfig( parser ) );
        // change the global config to this new config
        globalConfig = new Config(parser);
        // globalConfig is assigned only after loading succeeds, so an exception keeps the previous
        // config. The new Config reads through the parser, so string values are interpolated on
        // uncached lookups.
        return globalConfig;
    }

    /**
     * Return a new properties object with the entries of the provided map merged in.
     *
     * @param configData config as a map to copy
     * @return Properties containing the entries of configData
     */
    public static Properties buildProperties(Map configData) {
        return (Properties) DataTools.mapMerge(configData, new Properties());
    }
    

    /** cachingEnabled  - if this is set, any values looked up for which a value
        exists are cached for future lookups. */
    protected boolean cachingEnabled = false;

    protected Map cache = Collections.synchronizedMap( new HashMap() );

    /**
     * @constructor
     */
    public Config ( Map configData ) {
        // Caching defaults to on, so the empty config built by Config() has no
        // "config.enableCaching" and therefore caches.
        super(configData);
        // Any computed values should be cached for future lookup.
        this.cachingEnabled = this.getBoolean( "config.enableCaching", true );
    }

    /**
     * @constructor
     * <p/>
     * Creates a Config object around a new HashMap.
     */
    public Config() {
        this( Collections.synchronizedMap(new HashMap()) );
    }

    /**
     * <p/>
     * Return the block of configuration items that has <prefix> as the root name in the tree.
     * <p>
     * <b>Note:</b>
     * <p>
     * The items that are in the resulting config block had keys that looked like
     * <code><prefix>.xxxx.zzzz</code>, and now look like <code>xxxx.zzzz</code>.
     *
     * @param prefix a String representing the prefix that we are looking for
     * @return the "subtree" referenced by <code>prefix</code>
     */
    public Config getConfigBlock(String prefix) {
        // The block is a separate Config with its own cache and its own config.enableCaching
        // setting. For prefix "db", "db.host" appears as "host".
        return new Config( DataTools.getPrefixed(prefix, this) );
    }

    /**
     * <p/>
     * Return the "subtree" specified by <code>prefix</code>.
     *
     * @param prefix a String representing the prefix that we are looking for
     * @return the "subtree" referenced by <code>prefix</code>
     */
    public Config getSubtree(String prefix) {
        return new Config( DataTools.getSubtreePrefixed(prefix, this) );
    }

    public Properties asProperties() {
        return buildProperties( this );
    }

    @SuppressWarnings("unchecked")
    public void setIfNull ( Object key, Object value ) {
        // Tests for the key, not its value, so a key present with a null value is left unchanged.
        if ( ! containsKey ( key) ) put(key, value );
    }

    /**
     * Interprets the configured value as a class name to instantiate, or else as a
     * boolean, an integer or a plain string.
     */
    public Object getClassInstance ( String componentName ) throws Exception {
        if (get(componentName) == null) return null;
        Class theClass = null;
        String value = get( componentName ).toString();
        // first check for a class name
        try {
            // Any exception here means the value is not treated as a class. A value that loads as
            // a class always wins over the literal readings below.
            theClass = Reflection.classForName(value);
        } catch (Exception ce) {
            // OK - not a class - check for true/false
            if (value.equals("true") || value.equals("yes"))
                return new Boolean(true);
            if (value.equals("false") || value.equals("no"))
                return new Boolean(false);
            // try an int value
            try {
                // The checks above are case-sensitive, so "TRUE" ends up a plain string. Values
                // outside int range, such as "3000000000", and decimals like "1.5" also fall
                // through to the string case.
                return Integer.valueOf(value);
            } catch (NumberFormatException nfe) {

            }
            // assume a string
            return value;
        }
        // we have a class name
        Object instance = Reflection.instantiateClass(value);
        if (instance instanceof IAutoConfigurable) {
            Field[] fields = theClass.getFields();
            for (int ii = 0; ii < fields.length; ii++) {
                Field field = fields[ii];
                String fieldName = componentName + "." + field.getName();
                if (get(fieldName) != null) {
                    // Each public field, including inherited ones, is filled from
                    // "<componentName>.<fieldName>" by the same rules, recursively. With
                    // componentName "mailer" and mailer.port = "25", field port receives Integer
                    // 25. Field.set throws when the interpreted value doesn't fit the field's
                    // type, such as that Integer going into a String field.
                    field.set(instance, getClassInstance(fieldName));
                }
            }
        }
        return instance;
    }

    /**
     * Returns the value for the key, or null if there is none.
     * <p>
     * When caching is enabled, non-null values are cached for subsequent lookups.
     * If the backing map is a {@link ConfigParser}, string values come back with
     * their variable references interpolated.
     * @param key an Object parameter .
     * @return a Object value .
     */
    public synchronized Object get( Object key ) {
        Object value = null;

        if ( this.cachingEnabled ) {
            value = cache.get( key );

            // Null is never cached, so missing keys reach the backing map on every call. Cached
            // entries stay until put, putAll, remove, clear or clearCache, so changes made
            // directly to the backing map are not seen.
            if ( value != null ) {
                // If the result comes from the cache - it's already been interpolated. Return the value.
                return value;
            }
        }

        value = super.get( key );

        if (value == null) return null;

        // If caching is enabled, any value that can be computed is cached.
        if ( this.cachingEnabled ) {
            cache.put( key, value );
        }

        return value;
    }

    /**
     * Clear any auto-computed values from the cache
     */
    public synchronized void clearCache () {
        if ( cachingEnabled ) cache.clear();
    }

    /**
     * Clear all entries and any cached values
     */
    public synchronized void clear () {
        super.clear();
        if ( cachingEnabled ) cache.clear();
    }

    @SuppressWarnings("unchecked")
    public synchronized Object put ( Object key, Object value ) {
        // The old value is read through get(), so it is the cached or interpolated form, not the
        // raw stored object. The whole cache is cleared, not just this key, because other cached
        // values may have interpolated this one.
        Object oldValue = get( key );
        super.put( key, value);
        clearCache();
        return oldValue;
    }

    @SuppressWarnings("unchecked")
    public synchronized void putAll( Map inmap ){
        // A null map is a no-op and leaves the cache intact.
        if( inmap == null ) return;

        super.putAll( inmap );
        clearCache();
    }

    public synchronized Object remove ( Object key ) {
        Object value = get( key );
        super.remove( key );
        clearCache();
        return value;
    }

    /**
     * Get a string configuration value, trimming whitespace before returning it. 
     * Undefined variables return <code>defaultValue</code>.
     * 
     * @param key configuration key
     * @param defaultValue value to return if key is undefined
     * @return config value or default if null
     */
    public String getString(String key, String defaultValue) {
        // The default is trimmed too, and null passes through.
        String s = super.getString(key, defaultValue);
        return (s != null ? s.trim() : s);
    }

    /**
     * Return a configuration value for the key 
     * and then execute {@link ISCFile#canonicalizePath(String)} 
     * to perform ~ and / parsing
     * @param key key for getString
     * @return String
     */
    public String getPath (String key) {
        return getPath(key, null);
    }

    /**
     * Return a configuration value for the key 
     * and then execute {@link ISCFile#canonicalizePath(String)} 
     * to perform ~ and / parsing
     * @param key key for getString
     * @param defaultValue value to return if key is undefined
     * @return String
     */
    public synchronized String getPath (String key, String defaultValue) {
        String value = getString (key, defaultValue);
        if ( value == null) return  value;
        value = ISCFile.canonicalizePath(value);
        // The canonical form replaces the cached raw value, so later get(key) returns it until the
        // next put, putAll or remove. When key is unset, the canonicalized default is cached under
        // key as well.
        if ( cachingEnabled ) cache.put(key, value);
        return value;
    }

    /**
     * Deleting property strings from the corresponding propertyFile.
     *
     * @param keys List of property strings
     * @throws This method delegates to persistProperties which throws exceptions
     */
    @SuppressWarnings("unchecked")
    public static void deleteProperties (List keys) throws Exception {
        if ( keys == null) return;
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            // A null list is a no-op, and elements must be Strings or the cast throws.
            Config.deleteProperty( ( String ) i.next() );
        }
    }

    /**
     * Deleting a single property string from the corresponding propertyFile.
     *
     * @param key Property string
     * @throws This method delegates to persistProperty which throws exceptions
     */
    public static void deleteProperty (String key) throws Exception {
        // Persisting null drops every matching line and appends nothing.
        Config.persistProperty( key, null);
    }

    /**
     * Deleting property strings from the given propertyFile.
     *
     * @param keys List of property strings
     * @param propertyFile name of the configuration file
     * @throws This method delegates to persistProperty which throws exceptions
     */
    @SuppressWarnings("unchecked")
    public static void deleteProperties (List keys, String propertyFile ) throws Exception {
        if ( keys == null) return;
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            Config.deleteProperty( ( String ) i.next() , propertyFile);
        }
    }

    /**
     * Deleting a single property string from the given propertyFile.
     *
     * @param key Property string
     * @param propertyFile name of the configuration file
     * @throws This method delegates to persistProperty which throws exceptions
     */
    public static void deleteProperty (String key, String propertyFile) throws Exception {
        Config.persistProperty( key, null , propertyFile);
    }

    /**
     * Persisting property strings into the given propertyFile.
     *
     * @param keyValuePairs Map of property strings
     * @param propertyFile name of the configuration file
     * @throws This method delegates to persistProperty which throws exceptions
     */
    public static void persistProperties (Map keyValuePairs, String propertyFile ) throws Exception {
        if ( keyValuePairs == null) return;
        Iterator i = keyValuePairs.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next().toString();
            Object value = keyValuePairs.get(key);
            // A null value deletes the key, and other values are written with toString().
            if (value == null)
                Config.persistProperty( key, null , propertyFile);
            else
                Config.persistProperty( key, value.toString() , propertyFile);
        }
    }

    /**
     * Persisting property strings into the corresponding propertyFile.
     *
     * @param keyValuePairs Map of property strings
     * @throws This method delegates to persistProperty which throws exceptions
     */
    public static void persistProperties (Map keyValuePairs) throws Exception {
        if ( keyValuePairs == null) return;
        Iterator i = keyValuePairs.keySet().iterator();
        while (i.hasNext()) {
            String key = i.next().toString();
            Object value = keyValuePairs.get(key);
            if (value == null)
                Config.persistProperty( key, null );
            else
                Config.persistProperty( key, value.toString() );
        }
    }

    /**
     * Persisting a single property string into every loaded config file.
     *
     * @param key Property string
     * @param value a value for the property
     * @throws This method delegates to persistProperty which throws exceptions
     */
    public static void persistProperty(String key, String value) throws Exception {
        // Each entry is a map whose "filename" names a file, and the property goes to every one of
        // them. Entries without a filename are skipped, and an empty list writes nothing.
        for (Iterator i = loadedConfigFiles.iterator(); i.hasNext();) {
            Map configData = (Map)i.next();
            String filename = (String)configData.get("filename");
            persistProperty(key,value, filename);
        }
    }
    /**
     * Persisting a single property string into the given propertyFile.
     *
     * @param key Property string
     * @param value a value for the property
     * @param propertyFile name of the configuration file
     * @throws Exception if the file can't be written
     */
    public static void persistProperty(
                        String key, String value, String propertyFile
                       ) throws Exception
    {
        // check out the environment
        Config config = Config.getGlobal();

        // A null key or file is a silent no-op, but the global config is still initialized first.
        if ( key == null ) return;
        if ( propertyFile == null) return;

        String logContext = "property '" + key + "' with value: " + value + " to file: " 
                            + propertyFile;
        log.debug("Going to write " + logContext);

        // The else pairs with the inner devenv test, and absolute paths are used as given. With
        // webRoot "/srv/app" and devenv false, "server.properties" becomes
        // "/srv/app/WEB-INF/classes/server.properties".
        if ( DataTools.pathIsRelative(propertyFile) )
            if (config.getBoolean("devenv", false)) 
                propertyFile = config.getPath("webRoot") + 
                "/isomorphicConfig/"  +
                propertyFile;
            else
                propertyFile = config.getPath("webRoot") + 
                                      "/WEB-INF/classes/"  + 
                                      propertyFile;
        
        // Container IO paths are not plain files, so writing stops before any file is created.
        if (DataTools.isContainerIOPath(propertyFile)) {
            throw new Exception( "Unable to persist " + logContext + 
                                 " because SmartClient" +
                                 " is running in containerIO mode (WAR deployment, no" + 
                                 " direct filesystem access).  To fix this, set the" + 
                                 " webRoot variable in your server.properties if possible." );
        }

        File theFile = new File( propertyFile );

        // A missing file is created empty, so the property is simply appended to it.
        if (! theFile.exists()) {
            boolean created = theFile.createNewFile();
            if (! created) {
                throw new Exception("Unable to persist " + logContext + " because "
                        + propertyFile + " does not exist and creating new file at that"
                        + " location failed.");
            }
        }

        // Write to a temp file first, then swap it in for the original.
        String tmpFileName = propertyFile + ".configPersist";
        File tmpFile = new File( tmpFileName );
        // A temp file left by an earlier failed call is removed first, because createNewFile below
        // must succeed.
        if (tmpFile.exists()) {
            boolean deleted = tmpFile.delete();
            if (! deleted) {
                throw new Exception("Unable to persist " + logContext + ".  Unable"
                        + " to delete temporary file: " + tmpFileName);
            }
        }
        boolean created = tmpFile.createNewFile();
        if (! created) {
            throw new Exception("Unable to persist " + logContext + ".  Unable"
                    + " to create temporary file: " + tmpFileName);
        }

        // copy the existing properties to the tmp file while editing the property
        // indicated by key
        InputStream is = null;
        FileOutputStream os = null;
        PrintStream ps = null;
        try {
            is = new FileInputStream( theFile );
            os = new FileOutputStream( tmpFile );

            // Writing the file...
            ps = new PrintStream( os );
            // The reader and the PrintStream both use the platform default charset.
            LineNumberReader reader = new LineNumberReader(
                                           new InputStreamReader(is)
                                      );
            String line = null;
            Perl5Util regex = new Perl5Util();
            boolean replacedInline = false;

            // copy the file - while chaing the value of the config item along
            // the way...
            while ( (line = reader.readLine()) != null) {
                // quotemeta makes dots in the key literal. The key must start the line and be
                // followed only by optional whitespace and a colon. For key "a.b", "a.b : x"
                // matches, but "a.bc: x", "  a.b: x" and "a.b=x" do not. Every matching line is
                // replaced, or dropped when deleting.
                if (
                    regex.match(
                        "m/^" + Perl5Compiler.quotemeta(key) + "(\\s*):/",
                        line
                        ))
                {
                    // Set even when value is null, so a deleted key is not appended below.
                    replacedInline = true;
                    // write out the updated value - but only if value is not null
                    if ( value != null )
                        ps.println(key + ": " + value );
                } else {
                    ps.println( line );
                }
            }

            // if the property didn't exist in the file already, add in
            if ( replacedInline == false ) {
                // only write out the property value if the new value is not null
                if ( value != null )
                    ps.println( key + ": " + value );
            }
            // PrintStream keeps write errors to itself: checkError flushes and reports them. The data
            // is synced to disk before the temp file takes the original's place.
            if ( ps.checkError() )
                throw new Exception("Unable to persist " + logContext + ".  Unable"
                        + " to write temporary file: " + tmpFileName);
            os.getFD().sync();

        } catch(Exception e) {
            // The temp file stays behind, and the next call deletes it before writing.
            log.warn( "Unable to persist property '" + key + 
                      "' with value: " + value + " to propertyFile: " +
                      propertyFile,
                      e);
            throw e;
        } finally {
            if ( is != null ) {
                try { is.close(); } catch (Exception e) { }
            }
            if ( ps != null ) {
                try { ps.close(); } catch (Exception e) { }
            }
            // Failures here are ignored, including os being null when opening the input failed, so
            // they never replace an exception already propagating from the try block.
            try { os.close(); } catch (Exception e) { }
        }

        // Finallize the write: rename the original file to a backup file name
        // and then rename the tmp file to the original file name.

        // get a reference to the backup we want to make...
        File backupFile = new File (
                              propertyFile + ".configBackup"
                          );

        // delete any old file that may exist
        if (backupFile.exists()) backupFile.delete();

        // rename the theFile to be backupFile
        boolean backupSuccess = theFile.renameTo( backupFile );

        // If the rename fails, the original file is untouched and the temp file is left behind for
        // the next call to delete.
        if (! backupSuccess) {
            throw new Exception("Property persist failed because "
                    + theFile.getAbsolutePath() + " could not be renamed to "
                    + backupFile.getAbsolutePath());
        }

        // now that we have completed the backup, perform moving the tmp file
        // to become the config file
        boolean renameSuccess = tmpFile.renameTo( theFile );

        // Between the two renames propertyFile does not exist. If this rename fails, the previous
        // content remains only in the ".configBackup" file.
        if (! renameSuccess ) {
            throw new Exception("Property persist failed because "
                    + tmpFile.getAbsolutePath() + " could not be renamed to "
                    + theFile.getAbsolutePath());
        }

    }

    /**
     * Expand paths to replace: [WEBROOT], [SCROOT], [SHAREDDS], [SHAREDAPPS], [VBWORKSPACE],
     * [TOOLS].
     * @param path path variable
     * @return String which represents the path
     */
    public static String expandPathVariables (String path) {
        return expandPathVariables(path, false);
    }

    /**
     * Expand paths to replace: [WEBROOT], [SCROOT], [SHAREDDS], [SHAREDAPPS], [VBWORKSPACE],
     * [TOOLS].
     * @param path path variable
     * @param removeWebroot does expansion remove or add webroot?
     * @return String which represents the path
     */
    public static String expandPathVariables(String path, boolean removeWebroot) {
        return expandPathVariables(path, removeWebroot, false);
    }

    /**
     * Expand paths to replace: [WEBROOT], [SCROOT], [SHAREDDS], [SHAREDAPPS], [VBWORKSPACE],
     * [TOOLS].
     * @param path path variable
     * @param removeWebroot does expansion remove or add webroot?
     * @param dontAddWebroot don't add webroot to a path that needs it?
     * @return String which represents the path
     */
    public static String expandPathVariables(String path, boolean removeWebroot, boolean dontAddWebroot) {
        if (path == null) return path;
        // globalConfig is read directly, not through getGlobal(), so this throws before the global
        // config is initialized.
        String webroot = globalConfig.getPath("webRoot");
        // StringUtils.replace leaves the text unchanged when the replacement is null, so
        // placeholders whose setting is unset stay literal.
        path = StringUtils.replace(path, "[WEBROOT]", webroot);          //moves in or out web root
        path = StringUtils.replace(path, "[SCROOT]", globalConfig.getPath("isomorphicDir"));        //isomorphicDir
        path = StringUtils.replace(path, "[SHAREDDS]", globalConfig.getPath("project.datasources"));//shared ds shortcut
        path = StringUtils.replace(path, "[SHAREDAPPS]", globalConfig.getPath("project.apps"));   //shared apps shortcut
        
        path = StringUtils.replace(path, "[VBWORKSPACE]", globalConfig.getPath("workspaceDir"));
        path = StringUtils.replace(path, "[TOOLS]", globalConfig.getPath("toolsDir"));

        // With webroot "/srv/app" and project.datasources "shared/ds", "[SHAREDDS]/x" becomes
        // "/srv/app/shared/ds/x". "[WEBROOT]/tools" stays "/srv/app/tools", or becomes "/tools"
        // with removeWebroot. Adding the prefix needs webRoot set, since startsWith(null) throws.
        if (removeWebroot) {
            path = StringUtils.replace(path, webroot, ""); //if for some reason we need to remove FQ
                                                           //path, don't add webroot in!
        } else if (!dontAddWebroot && path.startsWith(webroot) == false) {
            //not absolute with webroot at beginning, put under webroot? 
            path = webroot+"/"+path; 
        } 

        return path;
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static Charset defaultCharset () {
        return UTF_8;
    }

}
