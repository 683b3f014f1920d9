package com.belvenix.datasource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * The concrete base of all DataSources: builtin types, operation dispatch, record conversion and
 * the transaction hooks that storage-backed DataSources override.
 */
public class BasicDataSource extends DataSource {

    /**
     * Shared by all instances and filled only in the static block below. getSimpleBaseType follows
     * the inheritsFrom names through it.
     */
    private static final Map<String, Map> builtinTypes = new HashMap<String, Map>();
    static {
        defineType("text", null);
        defineType("boolean", null);
        defineType("integer", null);
        defineType("float", null);
        defineType("date", null);
        defineType("time", null);
        defineType("binary", null);
        defineType("any", null);
        // Derived types name their parent, which must be in this map when the chain is followed.
        // creatorTimestamp below goes through two steps: datetime, then date.
        defineType("datetime", "date");
        defineType("enum", "text");
        defineType("intEnum", "integer");
        defineType("sequence", "integer");
        defineType("link", "text");
        defineType("image", "text");
        defineType("password", "text");
        defineType("ntext", "text");
        defineType("phoneNumber", "text");
        defineType("localeInt", "integer");
        defineType("localeFloat", "float");
        defineType("localeCurrency", "float");
        defineType("imageFile", "binary");
        // values of these are filled in by the server, so they are neither shown nor edited by default
        defineType("creator", "text").put("canEdit", Boolean.FALSE);
        defineType("modifier", "text").put("canEdit", Boolean.FALSE);
        defineType("creatorTimestamp", "datetime").put("canEdit", Boolean.FALSE);
        defineType("modifierTimestamp", "datetime").put("canEdit", Boolean.FALSE);
        // The same four maps also get hidden, so these types are both read-only and hidden.
        builtinTypes.get("creator").put("hidden", Boolean.TRUE);
        builtinTypes.get("modifier").put("hidden", Boolean.TRUE);
        builtinTypes.get("creatorTimestamp").put("hidden", Boolean.TRUE);
        builtinTypes.get("modifierTimestamp").put("hidden", Boolean.TRUE);
    }

    private static Map defineType(String name, String inheritsFrom) {
        Map type = new HashMap();
        type.put("name", name);
        if (inheritsFrom != null) type.put("inheritsFrom", inheritsFrom);
        builtinTypes.put(name, type);
        return type;
    }

    // generated audit DataSources, by audit ID, reused while their definitions are current
    private static Map<String, BasicDataSource> auditDataSources =
        Collections.synchronizedMap(new HashMap<String, BasicDataSource>());

    BasicDataSource superDS;

    public BasicDataSource() {
    }

    protected void init(Map dsConfig) throws Exception {
        super.init(dsConfig);
        // Only a DataSource that the audit generator maps is registered. A later init with the
        // same ID replaces the entry.
        if (getAuditDSGenerator().hasMappingFor(ID)) auditDataSources.put(ID, this);
    }

    /** The definition of a builtin field type, or null when the name is no builtin type. */
    public static Map getBuiltinType(String typeName) {
        if (typeName == null) return null;
        // Returns the shared Map itself, so a change to it changes the type for every caller.
        return builtinTypes.get(typeName);
    }

    /**
     * The simple type a field type is built on (text, boolean, integer, float, date, time, binary
     * or any). A field without a type is text; a type that is no builtin type (such as the ID
     * of a type DataSource) is returned as is.
     */
    public String getSimpleBaseType(String typeName) {
        if (typeName == null) return "text";
        Map type = getBuiltinType(typeName);
        // A name that is no builtin type is returned unchanged.
        if (type == null) return typeName;
        while (type.get("inheritsFrom") != null) type = getBuiltinType((String)type.get("inheritsFrom"));
        // Example: "creatorTimestamp" goes to "datetime", then to "date".
        return (String)type.get("name");
    }

    /** The DataSource this one inheritsFrom, or null. */
    public BasicDataSource getSuper() {
        return superDS;
    }

    /** A fresh instance of the generated audit DataSource of this one, or null when none is current. */
    public DataSource getAuditDataSource() throws Exception {
        BasicDataSource generated = auditDataSources.get(getAuditDataSourceID());
        if (generated == null || generated.isStale()) return null;
        // A new instance on every call, so the caller never shares state with the registered one.
        BasicDataSource copy = generated.getClass().getDeclaredConstructor().newInstance();
        copy.superDS = generated.superDS;
        copy.sourceFiles = generated.sourceFiles;
        // init gets its own copy of the config's Maps and Lists. Leaf values are still shared.
        copy.init((Map)deepCopy(generated.getConfig()));
        return copy;
    }

    /**
     * Copies only the Map and List nesting; every other value, arrays included, is shared. Copied
     * Maps are LinkedHashMaps and keep the source's iteration order.
     */
    private static Object deepCopy(Object value) {
        if (value instanceof Map) {
            Map copy = new LinkedHashMap();
            for (Iterator i = ((Map)value).entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                copy.put(e.getKey(), deepCopy(e.getValue()));
            }
            return copy;
        }
        if (value instanceof List) {
            List copy = new ArrayList();
            for (Object item : (List)value) copy.add(deepCopy(item));
            return copy;
        }
        return value;
    }

