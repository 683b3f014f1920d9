/*
 * Turns an includeFrom string such as 'ds1.ds2.field', optionally prefixed as
 * 'localName!ds.field', into a chain of data sources and the field found at its end; create builds
 * the same state from an IncludeFromInfo instead. Data sources are looked up first in the
 * request's cache and then through DataSourceManager, and each new instance is cached back on the
 * request. The static forField helpers pick one definition out of a list by local or included
 * field name, preferring one flagged for criteria or sortBy. prepareField runs after construction:
 * it prepares the target definition first, then copies the included field's properties onto the
 * local field and its config entry, and may build a valueXPath; the prepared flag stops it from
 * running twice.
 */
package com.belvenix.datasource;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Identifies and decodes an includeFrom definition of a dataSource field. Can also be built
 * from an IncludeFromInfo object.
 */
public class IncludeFromDefinition {

    /**
     * Regular expression for String.split that matches a literal '!', which separates a local
     * field name from the include path, as in 'localName!ds.field'.
     */
    public static final String DYNAMIC_NAME_TOKEN = "\\!";

    // -------------------------------------------------------------------------------
    //
    //  Instance data
    //
    // -------------------------------------------------------------------------------

    private static Logger log = new Logger(IncludeFromDefinition.class.getName());

    /**
     * The request's data source; it stays null when getDataSource throws, and then thisField is
     * never looked up in create.
     */
    private DataSource thisDataSource;
    private String thisFieldName;
    private String includedFieldName;
    private DSField thisField;
    private DSField includedField;
    private String includePath;
    /**
     * Parallel to dataSourceNames: slot i holds the data source for path segment i, and the last
     * slot is where includedField is looked up.
     */
    private DataSource[] dataSources;
    private String[] dataSourceNames;
    /**
     * Definition used when the included field is itself included from elsewhere; create builds it
     * recursively, and prepareField and getAlias visit it first.
     */
    private IncludeFromDefinition targetIncludeFrom;
    private boolean isCriteria;
    private boolean isSortBy;
    private boolean isDynamic;
    /**
     * Relation chain; getAlias reads the toAlias of its last link, and prepareField reads the
     * first from-field of each link.
     */
    private Relation relation;
    private DSRequest dsRequest;
    private boolean prepared = false;
    private boolean targetInspected = false;
    private String includeVia;

    /**
     * Only set through setInError and shown by toString.
     */
    private boolean inError;

    /**
     * Static factory method for creating an IncludeFromDefinition object (and, recursively, its
     * target includeFrom) derived from an IncludeFromInfo.
     *
     * @param info IncludeFromInfo
     * @param dsRequest DSRequest
     * @return IncludeFromDefinition
     */
    public static IncludeFromDefinition create(IncludeFromInfo info, DSRequest dsRequest) {

        // A null info ends the recursion over getTargetIncludeFrom, so the innermost definition
        // gets a null target.
        if (info == null) return null;

        // This map belongs to the request, so instances put into it below are reused by later
        // definitions built for the same request.
        Map<String, DataSource> dsObjectsMap = dsRequest.getCachedDataSourceInstances();
        IncludeFromDefinition def = new IncludeFromDefinition();

        try {
            def.thisDataSource = dsRequest.getDataSource();
        } catch (Exception ex) {
        } // If failed, we'll ignore thisField and thisFieldName

        def.thisFieldName = info.getThisFieldName();
        def.includedFieldName = info.getIncludedFieldName();
        def.includePath = info.getIncludePath();
        def.includeVia = info.getIncludeVia();
        def.dataSourceNames = info.getDataSourceNames();
        // The criteria, sortBy and dynamic flags are not carried over from info; they always start
        // false here.
        def.isCriteria = false;
        def.isSortBy = false;
        def.isDynamic = false;
        def.relation = Relation.create(info.getRelation(), dsObjectsMap, dsRequest);
        def.prepared = info.isPrepared();
        def.targetInspected = info.isTargetInspected();

        // The array has the same length as the names, and a blank name leaves its slot null, so
        // the indexes of the two arrays stay aligned.
        def.dataSources = new DataSource[def.dataSourceNames.length];
        for (int i = 0; i < def.dataSourceNames.length; i++) {
            String dsName = def.dataSourceNames[i];
            if (dsName == null || "".equals(dsName.trim())) {
                continue;
            }
            DataSource ds = dsObjectsMap.get(dsName);
            if (ds == null) {
                try {
                    // If the lookup throws, only a warning is logged and the slot stays null.
                    ds = DataSourceManager.get(dsName, dsRequest);
                    dsObjectsMap.put(dsName, ds);
                } catch (Exception ex) {
                    log.warn("Failed to create data source '" + dsName + "'.", ex);
                }
            }
            def.dataSources[i] = ds;
        }

        // Without thisDataSource or the last data source in the chain (a failed lookup above) the
        // field stays null, so prepareField does nothing.
        if (def.thisDataSource != null) def.thisField = def.thisDataSource.getField(def.thisFieldName);
        if (def.getDataSource() != null) def.includedField = def.getDataSource().getField(def.includedFieldName);

        // Recurses through the info's target, so a chain a -> b -> c becomes nested definitions
        // with the same shape.
        def.targetIncludeFrom = IncludeFromDefinition.create(info.getTargetIncludeFrom(), dsRequest);
        return def;
    }

