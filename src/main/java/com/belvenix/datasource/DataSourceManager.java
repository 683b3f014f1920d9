package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.pool.PoolManager;
import com.belvenix.util.DataTools;

public class DataSourceManager extends Base {
    
    private static Logger log = new Logger(DataSourceManager.class.getName());

    /*
        This class is a simple wrapper over the PoolManager which holds DataSource pools
    */
    public static PoolManager manager = new PoolManager("datasources", new PoolableDataSourceFactory());

    /**
     * Read once when the class loads, so a later change to this config setting is not seen.
     * getDataSource() and free() both test it and must stay in step.
     */
    private static boolean poolDynamicDataSources =
        Config.getGlobal().getBoolean("datasources.poolDynamicDataSources", false);

    public static void restartPoolManager() {
        // Replaces the pool manager for every caller. free() always uses the current manager, so
        // an instance borrowed before the restart is handed back to the new one.
        manager = new PoolManager("datasources", new PoolableDataSourceFactory());
    }
    
    /** 
     * Get an instance of the named datasource ready for use.  The DataSource will have been previously set up
     * by the Pool's Factory class.<br><br>
     *
     * <b>Calling free()</b> <br>
     * When you have completed using the DataSource you <b>must</b> pass the datasource back to
     * DataSourceManger.free() for re-use.  Otherwise, the DataSource and its resources such as database
     * Connections may be leaked.
     *
     * @param dsName the name of the dataSource as it appears in the xml definition
     */
    public static DataSource getDataSource (String dsName) throws Exception {
        return getDataSource(dsName,null);
    }
    
    public static DataSource getDataSource (String name, DSRequest request) throws Exception {
        return getDataSource(name,request,false);
    }

    public static DataSource getDataSource (String name, DSRequest request, boolean schemaless) throws Exception {
        // Dynamic DataSources skip the pool unless pooling of them is switched on. free() repeats
        // this same test, so a change here must be matched there.
        if (!poolDynamicDataSources && DataSource.isDynamic(name)) {
            return(DataSource)manager.borrowUnpooledObject(name, request, schemaless);
        } else {
            return (DataSource)manager.borrowObject(name, request,schemaless);
        }
    }

    /** additional alias for getDataSource */
    public static DataSource get (String name) throws Exception {
        return getDataSource(name);
    }
    
    /** additional alias for getDataSource */
    public static DataSource get (String name, DSRequest request) throws Exception {
        return getDataSource(name,request);
    }

    public static DataSource getUnpooledDataSource (String name) throws Exception {
        return(DataSource)manager.borrowUnpooledObject(name);
    }

    /**
     * Return a DataSource after use.  After calling free() the datasource object must not be used again - if a
     * pooled DataSource is returned to the manager, it may be issued to a different caller.  If a non-pooled
     * DataSource, it may be deallocated by Java's garbage collector. 
     * @param   ds  DataSource
     */
    public static void freeDataSource (DataSource ds) {
        free(ds);     
    }

    /** additional alias for freeDataSource */
    public static void free (DataSource ds) {
        // Freeing null does nothing, so callers can call free() from a finally block even when the
        // borrow failed.
        if (ds == null) {
            return;
        }

        // passive DataSources are never returned to the pool
        if (ds.isPassive()) {
            return;
        }

        // State is cleared before any branch, so a pooled instance handed to the next caller
        // carries nothing over from this one.
        ds.clearState();	                
        // An unpooled dynamic DataSource is never given to the manager. It is simply dropped.
        if (!poolDynamicDataSources && DataSource.isDynamic(ds.getID()))
            ds = null;
        else if (DataTools.getBoolean(ds.getConfig(), "doNotPool")) {            
            // With doNotPool set, the instance is discarded, not returned, so the pool creates a
            // fresh one for the next borrow.
            manager.invalidateObject(ds.getName(), ds);
        } else {
            manager.returnObject(ds.getName(), ds);
        }
    }

    /**
     * clear all pooled/available instances of this datasource
     */
    public static void clearPooledInstances(String dsName) throws Exception {
        manager.clearPool(dsName);
    }
}