    public boolean isAutoCreateAuditTableActive() {
        Object value = getConfig().get("autoCreateAuditTable");
        // A DataSource-level setting wins over the global one, and there only the exact text
        // "true" turns it on.
        if (value != null) return "true".equals(value.toString());
        return config.getBoolean("autoCreateAuditTable", true);
    }

    // ---------------------------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------------------------

    public boolean isFetch(String operationType) {
        return "fetch".equals(operationType);
    }

    public boolean isAdd(String operationType) {
        return "add".equals(operationType);
    }

    public boolean isUpdate(String operationType) {
        return "update".equals(operationType);
    }

    public boolean isRemove(String operationType) {
        return "remove".equals(operationType);
    }

    public DSResponse execute(DSRequest dsRequest) throws Exception {
        String type = dsRequest.getOperationType();
        // Downloads come first, because their operation types (downloadFile, viewFile) are none of
        // the four below.
        if (dsRequest.isDownload()) return executeDownload(dsRequest);
        if (isFetch(type)) return executeFetch(dsRequest);
        if (isAdd(type)) return executeAdd(dsRequest);
        if (isUpdate(type)) return executeUpdate(dsRequest);
        if (isRemove(type)) return executeRemove(dsRequest);
        // Any other operation type fails with OperationNotSupportedException.
        throw unsupported(type);
    }

    /**
     * Subclasses override the operations they support. The others keep throwing.
     */
    protected DSResponse executeFetch(DSRequest dsRequest) throws Exception {
        throw unsupported("fetch");
    }

    protected DSResponse executeAdd(DSRequest dsRequest) throws Exception {
        throw unsupported("add");
    }

    protected DSResponse executeUpdate(DSRequest dsRequest) throws Exception {
        throw unsupported("update");
    }

    protected DSResponse executeRemove(DSRequest dsRequest) throws Exception {
        throw unsupported("remove");
    }

    private OperationNotSupportedException unsupported(String operationType) {
        return new OperationNotSupportedException("DataSource '" + getName() + "' (" + getClass().getName() +
                                                  ") does not support the operation '" + operationType + "'");
    }

    // ---------------------------------------------------------------------------------------
    // Transactions: storage-backed DataSources override these
    // ---------------------------------------------------------------------------------------

    public boolean shouldAutoJoinTransaction(DSRequest dsRequest) throws Exception {
        // Without storage, a DataSource never joins or starts a transaction and has no transaction
        // object.
        return false;
    }

    public boolean shouldAutoStartTransaction(DSRequest dsRequest, boolean ignoreExistingTransaction) throws Exception {
        return false;
    }

    public Object getTransactionObject(DSRequest dsRequest) throws Exception {
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Record conversion
    // ---------------------------------------------------------------------------------------

    /**
     * Turns a value into a record of this DataSource: an XML element becomes a Map of its
     * attributes and child elements; any other value is already a record.
     */
    public Object toRecord(Object data, ValidationContext context) throws Exception {
        // Maps and other non-element values pass through unchanged.
        if (!(data instanceof Element)) return data;
        Element element = (Element)data;
        Map record = new LinkedHashMap();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            // Attributes go in first. A child element with an attribute's name therefore turns
            // that entry into a List of the attribute value and the child's value.
            record.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        Set<String> repeated = new HashSet<String>();
        for (Element child : childElements(element)) {
            String name = child.getTagName();
            // Each child is converted on its own: a text-only child gives its text, any other
            // child a nested record.
            Object value = recordsFromXML(Collections.singletonList(child), context);
            if (repeated.contains(name)) {
                ((List)record.get(name)).add(value);
            } else if (record.containsKey(name)) {
                List list = new ArrayList();
                list.add(record.get(name));
                list.add(value);
                record.put(name, list);
                repeated.add(name);
            } else {
                record.put(name, value);
            }
        }
        return record;
    }

    /** Converts the records (Maps and XML elements) of a List; other items are kept as they are. */
    public Object toRecords(List data, ValidationContext context) throws Exception {
        List result = new ArrayList();
        for (Object item : data) {
            // Items that are neither Map nor Element are kept as they are.
            result.add(item instanceof Map || item instanceof Element ? toRecord(item, context) : item);
        }
        return result;
    }

    /**
     * Converts XML elements: one with child elements or attributes through toRecord, one with
     * only text to its text. A single element gives a single value, several give a List.
     */
    public Object recordsFromXML(List elements, ValidationContext context) throws Exception {
        List result = new ArrayList();
        for (Object o : elements) {
            Element element = (Element)o;
            // Text stays a string: <x>5</x> gives "5".
            if (childElements(element).isEmpty() && !element.hasAttributes()) result.add(element.getTextContent());
            else result.add(toRecord(element, context));
        }
        // One element gives its value rather than a List, and no elements give an empty List.
        return result.size() == 1 ? result.get(0) : result;
    }

}
