/*
 * Builds server-side DataSources and gives them their shared behaviour. forName first asks the
 * registered dynamic generators for a DataSource and otherwise parses an XML definition file into
 * a nested config Map. A definition that names a parent is merged over that parent's config, and
 * the class to instantiate is chosen from the config before init builds the fields. Each instance
 * records the definition files it came from with their timestamps, so isStale can tell when it
 * must be rebuilt. Subclasses implement execute; the base class resolves operation bindings and
 * builds a fetch-by-key request on top of it.
 */
package com.belvenix.datasource;

import com.belvenix.base.Base;
import com.belvenix.io.ISCFile;
import com.belvenix.log.Logger;
import com.belvenix.rpc.RPCManager;
import com.belvenix.rpc.RPCManagerCompletionCallback;
import com.belvenix.util.DataTools;
import com.belvenix.xml.XML;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A DataSource: a definition (config Map read from an &lt;ID&gt;.ds.xml file or an XML string) plus
 * the server-side behaviour that serves DSRequests against it.
 */
public abstract class DataSource extends Base implements RPCManagerCompletionCallback {

    private static Logger log = new Logger(DataSource.class.getName());

    private static final String SQL_DATASOURCE_CLASS = "com.belvenix.sql.SQLDataSource";

    /**
     * Iterating over this synchronized list must hold its lock, which isDynamic does directly and
     * forName does only while copying the list.
     */
    private static List<DynamicDSGenerator> dynamicGenerators =
        Collections.synchronizedList(new ArrayList<DynamicDSGenerator>());
    private static AuditDSGenerator auditGenerator = new AuditDSGenerator();
    static {
        // The audit generator is registered when the class loads, so every lookup can find audit
        // DataSources without further setup.
        dynamicGenerators.add(auditGenerator);
    }

    protected Map dsConfig = new LinkedHashMap();
    protected Map<String, DSField> fields = new LinkedHashMap<String, DSField>();
    protected String ID;
    // the definition files this instance was built from, with the timestamps they had then
    Map<File, Long> sourceFiles = new LinkedHashMap<File, Long>();
    /**
     * Changed only by activate and passivate, so it tracks whether the pool currently holds this
     * instance.
     */
    private boolean passive = false;

    // ---------------------------------------------------------------------------------------
    // Dynamic DataSources
    // ---------------------------------------------------------------------------------------

    public static AuditDSGenerator getAuditDSGenerator() {
        return auditGenerator;
    }