    private IncludeFromDefinition() {
    }

    /**
     * True when config splits on '!' into exactly two parts, or otherwise on '.' into exactly two
     * parts. For example, 'loc!ds.f' and 'ds.f' give true, while 'ds1.ds2.f' splits into three
     * parts and gives false.
     */
    public static boolean isDynamicInclusion(String config) {
        String[] parsedDynamic = config.split(DYNAMIC_NAME_TOKEN);
		if (parsedDynamic.length == 2) {
			return true;
		} else {
			parsedDynamic = config.split("\\.");
			return parsedDynamic.length == 2;
		}
    }

    public static IncludeFromDefinition forSortByField(List list, String fieldName, boolean isRelated) {
        return IncludeFromDefinition.forField(list, fieldName, null, isRelated, false, true);
    }

    public static IncludeFromDefinition forCriteriaField(List list, String fieldName) {
        return IncludeFromDefinition.forField(list, fieldName, null, true, true, false);
    }

    public static IncludeFromDefinition forThisField(List list, String fieldName, DataSource ds) {
        return IncludeFromDefinition.forField(list, fieldName, ds, false, false, false);
    }

    public static IncludeFromDefinition forRelatedField(List list, String fieldName, DataSource ds) {
        return IncludeFromDefinition.forField(list, fieldName, ds, true, false, false);
    }

    /**
     * Returns null for a null list or when nothing matches. Lookups that are not related compare
     * fieldName with thisFieldName. Related lookups compare the field part with includedFieldName
     * and the data source part with the last name in the definition's path.
     */
    public static IncludeFromDefinition forField(List list, String fieldName, DataSource ds,
                                                 boolean relatedField, boolean criteria, boolean sortBy)
    {

        if (list == null) return null;
        IncludeFromDefinition bestSoFar = null;
        String dsName = null;
        if (relatedField) {
            // Example: 'loc!orders.total' splits into 'loc' and 'orders.total', and then into
            // 'orders' and 'total', so dsName is 'orders' and fieldName is 'total'. For 'a.b.c',
            // dsName is 'b' and fieldName is 'c'.
            String[] parsed = fieldName.split(DYNAMIC_NAME_TOKEN);
            if (parsed.length == 2)
                parsed = parsed[1].split("\\.");
            else
                parsed = fieldName.split("\\.");

            if (parsed.length > 1) {
                dsName = parsed[parsed.length - 2];
                fieldName = parsed[parsed.length - 1];
            } else {
                // Without a dot, the data source name comes from ds, or is the empty string when
                // ds is null.
                dsName = ds == null ? "" : ds.getName();
            }
        }

        for (Iterator i = list.iterator(); i.hasNext();) {
            IncludeFromDefinition incFrom = (IncludeFromDefinition) i.next();
            if (fieldName != null && (
                    (!relatedField && fieldName.equals(incFrom.getThisFieldName())) ||
                    (relatedField && fieldName.equals(incFrom.getIncludedFieldName()) &&
                    dsName.equals(incFrom.getDataSourceName()))))
            {
                // For criteria or sortBy lookups an exact match wins; otherwise the first
                // matching definition is kept as a fallback.
                if (criteria) {
                    if (incFrom.isCriteria()) {
                        return incFrom;
                    }

                    if (bestSoFar == null) {
                        bestSoFar = incFrom;
                    }

                    continue;
                } else if (sortBy) {
                    if (incFrom.isSortBy()) {
                        return incFrom;
                    }

                    if (bestSoFar == null) {
                        bestSoFar = incFrom;
                    }

                    continue;
                } else {
                    if (!incFrom.isCriteria()) {
                        return incFrom;
                    }
                }
            }
        }

        // Reached for criteria or sortBy lookups with no exactly flagged match; it is the first
        // definition whose name matched, or null.
        return bestSoFar;

    }


