/*
 * Lends objects from a keyed commons-pool pool built over the given factory, or makes unpooled
 * objects directly from that factory. Around both kinds of borrow, when the factory is a
 * PoolableDataSourceFactory, the DSRequest and schemaless flag are handed to it first and removed
 * again in a finally block, so the factory's calls made during that borrow can see them. Returning
 * and invalidating log their failures instead of throwing them to the caller.
 */
package com.belvenix.pool;

import com.belvenix.datasource.DSRequest;
import com.belvenix.datasource.PoolableDataSourceFactory;
import com.belvenix.log.Logger;

import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * A keyed object pool (commons-pool's GenericKeyedObjectPool) with no limit on the objects lent
 * out; instances are validated when borrowed.
 */
public class PoolManager {

    private static Logger log = new Logger(PoolManager.class.getName());

    private String name;
    private IPoolableObjectFactory factory;
    private GenericKeyedObjectPool pool;

    public PoolManager(String name, IPoolableObjectFactory factory) {
        this.name = name;
        this.factory = factory;
        // The cast requires the factory to implement KeyedPoolableObjectFactory as well; a factory
        // that only implements IPoolableObjectFactory makes this constructor throw
        // ClassCastException.
        pool = new GenericKeyedObjectPool((KeyedPoolableObjectFactory)factory);
        // -1 removes both the per-key and the total cap, and WHEN_EXHAUSTED_GROW makes a new
        // object instead of blocking, so a borrow never waits for a return.
        pool.setMaxActive(-1);
        pool.setMaxTotal(-1);
        pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW);
        // The factory's validateObject is called on each object before it is lent out.
        pool.setTestOnBorrow(true);
    }

    public Object borrowObject(String key, DSRequest request, boolean schemaless) throws Exception {
        // Set before borrowing so the factory's make, activate and validate calls for this borrow
        // see the request; the finally below clears it even when the borrow throws.
        setRequest(request, schemaless);
        try {
            return pool.borrowObject(key);
        } finally {
            removeRequest();
        }
    }

    /** An object made for the caller alone; it never enters the pool. */
    public Object borrowUnpooledObject(String key) throws Exception {
        return borrowUnpooledObject(key, null, false);
    }

    public Object borrowUnpooledObject(String key, DSRequest request, boolean schemaless) throws Exception {
        setRequest(request, schemaless);
        try {
            return factory.makeUnpooledObject(key);
        } finally {
            removeRequest();
        }
    }

    public void returnObject(String key, Object obj) {
        try {
            // A failure here is only logged, so the caller cannot tell whether the object went
            // back into the pool.
            pool.returnObject(key, obj);
        } catch (Exception e) {
            log.warn("Pool " + name + ": couldn't return an object of " + key, e);
        }
    }

    public void invalidateObject(String key, Object obj) {
        try {
            pool.invalidateObject(key, obj);
        } catch (Exception e) {
            log.warn("Pool " + name + ": couldn't invalidate an object of " + key, e);
        }
    }

    /** Drops the idle objects of this key; objects lent out are unaffected. */
    public void clearPool(String key) throws Exception {
        pool.clear(key);
    }

    private void setRequest(DSRequest request, boolean schemaless) {
        // Other factory types get neither the request nor the flag.
        if (factory instanceof PoolableDataSourceFactory) {
            ((PoolableDataSourceFactory)factory).setDSRequest(request);
            ((PoolableDataSourceFactory)factory).setIsSchemaless(schemaless);
        }
    }

    private void removeRequest() {
        if (factory instanceof PoolableDataSourceFactory) ((PoolableDataSourceFactory)factory).removeDSRequest();
    }
}