    public static boolean isDynamic(String name) {
        if (name == null) return false;
        synchronized (dynamicGenerators) {
            for (DynamicDSGenerator generator : dynamicGenerators) {
                if (generator.hasMappingFor(name)) return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------------------------

    /**
     * Creates a new (unpooled) instance of the named DataSource: a dynamic generator's DataSource
     * if one maps the name, else the one defined in &lt;name&gt;.ds.xml under project.datasources.
     * Returns null when no DataSource of that name exists.
     */
    public static DataSource forName(String name, DSRequest dsRequest, boolean schemaless) throws Exception {
        if (name == null) return null;
        List<DynamicDSGenerator> generators;
        synchronized (dynamicGenerators) {
            // Copying under the lock lets each generator's getDataSource run without holding it,
            // so a slow generator doesn't block other lookups.
            generators = new ArrayList<DynamicDSGenerator>(dynamicGenerators);
        }
        for (DynamicDSGenerator generator : generators) {
            DataSource ds = generator.getDataSource(name, dsRequest);
            // The first generator that returns a DataSource wins, and the file search is skipped.
            if (ds != null) return ds;
        }
        File file = findDefinitionFile(name);
        if (file == null) {
            log.warn("No DataSource definition found for '" + name + "'");
            return null;
        }
        Map<File, Long> files = new LinkedHashMap<File, Long>();
        // The timestamp is taken before parsing, so an edit made while the file is being parsed
        // still shows up in isStale.
        files.put(file, file.lastModified());
        Map dsConfig = parseXML(new InputSource(file.toURI().toString()));
        return fromConfig(dsConfig, files);
    }

    /** Builds a DataSource from the XML of a definition. */
    public static DataSource fromXML(String xml) throws Exception {
        // A definition given as a string has no files of its own; only the files of a parent it
        // inherits from can make it stale.
        return fromConfig(parseXML(new InputSource(new StringReader(xml))), new LinkedHashMap<File, Long>());
    }

    /** Looks for &lt;name&gt;.ds.xml in each folder of project.datasources (a comma list). */
    private static File findDefinitionFile(String name) {
        String dirs = config.getString("project.datasources");
        // Names holding a slash or backslash are never looked up, so a name can only pick a file
        // that sits directly inside one of the listed folders.
        if (dirs == null || name.indexOf('/') != -1 || name.indexOf('\\') != -1) return null;
        String[] folders = dirs.split(",");
        // Folders are tried in the listed order and the first existing file wins; e.g. with "ds,
        // shared", ds/orders.ds.xml is found before shared/orders.ds.xml.
        for (int i = 0; i < folders.length; i++) {
            File file = new File(ISCFile.canonicalizePath(folders[i].trim()), name + ".ds.xml");
            if (file.isFile()) return file;
        }
        return null;
    }

    private static DataSource fromConfig(Map dsConfig, Map<File, Long> files) throws Exception {
        String id = (String)dsConfig.get("ID");
        if (id == null) throw new Exception("DataSource definition has no ID");
        BasicDataSource parent = null;
        String parentName = (String)dsConfig.get("inheritsFrom");
        if (parentName != null) {
            // The parent is loaded through forName with no request, and the parent's own
            // inheritsFrom chain resolves recursively the same way.
            DataSource p = forName(parentName, null, false);
            // This also rejects a parent that doesn't exist, because forName then returns null.
            if (!(p instanceof BasicDataSource)) {
                throw new Exception("DataSource '" + id + "' inheritsFrom unknown DataSource '" + parentName + "'");
            }
            parent = (BasicDataSource)p;
            // The audit check uses the child's own ID, so an audit DataSource mapped by the audit
            // generator inherits only dbName from its source.
            dsConfig = inherit(parent, dsConfig, auditGenerator.hasMappingFor(id));
            // The parent's files are added to the child's, so editing a parent definition also
            // makes the child stale.
            files.putAll(parent.sourceFiles);
        }

        String className = (String)dsConfig.get("serverConstructor");
        // serverConstructor takes precedence; serverType "sql" selects the SQL class only when no
        // constructor class is named.
        if (className == null && "sql".equals(dsConfig.get("serverType"))) className = SQL_DATASOURCE_CLASS;
        DataSource ds;
        if (className == null) {
            ds = new BasicDataSource();
        } else {
            Class c = Class.forName(className, true, DataSource.class.getClassLoader());
            // The class needs an accessible no-argument constructor. Reflection failures reach the
            // caller, as does a ClassCastException if the class isn't a DataSource.
            ds = (DataSource)c.getDeclaredConstructor().newInstance();
        }
        ds.sourceFiles = files;
        // Both the source files and the parent are set before init, so init, including any
        // subclass override, already sees them.
        if (ds instanceof BasicDataSource) ((BasicDataSource)ds).superDS = parent;
        ds.init(dsConfig);
        return ds;
    }

    /**
     * The parent's config and fields first, the child's own entries on top; a child field of the
     * same name is merged over the parent's. An audit DataSource takes only the fields and the
     * database of its source, so it keeps its own table and bindings.
     */
    private static Map inherit(DataSource parent, Map child, boolean isAudit) {
        Map result = new LinkedHashMap();
        Map parentConfig = parent.getConfig();
        for (Iterator i = parentConfig.keySet().iterator(); i.hasNext();) {
            Object key = i.next();
            // Identity and inheritance keys belong to the child alone, and fields are merged
            // separately below.
            if ("ID".equals(key) || "inheritsFrom".equals(key) || "fields".equals(key)) continue;
            if ("audit".equals(key) || "auditDataSourceID".equals(key)) continue;
            // For an audit child every parent key except dbName is dropped; e.g. the parent's
            // tableName is not carried over.
            if (isAudit && !"dbName".equals(key)) continue;
            result.put(key, parentConfig.get(key));
        }
        Map mergedFields = new LinkedHashMap();
        Map parentFields = (Map)parentConfig.get("fields");
        if (parentFields != null) {
            for (Iterator i = parentFields.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                // Each parent field map is copied, so merging child entries into it leaves the
                // parent's own config untouched.
                mergedFields.put(e.getKey(), new LinkedHashMap((Map)e.getValue()));
            }
        }
        Map childFields = (Map)child.get("fields");
        if (childFields != null) {
            for (Iterator i = childFields.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry)i.next();
                Map field = (Map)mergedFields.get(e.getKey());
                // A child field new to the parent is appended after all parent fields. A shared
                // one is merged key by key: a parent {type=text, length=50} plus a child
                // {length=100} gives {type=text, length=100}.
                if (field == null) mergedFields.put(e.getKey(), e.getValue());
                else field.putAll((Map)e.getValue());
            }
        }
        // The child's top-level entries win over the parent's, and the merged fields put next
        // replace the child's own fields entry.
        result.putAll(child);
        result.put("fields", mergedFields);
        return result;
    }

    /** Sets up this instance from its (already inherited) config. */
    protected void init(Map dsConfig) throws Exception {
        this.dsConfig = dsConfig;
        this.ID = (String)dsConfig.get("ID");
        Map fieldConfigs = (Map)dsConfig.get("fields");
        if (fieldConfigs == null) {
            fieldConfigs = new LinkedHashMap();
            // Storing the empty map back means the config always has a fields entry, which inherit
            // reads when this DataSource is used as a parent.
            dsConfig.put("fields", fieldConfigs);
        }
        fields = new LinkedHashMap<String, DSField>();
        for (Iterator i = fieldConfigs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry)i.next();
            Map fieldConfig = (Map)e.getValue();
            // A field without a name gets its map key as its name; the field Map is changed in
            // place, so the config shows the name too.
            if (fieldConfig.get("name") == null) fieldConfig.put("name", e.getKey());
            fields.put((String)e.getKey(),
                       new DSField(fieldConfig, this instanceof BasicDataSource ? (BasicDataSource)this : null));
        }
        // Parsed attribute values are strings, so only the exact text "true" turns auditing on.
        if ("true".equals(dsConfig.get("audit"))) {
            String auditID = getAuditDataSourceID();
            // The check keeps the first mapping registered for an audit ID; building further
            // instances, or another DataSource naming the same audit ID, doesn't replace it.
            if (!auditGenerator.hasMappingFor(auditID)) auditGenerator.addMapping(auditID, ID);
        }
    }

    /** The ID of the audit DataSource of this one: auditDataSourceID, default "audit_" + ID. */
    public String getAuditDataSourceID() {
        String auditID = (String)dsConfig.get("auditDataSourceID");
        return auditID != null ? auditID : "audit_" + ID;
    }

    // ---------------------------------------------------------------------------------------
    // XML definitions
    // ---------------------------------------------------------------------------------------

    /** Parses a &lt;DataSource&gt; definition into its config Map. */
    private static Map parseXML(InputSource source) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        // Any DOCTYPE declaration makes parsing fail, and entity references are not expanded.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(source).getDocumentElement();
        if (!"DataSource".equals(root.getTagName())) {
            throw new Exception("Expected a <DataSource> element, found <" + root.getTagName() + ">");
        }
        // Root attributes become top-level entries, e.g. ID="orders". A child element with the
        // same tag as an attribute, or as an earlier child, overwrites that entry.
        Map result = attributesOf(root);
        for (Element child : childElements(root)) {
            String tag = child.getTagName();
            if ("fields".equals(tag)) {
                Map fieldMap = new LinkedHashMap();
                for (Element f : childElements(child)) {
                    Map field = parseField(f);
                    // Fields are keyed by their name, so a later field with the same name replaces
                    // an earlier one; a name given as a child element also works, because
                    // parseField puts child values into the same map.
                    fieldMap.put(field.get("name"), field);
                }
                result.put("fields", fieldMap);
            } else if ("operationBindings".equals(tag)) {
                List bindings = new ArrayList();
                for (Element b : childElements(child)) bindings.add(parseOperationBinding(b));
                result.put("operationBindings", bindings);
            } else {
                result.put(tag, elementValue(child));
            }
        }
        return result;
    }