    /**
     * A null field sends the text through the dynamic parsing path below.
     */
    public IncludeFromDefinition(String text, DSRequest dsRequest) {
        this(null, text, dsRequest);
    }

    /**
     * Creates an IncludeFromDefinition object derived from a field's "includeFrom" property,
     * or from a dynamic definition when no field is given.
     *
     * @param field DSField
     * @param text String
     * @param dsRequest DSRequest
     */
    public IncludeFromDefinition(DSField field, String text, DSRequest dsRequest) {

        // Only this constructor stores the request; definitions from create keep dsRequest null.
        this.dsRequest = dsRequest;

        try {
            thisDataSource = dsRequest.getDataSource();
        } catch (Exception ex) {
        } // If failed, we'll ignore thisField and thisFieldName

        // A null text leaves every parsed field null, so prepareField later does nothing.
        if (text == null) return;

        // Dynamic form: with '!', the local name is the part before it and parsing goes on with
        // the rest. Without '!', the local name is the last dot segment, so 'orders.total' gives
        // 'total'. A text with neither '!' nor '.' logs a warning and stops.
        if (field == null) {
        	String []parsedDynamic = text.split(DYNAMIC_NAME_TOKEN);
        	if (parsedDynamic.length == 2) {
                thisFieldName = parsedDynamic[0];
                text = parsedDynamic[1];
        	} else {
	            parsedDynamic = text.split("\\.");
	            if (parsedDynamic.length > 1) {
	                thisFieldName = parsedDynamic[parsedDynamic.length - 1];
	            } else {
	                String message = "Found invalid dynamic field definition '" + text + "'.  Should be of the " +
	                                 "form 'localName!dataSourceName.fieldName', or simply 'dataSourceName.fieldName' " +
	                                 "for criteria values or output fields where the desired localName is the same as the" +
	                                 "field name on the related DataSource. You can also define multiple data " +
	                                 "sources to request certain path to connect indirectly related data source: " +
	                                 "'dataSourceName1.dataSourceName2.fieldName'.";
	                log.warn(message);
	                return;
	            }
        	}

        }
        // At least two segments are needed, at least one data source plus the field; 'loc!orders'
        // is rejected here because the path left after '!' is only 'orders'.
        String[] parsed = text.split("\\.");
        if (parsed.length < 2) {
            if (field != null) {
                String message = "Field " + field.getName() +
                                 " has invalid IncludeFromDefinition definition: '" + text +
                                 "'.  Should be of the form 'dataSourceName.fieldName'. " +
                                 "You can also define multiple data " + "sources to request certain " +
                                 " path to connect indirectly related data sources: " +
                                 "'dataSourceName1.dataSourceName2.fieldName'.";
                log.warn(message);
                return;
            } else {
                String message = "Found invalid dynamic field definition '" + text + "'.  Should be of the " +
                                 "form 'localName!dataSourceName.fieldName', or simply 'dataSourceName.fieldName' " +
                                 "for criteria values or output fields where the desired localName is the same as the " +
                                 "field name on the related DataSource. You can also define multiple data " +
                                 "sources to request certain path to connect indirectly related data source: " +
                                 "'dataSourceName1.dataSourceName2.fieldName'.";
                log.warn(message);
                return;
            }
        }

        // Example: 'ds1.ds2.total' gives includePath 'ds1.ds2' and includedFieldName 'total'.
        includePath = text.substring(0, text.lastIndexOf("."));
        includedFieldName = text.substring(text.lastIndexOf(".") + 1);

        // Only a declared field sets thisField, so dynamic definitions keep thisField null and
        // prepareField leaves them untouched.
        if (field != null) {
            thisField = field;
            thisFieldName = field.getName();
            includeVia = field.getProperty("includeVia");
        }

        // One slot for each segment except the last, which is the field name.
        dataSources = new DataSource[parsed.length - 1];
        dataSourceNames = new String[parsed.length - 1];
        try {
            for (int i = 0; i < parsed.length - 1; i++) {
                String dsName = parsed[i];
                DataSource ds = dsRequest.getCachedDataSourceInstance(dsName);
                if (ds == null) {
                    ds = DataSourceManager.get(dsName, dsRequest);
                    dsRequest.cacheDataSourceInstance(dsName, ds);
                }
                // A null result stops the loop and leaves the later slots and includedField unset.
                if (ds == null) {
                    return;
                }

                dataSources[i] = ds;
                dataSourceNames[i] = dsName;
            }
        } catch (Exception e) {
            // Exception occurred when looking-up or creating a dataSource
            log.warn("Failed to create a data source of includeFrom '" + includePath + "'.", e);
            return;
        }

        // Reached only when every slot was filled; the field is looked up on the last data source
        // of the path.
        includedField = dataSources[dataSources.length - 1].getField(includedFieldName);
    }

