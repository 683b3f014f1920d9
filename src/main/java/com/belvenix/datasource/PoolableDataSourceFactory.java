/*
 * Pool factory that creates, activates, passivates, validates and destroys DataSource instances
 * keyed by data source name. makeObject receives only the key, so the caller must first set the
 * request and the schemaless flag in thread locals; makeUnpooledObject reads them on the same
 * thread. validateObject returns false so that the pool rebuilds an instance: in production mode
 * this happens for SQL data sources whose table is not exempt, and when the up-to-date check is
 * enabled it happens for stale ones. Each lifecycle callback increments an inherited counter.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.IPoolableObjectFactory;
import com.belvenix.pool.ISCKeyedPoolableObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PoolableDataSourceFactory extends ISCKeyedPoolableObjectFactory
{
    private static Logger log = new Logger(PoolableDataSourceFactory.class.getName());
    /**
     * Read once when the class loads, so later config changes do not reach these static settings.
     */
    private static Config config = Config.getGlobal();
    private static List doNotSandboxTables = config.getList("doNotSandboxTables", new ArrayList());
    private static boolean wwwProduction = config.getBoolean("wwwProduction", false);
    private boolean enableUpToDateCheck = false;

    /**
     * Kept per thread, so concurrent requests using one factory do not see each other's request;
     * removeDSRequest clears the current thread's entry.
     */
    private ThreadLocal<DSRequest> dsRequest = new ThreadLocal<DSRequest>();
    private ThreadLocal<Boolean> isSchemaless = new ThreadLocal<Boolean>();
    
    public void setDSRequest(DSRequest value)
    {
        dsRequest.set(value);
    }
    
    public void removeDSRequest() {
        dsRequest.remove();
    }
    
    public void setIsSchemaless(boolean value)
    {
        isSchemaless.set(value);
    }
    
    /**
     * The key is ignored; each call returns a new factory with its own thread locals.
     */
    public IPoolableObjectFactory newInstance(Object key) throws Exception
    {
        return new PoolableDataSourceFactory();
    }

    PoolableDataSourceFactory() {
        // Both reads use the same key. When the key is absent, thisCheckEnabled is null and the
        // default false applies. When it is present, both reads agree, so the flag follows the
        // setting.
        boolean globalCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", false);
        Boolean thisCheckEnabled = config.getBoolean("datasources.enableUpToDateCheck", null);
        enableUpToDateCheck = (thisCheckEnabled != null && thisCheckEnabled) || (thisCheckEnabled == null && globalCheckEnabled);
    }

    public void activateObject(Object key, Object obj) throws Exception
    {
        this.numActivateObjectCalls++;
        // Null objects are skipped here; destroyObject and passivateObject cast without this
        // check.
        if (obj != null) {
            ((DataSource)obj).activate();
        }        
    }

    public void destroyObject(Object key, Object obj) throws Exception
    {
        this.numDestroyObjectCalls++;
        ((DataSource)obj).clearState();
    }

    @Override
    public synchronized Object makeUnpooledObject(Object key) throws Exception {
        Boolean isSchemaless = this.isSchemaless.get();
        return DataSource.forName(key.toString(), dsRequest.get(), 
                isSchemaless == null ? false : isSchemaless.booleanValue());
    }

    public Object makeObject(Object key) throws Exception {
        this.numMakeObjectCalls++;
        return makeUnpooledObject(key);
    }


    /**
     * State is cleared before passivation, on each return to the pool.
     */
    public void passivateObject(Object key, Object obj) throws Exception {
        this.numPassivateObjectCalls++;
        ((DataSource)obj).clearState();
        ((DataSource)obj).passivate();
    }
    
    public boolean validateObject(Object key, Object obj) {
        this.numValidateObjectCalls++;

        // A null object counts as valid.
        if (obj == null) return true;

        DataSource ds = (DataSource)obj;

        if (wwwProduction) {
            Map theConfig = ds.getConfig();
            String tableName = (String)theConfig.get("tableName");
            // Falls back to ID for the table name. Example: serverType "sql", no tableName and ID
            // "orders" not listed in doNotSandboxTables give false.
            if (tableName == null) tableName = (String)theConfig.get("ID");
            String dbName = (String)theConfig.get("dbName");
            String serverType = (String)theConfig.get("serverType");
            // return invalid for SQL DataSources whose table is not listed in doNotSandboxTables
            if (("sql".equals(serverType) || dbName != null) && 
                !doNotSandboxTables.contains(tableName))
            {
                // By returning false, we force a re-creation of the ds now
                return false;
            }
        }

        // The stale check applies only when enabled; otherwise any instance that reaches this
        // point is valid.
        if (enableUpToDateCheck) {
            boolean isStale = ds.isStale();
            if (isStale)
                log.debug("Discarding stale DataSource of type '" + key.toString() + "'");
            return !isStale;
        }

        return true;
    }
}