    private static Map parseField(Element element) {
        Map field = attributesOf(element);
        for (Element child : childElements(element)) {
            if ("valueMap".equals(child.getTagName())) {
                List values = new ArrayList();
                // Only the text of each value element is kept, in document order, and any
                // attributes on them are dropped.
                for (Element v : childElements(child)) values.add(v.getTextContent());
                field.put("valueMap", values);
            } else {
                field.put(child.getTagName(), elementValue(child));
            }
        }
        return field;
    }

    private static Map parseOperationBinding(Element element) {
        Map binding = attributesOf(element);
        for (Element child : childElements(element)) {
            String tag = child.getTagName();
            if ("criteria".equals(tag) || "values".equals(tag)) {
                List list = (List)binding.get(tag);
                // Repeated criteria or values elements collect into a list of attribute maps,
                // while any other repeated tag overwrites the earlier one.
                if (list == null) binding.put(tag, list = new ArrayList());
                list.add(attributesOf(child));
            } else {
                binding.put(tag, elementValue(child));
            }
        }
        return binding;
    }

    /** An element with attributes or child elements becomes a Map, one with only text its text. */
    private static Object elementValue(Element element) {
        List<Element> children = childElements(element);
        // E.g. "<tableName> orders </tableName>" gives "orders", and an empty element gives "".
        if (children.isEmpty() && !element.hasAttributes()) return element.getTextContent().trim();
        // Once an element has attributes or children, any text directly inside it is not kept.
        Map result = attributesOf(element);
        for (Element child : children) result.put(child.getTagName(), elementValue(child));
        return result;
    }

