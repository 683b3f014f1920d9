package com.belvenix.datasource;

import com.belvenix.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One step of the path from a DataSource to a related one: the fields of the "from" DataSource
 * that lead there, the alias of the "to" DataSource, and the next step.
 */
public class Relation {

    private static Logger log = new Logger(Relation.class.getName());

    private String fromDataSourceName;
    private String toDataSourceName;
    private String toAlias;
    private List fromFields = new ArrayList();
    private Relation nextRelation;

    /**
     * Builds a relation chain from its description: a Relation (taken as is) or a Map with
     * fromDataSource, fromFields (a List or comma list of field names), toDataSource, toAlias
     * (default: toDataSource) and nextRelation (the same form). DataSources are taken from
     * dataSources, or borrowed for the request and added to it.
     */
    public static Relation create(Object description, Map<String, DataSource> dataSources, DSRequest dsRequest) {
        // Null gives null. A Relation is returned without copying, so the chain is shared with the
        // caller.
        if (description == null || description instanceof Relation) return (Relation)description;
        // Any other form is logged and ends the chain instead of failing.
        if (!(description instanceof Map)) {
            log.warn("Unknown relation description: " + description);
            return null;
        }
        Map map = (Map)description;
        Relation relation = new Relation();
        relation.fromDataSourceName = (String)map.get("fromDataSource");
        relation.toDataSourceName = (String)map.get("toDataSource");
        // For example, {toDataSource: "orders"} gives the alias "orders".
        relation.toAlias = map.get("toAlias") != null ? (String)map.get("toAlias") : relation.toDataSourceName;
        DataSource from = dataSources.get(relation.fromDataSourceName);
        // A borrowed DataSource goes into the caller's map, so later steps and the caller reuse
        // it. If creation fails, it is only logged, and every fromField is then warned about and
        // skipped.
        if (from == null && relation.fromDataSourceName != null) {
            try {
                from = DataSourceManager.get(relation.fromDataSourceName, dsRequest);
                if (from != null) dataSources.put(relation.fromDataSourceName, from);
            } catch (Exception e) {
                log.warn("Failed to create data source '" + relation.fromDataSourceName + "'.", e);
            }
        }
        Object names = map.get("fromFields");
        List nameList = new ArrayList();
        if (names instanceof String) {
            // "a, b" gives the names "a" and "b".
            for (String name : ((String)names).split(",")) nameList.add(name.trim());
        } else if (names instanceof Collection) {
            // Elements must be Strings; the cast below throws ClassCastException otherwise.
            nameList.addAll((Collection)names);
        }
        for (Object name : nameList) {
            DSField field = from == null ? null : from.getField((String)name);
            // Unknown names are dropped, so fromFields can be shorter than requested, or empty.
            if (field != null) relation.fromFields.add(field);
            else log.warn("Relation from '" + relation.fromDataSourceName + "': no field '" + name + "'");
        }
        relation.nextRelation = create(map.get("nextRelation"), dataSources, dsRequest);
        return relation;
    }

    /** The DSFields of the "from" DataSource that lead to the related one. */
    public List getFromFields() {
        // The live list; changes made by callers alter this relation.
        return fromFields;
    }

    public Relation getNextRelation() {
        return nextRelation;
    }

    public String getToAlias() {
        return toAlias;
    }

    public String toString() {
        List names = new ArrayList();
        for (Object f : fromFields) names.add(((DSField)f).getName());
        return fromDataSourceName + names + " -> " + toDataSourceName + " as " + toAlias +
               (nextRelation != null ? ", " + nextRelation : "");
    }
}
