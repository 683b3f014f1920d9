package com.belvenix.pool;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Base of keyed pool factories: commons-pool's lifecycle calls with counters of how often each ran.
 */
public abstract class ISCKeyedPoolableObjectFactory implements IPoolableObjectFactory, KeyedPoolableObjectFactory {

    protected int numActivateObjectCalls;
    protected int numDestroyObjectCalls;
    protected int numMakeObjectCalls;
    protected int numPassivateObjectCalls;
    protected int numValidateObjectCalls;

    public ISCKeyedPoolableObjectFactory() {
    }

    public void activateObject(Object key, Object obj) throws Exception {
        numActivateObjectCalls++;
    }

    public void passivateObject(Object key, Object obj) throws Exception {
        numPassivateObjectCalls++;
    }

    public void destroyObject(Object key, Object obj) throws Exception {
        numDestroyObjectCalls++;
    }

    public boolean validateObject(Object key, Object obj) {
        numValidateObjectCalls++;
        return true;
    }

}
