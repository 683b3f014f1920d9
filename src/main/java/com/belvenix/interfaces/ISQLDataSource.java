package com.belvenix.interfaces;

import java.sql.Connection;

import com.belvenix.datasource.DSRequest;

/**
 * A DataSource backed by a JDBC database whose modifications in one request queue share a
 * transaction.
 */
public interface ISQLDataSource {

    /**
     * The connection of the queue's transaction for the request's database, started (auto-commit
     * off) if the queue has none yet; it is committed or rolled back when the queue completes.
     */
    Connection getTransactionalConnection(DSRequest dsRequest) throws Exception;
}