    /**
     * Needs both thisField and includedField; a definition missing either one is skipped entirely,
     * including its target.
     */
    public void prepareField() {
        if (thisField == null || includedField == null) return;


        // First recursively process target includeFrom
        if (targetIncludeFrom != null) {
            // The target is prepared before the prepared check, so it is visited on every call,
            // even when this definition is already prepared.
            targetIncludeFrom.prepareField();
        }

        if (isPrepared()) return;

        // Both the ds field and the field entry within the config are modified

        Map configField = null;
        // The config's "fields" map is keyed by field name. configField can be null, so every
        // write to it is guarded.
        Map configFields = (Map)thisDataSource.getConfig().get("fields");
        if (configFields != null)
            configField = (Map)configFields.get(thisField.getName());

        // An included field is not editable unless explicitly marked so
        if (!thisField.getBoolean("canEdit")) {
            thisField.put("canEdit", "false");
            if (configField != null)
                configField.put("canEdit", "false");
        }

        // Explicitly mark lenientXPath as false unless it is set
        if (!thisField.getBoolean("lenientXPath")) {
            thisField.put("lenientXPath", "false");
            if (configField != null)
                configField.put("lenientXPath", "false");
        }
        
        // Configure thisField to match the included field

        // only bring across properties that are considered unique to the imported field
        // (validations should be defined separately for any imported field).
        for (Iterator i = includedField.keySet().iterator(); i.hasNext();) {
            Object propertyName = i.next();
            if (propertyName == null) continue;
            if ("primaryKey".equals(propertyName)) continue;
            if ("foreignKey".equals(propertyName)) continue;
            if ("required".equals(propertyName)) continue;
            if ("validators".equals(propertyName)) continue;
            if (propertyName.toString().startsWith("editRequires")) continue;
            if (propertyName.toString().startsWith("updateRequires")) continue;
            if (propertyName.toString().startsWith("initRequires")) continue;

            // the type is always taken from the included field
            if ("type".equals(propertyName)) {
                thisField.put(propertyName, includedField.get(propertyName));
                if (configField != null)
                    configField.put(propertyName, includedField.get(propertyName));
                continue;
            }

            if (!thisField.containsKey(propertyName)) {
                thisField.put(propertyName, includedField.get(propertyName));
                if (configField != null)
                    configField.put(propertyName, includedField.get(propertyName));
            }
        }

        // For DataSources handling relations, the valueXPath is built from the relation chain

        if (thisDataSource.handlesRelations()) {
            Relation r = getRelation();
            String valueXPath = null;
            for (; r != null; r = r.getNextRelation()) {
                if (valueXPath == null)
                    valueXPath = ((DSField)r.getFromFields().get(0)).getName();
                else
                    valueXPath = valueXPath + "/" + ((DSField)r.getFromFields().get(0)).getName();
            }
            if (getTargetIncludeFrom() != null)
                valueXPath = valueXPath + "/" + includedField.getValueXPath();
            else
                valueXPath = valueXPath + "/" + includedFieldName;

            thisField.put("valueXPath", valueXPath);
            if (configField != null)
                configField.put("valueXPath", valueXPath);
        }


        // Set only after all changes, so a later call stops at the isPrepared check.
        prepared = true;
    }

    public String getAlias() {
        return this.getAlias(true);
    }

    /**
     * With inspectTarget, the call is delegated to the target's getAlias(), which keeps
     * inspecting, so the innermost definition's alias is returned. Otherwise the result is the
     * toAlias of the last relation link, or null when there is no relation.
     */
    public String getAlias(boolean inspectTarget) {
        String alias = null;
        if (inspectTarget && this.targetIncludeFrom != null) {
            return this.targetIncludeFrom.getAlias();
        }
        for (Relation r = this.relation; r != null; r = r.getNextRelation())
            alias = r.getToAlias();
        return alias;
    }


    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public String getIncludeVia() {
        return includeVia;
    }

    public void setIncludeVia(String includeVia) {
        this.includeVia = includeVia;
    }

