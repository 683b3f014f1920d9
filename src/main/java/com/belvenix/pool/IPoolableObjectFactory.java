package com.belvenix.pool;

/**
 * A factory for the objects a PoolManager pools, which can also make objects outside the pool
 * and copies of itself.
 */
public interface IPoolableObjectFactory {

    /**
     * Objects made here never enter the pool PoolManager keeps.
     */
    Object makeUnpooledObject(Object key) throws Exception;

    IPoolableObjectFactory newInstance(Object key) throws Exception;
}
