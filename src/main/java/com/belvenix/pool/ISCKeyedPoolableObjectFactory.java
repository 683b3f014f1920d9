package com.belvenix.pool;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Base of keyed pool factories (commons-pool's KeyedPoolableObjectFactory), with counters of how
 * often each lifecycle call ran.
 */
public abstract class ISCKeyedPoolableObjectFactory implements IPoolableObjectFactory, KeyedPoolableObjectFactory {

    /**
     * These are counters for subclasses to bump; nothing here reads or resets them.
     */
    protected int numActivateObjectCalls;
    protected int numDestroyObjectCalls;
    protected int numMakeObjectCalls;
    protected int numPassivateObjectCalls;
    protected int numValidateObjectCalls;
}