    /**
     * The last name in the path names the data source that holds the included field; forField
     * matches related lookups against it.
     */
    public String getDataSourceName() {
        if (dataSourceNames == null || dataSourceNames.length == 0) return null;
        return dataSourceNames[dataSourceNames.length - 1];
    }
    
    /**
     * The last slot can be null when its lookup failed in create.
     */
    public DataSource getDataSource() {
        if (dataSources == null || dataSources.length == 0) return null;
        return dataSources[dataSources.length - 1];
    }
    
    public DataSource[] getDataSources() {
        return dataSources;
    }

    public void setDataSources(DataSource[] dataSources) {
        this.dataSources = dataSources;
    }

    public String[] getDataSourceNames() {
        return dataSourceNames;
    }

    public void setDataSourceNames(String[] dataSourceNames) {
        this.dataSourceNames = dataSourceNames;
    }

    public String getIncludePath() {
        return includePath;
    }

    public void setIncludePath(String includePath) {
        this.includePath = includePath;
    }

    public DSField getIncludedField() {
        return includedField;
    }

    public void setIncludedField(DSField includedField) {
        this.includedField = includedField;
    }

    public String getIncludedFieldName() {
        return includedFieldName;
    }

    public void setIncludedFieldName(String includedFieldName) {
        this.includedFieldName = includedFieldName;
    }

    public DSField getThisField() {
        return thisField;
    }

    public void setThisField(DSField thisField) {
        this.thisField = thisField;
    }

    public String getThisFieldName() {
        return thisFieldName;
    }

    public void setThisFieldName(String thisFieldName) {
        this.thisFieldName = thisFieldName;
    }

    public IncludeFromDefinition getTargetIncludeFrom() {
        return targetIncludeFrom;
    }

    public void setTargetIncludeFrom(IncludeFromDefinition targetIncludeFrom) {
        this.targetIncludeFrom = targetIncludeFrom;
    }

    public boolean isCriteria() {
        return isCriteria;
    }

    public void setCriteria(boolean isCriteria) {
        this.isCriteria = isCriteria;
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public void setDynamic(boolean isDynamic) {
        this.isDynamic = isDynamic;
    }

    public boolean isSortBy() {
        return isSortBy;
    }

    public void setSortBy(boolean isSortBy) {
        this.isSortBy = isSortBy;
    }

    public Relation getRelation() {
        return relation;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    public DataSource getThisDataSource() {
        return thisDataSource;
    }

    public void setThisDataSource(DataSource thisDataSource) {
        this.thisDataSource = thisDataSource;
    }

    public boolean isTargetInspected() {
        return targetInspected;
    }

    public void setTargetInspected(boolean targetInspected) {
        this.targetInspected = targetInspected;
    }

    @Override
    public String toString() {
        // Returns a multi-line dump, one property per line; the data sources are listed in
        // brackets, comma-separated, with null slots left out, and the target is printed
        // recursively through its own toString.
        StringBuffer rtn = new StringBuffer();
        rtn.append("thisField: " + (thisField == null ? "null" : DataTools.prettyPrint(thisField)));
        rtn.append("\n");

        rtn.append("thisFieldName: " + (thisFieldName == null ? "null" : thisFieldName));
        rtn.append("\n");

        if (dataSources == null) {
            rtn.append("dataSources: null");
        } else {
            String s = "";
            for (DataSource ds : dataSources) {
                if (ds != null) {
                    s = "".equals(s) ? ds.getName() : s + ", " + ds.getName();
                }
            }
            rtn.append("[" + s + "]");
        }
        rtn.append("\n");

        rtn.append("includePath: " + (includePath == null ? "null" : includePath));
        rtn.append("\n");

        rtn.append("includeVia: " + (includeVia == null ? "null" : includeVia));
        rtn.append("\n");

        rtn.append("includedField: " + (includedField == null ? "null" : DataTools.prettyPrint(includedField)));
        rtn.append("\n");

        rtn.append("includedFieldName: " + (includedFieldName == null ? "null" : includedFieldName));
        rtn.append("\n");

        rtn.append("inError: " + inError);
        rtn.append("\n");

        rtn.append("isSortBy: " + isSortBy);
        rtn.append("\n");

        rtn.append("isDynamic: " + isDynamic);
        rtn.append("\n");

        rtn.append("relation: " + (relation == null ? "null" : relation.toString()));
        rtn.append("\n");

        rtn.append("targetIncludeFrom: " + (targetIncludeFrom == null ? "null" : targetIncludeFrom));

        return rtn.toString();
    }

}