    private static Map attributesOf(Element element) {
        Map result = new LinkedHashMap();
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            result.put(attr.getNodeName(), attr.getNodeValue());
        }
        return result;
    }

    static List<Element> childElements(Element element) {
        return XML.getElementChildren(element);
    }

    // ---------------------------------------------------------------------------------------
    // Pooling lifecycle
    // ---------------------------------------------------------------------------------------

    /** Called when the pool hands this instance out. */
    public void activate() throws Exception {
        passive = false;
    }

    /** Called when this instance goes back into the pool; a passive instance is not freed again. */
    public void passivate() throws Exception {
        passive = true;
    }

    public boolean isPassive() {
        return passive;
    }

    /** Drops per-request state. */
    public void clearState() {
    }

    /** True when a definition file this instance was built from changed or vanished since. */
    public boolean isStale() {
        for (Map.Entry<File, Long> e : sourceFiles.entrySet()) {
            // Any change of timestamp counts, older as well as newer, as does a file that is gone
            // or is no longer a regular file.
            if (!e.getKey().isFile() || e.getKey().lastModified() != e.getValue().longValue()) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Definition accessors
    // ---------------------------------------------------------------------------------------

    public Map getConfig() {
        return dsConfig;
    }

    public String getID() {
        return ID;
    }

    public String getName() {
        return ID;
    }

    public DSField getField(String fieldName) {
        if (fieldName == null) return null;
        return fields.get(fieldName);
    }

    public List<String> getFieldNames() {
        // Returns a copy, so callers can't add or remove fields through the list.
        return new ArrayList<String>(fields.keySet());
    }

    public List getFields() {
        return new ArrayList(fields.values());
    }

    public List getPrimaryKeys() {
        List result = new ArrayList();
        for (DSField field : fields.values()) {
            // Keys come back in the order the fields were defined.
            if (field.isPrimaryKey()) result.add(field.getName());
        }
        return result;
    }

    public String getFilesizeField(String fieldName) {
        // E.g. "photo" gives "photo_filesize".
        return fieldName + "_filesize";
    }

    public boolean dropExtraFields() {
        return DataTools.getBoolean(dsConfig, "dropExtraFields");
    }

    public boolean dropExtraFieldsDefined() {
        // Unlike dropExtraFields, this tells an absent setting apart from an explicit false.
        return dsConfig.get("dropExtraFields") != null;
    }

    public String getEnumTranslateStrategy() {
        return (String)dsConfig.get("enumTranslateStrategy");
    }

    public String getEnumConstantProperty() {
        return (String)dsConfig.get("enumConstantProperty");
    }

    public String getEnumOrdinalProperty() {
        return (String)dsConfig.get("enumOrdinalProperty");
    }

    /** Whether includeFrom fields are reached through relations (valueXPath chains). */
    public boolean handlesRelations() {
        return false;
    }

    public boolean isModificationRequest(DSRequest dsRequest) {
        String type = dsRequest.getOperationType();
        return "add".equals(type) || "update".equals(type) || "remove".equals(type);
    }

    // ---------------------------------------------------------------------------------------
    // Operation bindings
    // ---------------------------------------------------------------------------------------

    public Map getOperationBinding(DSRequest dsRequest) {
        return getOperationBinding(dsRequest.getOperationType(), dsRequest.getOperationId());
    }

    /**
     * The binding for this operationType and operationId; for an operationId without its own
     * binding, the type's binding that names no operationId.
     */
    public Map getOperationBinding(String operationType, String operationId) {
        List bindings = (List)dsConfig.get("operationBindings");
        if (bindings == null) return null;
        // Two passes: for type "fetch" and id "byName", a binding naming "byName" is used first.
        // Failing that, the fetch binding with no operationId is used.
        if (operationId != null && operationId.length() > 0) {
            for (Object o : bindings) {
                Map binding = (Map)o;
                if (operationId.equals(binding.get("operationId")) &&
                    (operationType == null || operationType.equals(binding.get("operationType")))) return binding;
            }
        }
        for (Object o : bindings) {
            Map binding = (Map)o;
            Object bindingId = binding.get("operationId");
            // An empty-string operationId in a binding counts as having none.
            if ((bindingId == null || "".equals(bindingId)) &&
                operationType != null && operationType.equals(binding.get("operationType"))) return binding;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Operations
    // ---------------------------------------------------------------------------------------

    public abstract DSResponse execute(DSRequest dsRequest) throws Exception;

    public DSResponse executeDownload(DSRequest dsRequest) throws Exception {
        throw new OperationNotSupportedException("DataSource '" + getName() + "' does not support downloads");
    }

    public void createStorage(boolean dropExisting) throws Exception {
        throw new OperationNotSupportedException("DataSource '" + getName() + "' has no storage to create");
    }

    /**
     * Fetches the record whose primary key values are given; null when there is none.
     * Throws OperationNotSupportedException when this DataSource can't fetch.
     */
    public Map fetchById(Map primaryKeys) throws Exception {
        DSRequest request = new DSRequest(this, "fetch");
        Map criteria = new LinkedHashMap();
        for (Object pk : getPrimaryKeys()) {
            // without its whole key no single record is meant
            if (primaryKeys == null || primaryKeys.get(pk) == null) return null;
            criteria.put(pk, primaryKeys.get(pk));
        }
        request.setCriteria(criteria);
        // Runs the request through the subclass's own execute, with the key values as criteria.
        DSResponse response = execute(request);
        if (!response.statusIsSuccess()) {
            // A failed fetch becomes an exception carrying the response data rather than a null
            // result.
            throw new Exception("fetchById on '" + getName() + "' failed: " + response.getData());
        }
        // When several records match, only the first is returned.
        return response.getRecord();
    }

    /** Resources this DataSource holds for a request (registered with registerFreeResourcesHandler). */
    public void freeResources(DSRequest dsRequest) {
    }

    public void onSuccess(RPCManager rpc) throws Exception {
    }

    public void onFailure(RPCManager rpc, boolean transactionFailure) throws Exception {
    }

    public String toString() {
        // E.g. a BasicDataSource with ID "orders" prints as its full class name followed by
        // "[orders]".
        return getClass().getName() + "[" + ID + "]";
    }
}
