package com.belvenix.datasource;

/**
 * A decoded includeFrom, as kept between requests; IncludeFromDefinition.create turns it back
 * into a definition for a request.
 */
public class IncludeFromInfo {

    private String thisFieldName;
    private String includedFieldName;
    private String includePath;
    private String includeVia;
    /**
     * Kept as given and returned as is, so changes to the array through either side reach this
     * object.
     */
    private String[] dataSourceNames;
    /**
     * Kept in undecoded form; Relation.create rebuilds the chain each time it is needed.
     */
    private Object relation;
    private boolean prepared;
    private boolean targetInspected;
    /**
     * Chains includeFroms of included fields; null ends the chain.
     */
    private IncludeFromInfo targetIncludeFrom;

    /**
     * @param relation the relation chain, in a form Relation.create accepts
     * @param targetIncludeFrom the includeFrom of the included field itself, or null
     */
    public IncludeFromInfo(String thisFieldName, String includedFieldName, String includePath, String includeVia,
                           String[] dataSourceNames, Object relation, boolean prepared, boolean targetInspected,
                           IncludeFromInfo targetIncludeFrom) {
        // Values are stored unchecked, and nulls are accepted. There are no setters, so nothing
        // changes after construction except the array contents.
        this.thisFieldName = thisFieldName;
        this.includedFieldName = includedFieldName;
        this.includePath = includePath;
        this.includeVia = includeVia;
        this.dataSourceNames = dataSourceNames;
        this.relation = relation;
        this.prepared = prepared;
        this.targetInspected = targetInspected;
        this.targetIncludeFrom = targetIncludeFrom;
    }

    public String getThisFieldName() {
        return thisFieldName;
    }

    public String getIncludedFieldName() {
        return includedFieldName;
    }

    public String getIncludePath() {
        return includePath;
    }

    public String getIncludeVia() {
        return includeVia;
    }

    public String[] getDataSourceNames() {
        return dataSourceNames;
    }

    public Object getRelation() {
        return relation;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isTargetInspected() {
        return targetInspected;
    }

    public IncludeFromInfo getTargetIncludeFrom() {
        return targetIncludeFrom;
    }
}
