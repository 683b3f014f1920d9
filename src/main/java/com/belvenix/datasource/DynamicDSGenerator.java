package com.belvenix.datasource;

/**
 * Makes DataSources whose definitions exist only at run time (such as audit DataSources).
 * DataSource.forName asks every registered generator before it looks for a definition file.
 */
public interface DynamicDSGenerator {

    /** The DataSource of this id, or null when this generator doesn't make it. */
    DataSource getDataSource(String id, DSRequest dsRequest);

    /** Whether this generator makes the DataSource of this id. */
    boolean hasMappingFor(String id);
}
