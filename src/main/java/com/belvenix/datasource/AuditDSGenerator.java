/*
 * Builds an audit DataSource, on demand, for an original DataSource registered through addMapping.
 * getDataSource looks up the original by the audit id and reuses the original's cached audit
 * definition if there is one. Otherwise it writes XML that names the original as parent, adds
 * revision, operation-type, timestamp and user fields, re-declares the inherited fields it alters,
 * and parses the result. The static getAudit* helpers read the original's config and return null
 * when auditing is off or a name is configured empty, which leaves that part out of the XML. Table
 * creation is attempted once per audit id, tracked in a static map shared by all instances.
 */
package com.belvenix.datasource;

import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

// generate audit DataSources

public class AuditDSGenerator implements DynamicDSGenerator{

    /**
     * Default names used by the getAudit*FieldName helpers when the original's config has no
     * override. Each still gets a numeric suffix if the original already has a field with that
     * name.
     */
    public static String DEFAULT_REVISION_FIELD_NAME = "audit_revision";    
    public static String DEFAULT_TIMESTAMP_FIELD_NAME = "audit_changeTime";  
    public static String DEFAULT_TYPE_FIELD_NAME = "audit_operationType";
    public static String DEFAULT_USER_FIELD_NAME = "audit_modifier";
    public static String DEFAULT_SCHEMA_NAME = "auditSchema";
    
    private static Logger log = new Logger(AuditDSGenerator.class.getName());
    
    
    /**
     * Returns null for ids with no mapping, and also when building fails, because every exception
     * is logged rather than thrown.
     */
    public DataSource getDataSource(String id, DSRequest dsRequest) {        
        if (!ds2audit.containsKey(id))
            return null;
        log.debug(id + " is an audit DataSource, processing");
        boolean hasPrimaryKey= true;
        try {
            // The mapping value is the original DataSource id. The cast on the next line requires
            // the manager to return a BasicDataSource; otherwise the outer catch logs the error
            // and null is returned.
            DataSource ds = DataSourceManager.getDataSource((String)ds2audit.get(id));//associated DS
            DataSource ret =((BasicDataSource) ds).getAuditDataSource(); //get the cached definition from the original ds
            
            // XML is generated only when the original holds no cached audit definition; otherwise
            // that definition is returned as is.
            if (ret == null) {
            //get the field information, generate this information..

            
            try {
                StringWriter sw = new StringWriter();
                sw.write("<DataSource ");
                sw.write("serverType=\"");
                // serverType is copied from the original's config. A missing or non-String value
                // throws, the error is caught and logged below, and ret stays null.
                sw.write((String)ds.getConfig().get("serverType"));
                sw.write("\"");                                
                sw.write(" ID=\"");
                sw.write(id);
                sw.write("\"");
                // The original is named as the parent, and the loop below re-declares only the
                // fields it alters rather than every field.
                sw.write(" inheritsFrom=\"");
                sw.write(ds.getID());
                sw.write("\"");
                sw.write(" xmlFromConfig=\"true\"");
                String tmp = getAuditSchemaName(ds);
                if (tmp != null) {
                    sw.write(" schema=\"");
                    sw.write(tmp);
                    sw.write("\"");
                }
                tmp = getAuditDSConstructor(ds);
                if (tmp != null) {
                    // "sql" is accepted as shorthand for the full class name; any other value is
                    // written as given.
                    if ("sql".equals(tmp)) tmp = "com.belvenix.sql.SQLDataSource";
                    sw.write(" serverConstructor=\"");
                    sw.write(tmp);
                    sw.write("\"");
                }
                
                sw.write(">\n");                
                
                sw.write("<fields>\n");
                
                //revision, default: primary key, technical
                    
                tmp = getAuditRevisionFieldName(ds);
                // A null revision name (auditing off, or the name configured empty) leaves the
                // audit DataSource without a key of its own. The field loop then uses
                // hasPrimaryKey to keep the original key.
                if (tmp != null) {
                    sw.write("<field name=\"");
                    sw.write(tmp);
                    sw.write("\"    type=\"sequence\" primaryKey=\"true\"/>\n");
                }
                else hasPrimaryKey = false;
                                
                //type of the operation, technical
                tmp = getAuditTypeFieldName(ds);                
                if (tmp != null) {
                    sw.write("<field name=\"");
                    sw.write(tmp);
                    // The operation type is limited to the three values add, remove and update.
                    sw.write("\"    type=\"enum\">\n");
                    sw.write("<valueMap>\n");
                    sw.write("\t<value>add</value>");
                    sw.write("\t<value>remove</value>");
                    sw.write("\t<value>update</value>");
                    sw.write("</valueMap>\n");
                    sw.write("</field>\n");
                }
                

                
                //timestamp (creatorTimestamp, visible, technical)

                tmp = getAuditTimestampFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\"");
                    sw.write(tmp);
                    // The timestamp and user fields are written with hidden="false"; the revision
                    // and type fields carry no hidden attribute.
                    sw.write("\"    type=\"creatorTimestamp\" hidden=\"false\"/>\n");
                }

                //user (creator, visible, technical)
                
                tmp = getAuditUserFieldName(ds);
                if (tmp != null) {
                    sw.write("<field name=\"");
                    sw.write(tmp);
                    sw.write("\"    type=\"creator\" hidden=\"false\"/>\n");
                }                                
                
            
                //iterate over original fields, override all attributes not needed by auditDS
                List<String> fields = ds.getFieldNames();
                log.debug("Found " + fields.size() + " fields in the inherited datasource!");
                for(String name: fields) {
                    boolean needsChanges = false;
                    // Edits go to a new DSField map, not to the original field's map. Because no
                    // DataSource is passed, the constructor applies only its ignore-to-hidden and
                    // tableName-to-canEdit rules. Any attribute those rules add is written out too
                    // if the field is re-declared.
                    DSField f = new DSField(ds.getField(name));
                    
                    // Validators are dropped from the copy, but removing them does not by itself
                    // set needsChanges. A field changed only this way is therefore not written.
                    if (f.containsKey("validators")) f.remove("validators");
                    // The revision name is recomputed here for each field. Example: with a
                    // revision field present, a key field id of type sequence is re-declared with
                    // primaryKey="false" and type="integer", so one original id can appear in many
                    // audit rows.
                    if (f.isPrimaryKey() && !f.getName().equals(getAuditRevisionFieldName(ds))) {
                        if (hasPrimaryKey) {
                            log.debug("Setting primaryKey to false on field "+name);
                            f.put("primaryKey",false);
                            needsChanges = true;
                            // Once the field stops being the key, a sequence type is changed to
                            // integer; other types are kept.
                            if ("sequence".equals(f.getType())) {
                                log.debug("Changing field "+name+" type from sequence to integer.");
                                f.put("type","integer");
                            }                                                    
                        }
                        else {
                            // Without a revision field, the original key stays the only primary
                            // key of the audit DataSource.
                            log.warn("Retaining primaryKey on field "+name+" as the Audit DataSource does not specify one!");                             
                        }
                    }   
                    // Clearing required on the copy is enough on its own to re-declare the field.
                    if (f.isRequired()) {
                        needsChanges = true;
                        f.put("required",false);
                    }
                    // A field with audit false is kept but marked inapplicable. If the audit key
                    // is absent, the field is left alone by this step.
                    if (f.containsKey("audit") && !f.getBoolean("audit")) {
                        needsChanges = true;
                        f.put("inapplicable",true);
                    }                    
                    //now write it to the stream
                    if (needsChanges) {
                        log.warn("Field "+name +" has overriden attributes. Saving it to inheriting DataSource.");
                        sw.write("<field ");
                        // Each attribute except valueMap is written as key="value" from
                        // toString(), escaped. For example, primaryKey false becomes primaryKey="false".
                        for(Object key: f.keySet()) {
                            // valueMap is skipped as an attribute because it is written as a child
                            // element below.
                            if (!"valueMap".equals(key)) {
                                String val = f.get(key).toString();
                                sw.write(key.toString());
                                sw.write("=\"");
                                sw.write(StringEscapeUtils.escapeXml(val));
                                sw.write("\" ");
                            }
                        }
                        if (f.containsKey("valueMap")) {
                            sw.write(">\n");
                            sw.write("<valueMap>\n");
                            // One value for each entry of a list, or each key (stored value) of a map.
                            Object valueMap = f.get("valueMap");
                            // A Map contributes only its keys, so its display values are not
                            // written. A List contributes each element. Any other type throws
                            // ClassCastException, which the inner catch logs.
                            Collection values = valueMap instanceof Map ? ((Map) valueMap).keySet() : (Collection) valueMap;
                            for(Object value: values) {
                                sw.write("<value>");                            
                                sw.write(StringEscapeUtils.escapeXml(value.toString()));
                                sw.write("</value>\n");                             
                            }   
                            sw.write("</valueMap>\n");
                            sw.write("</field>\n");
                        }
                        else                                
                            sw.write(" />\n");
                    }                                    
                }
                
                sw.write("</fields>\n");
                sw.write("</DataSource>");
                
                
                log.debug("Generating DataSource "+id+" from xml:");
                log.debug(sw.toString());
                // If parsing throws, the inner catch logs the error and ret stays null.
                ret = DataSource.fromXML(sw.toString());
                
                // ds2TableChecked is static, so table creation is tried at most once per audit id
                // across all instances; the lock makes a concurrent request for the same id wait.
                synchronized (ds2TableChecked) {
                    if (!ds2TableChecked.containsKey(id)) {
                        // Whether the table is created depends on the original's auto-create
                        // setting, not on the audit DataSource.
                        if (((BasicDataSource)ds).isAutoCreateAuditTableActive()) {
                            log.debug("Audit table should be autocreated for DataSource "+ds.getID());
                            try {
                                log.debug("Creating audit table for DataSource "+ds.getName());    
                                ret.createStorage(false);
                                log.debug("Audit table successfully created for DataSource "+ds.getName());    
                            }
                            catch(Exception e) {
                                // A failed creation is only logged at debug level. The put below still
                                // marks the id as checked, so creation is not retried.
                                log.debug("Error creating audit table for DataSource "+ds.getName());    
                            }                        
                        }
                        else log.debug("Audit table should not be automatically created for DataSource "+ds.getID());
                        ds2TableChecked.put(id, id);
                    }
                    else {
                        log.debug("Audit table creation already checked for DataSource "+ds.getID());
                    }                
                }
            } catch (Exception e) {
                // The error is logged and ret is still returned. It is null if the failure came
                // before parsing finished.
                log.error("Couldn't create audit DataSource " + id + " for the DataSource '" + ds2audit.get(id) + " Problem was:\n" + DataTools.getStackTrace(e));
            }
                
            }
            
            // The original obtained above is released on both the cached path and the generated
            // path before returning.
            DataSourceManager.free(ds);
            return ret;                
            }
        catch(Exception e) {
            // Reached when the lookup, the cast or the release fails; the method then returns
            // null.
            log.error("Couldn't create audit DataSource " + id + " for the DataSource '" + ds2audit.get(id) + " Problem was:\n" + DataTools.getStackTrace(e));
        }
        return null;                        
    }

    //get audit revision field name (adjusted with a suffix, if necessary)
    public static String getAuditRevisionFieldName(DataSource ds) {
        // Passing a DataSource that is not a BasicDataSource throws ClassCastException here.
        BasicDataSource bds = ((BasicDataSource)ds);
        // Auditing counts as on only when config "audit" holds the String "true". A Boolean or any
        // other value gives null, and every sibling helper uses the same test.
        if (!(bds.getConfig().containsKey("audit") && "true".equals(bds.getConfig().get("audit"))))
            return null;
        String result = DEFAULT_REVISION_FIELD_NAME;    
        if (ds.getConfig().containsKey("auditRevisionFieldName"))
                result = (String)ds.getConfig().get("auditRevisionFieldName");
        // An empty configured name means the field is left out, and the suffix search is skipped.
        if (result.length() < 1)//no fields should be written
            return null;
        
        // Numeric suffixes from 2 upward are tried until one is free. For example, if
        // audit_revision and audit_revision2 both exist, the result is audit_revision3. The result
        // is recomputed on every call, once per source field in getDataSource.
        if (ds.getField(result) != null) {//field already existst in the original DataSource        
            log.warn("Field "+result+" is already defined in the original DataSource, trying to add a suffix.");
            int counter=2;
            while (true) {
                String tmpName = result + counter;
                if (ds.getField(tmpName) == null) {//not already defined
                    log.debug("Using " + tmpName + " for audit type field name.");
                    result = tmpName;
                    break;
                }
                counter++;
            }            
        }
        log.debug("getAuditRevisionFieldName returns " + result);
        return result;
    }

    
    //The timestamp field name
    public static String getAuditTimestampFieldName(DataSource ds) {
        BasicDataSource bds = ((BasicDataSource)ds);
        if (!(bds.getConfig().containsKey("audit") && "true".equals(bds.getConfig().get("audit"))))
            return null;

        String result = DEFAULT_TIMESTAMP_FIELD_NAME;

        // The override key is auditTimeStampFieldName, with a capital S.
        if (ds.getConfig().containsKey("auditTimeStampFieldName"))
                result = (String)ds.getConfig().get("auditTimeStampFieldName");

            if (result.length() < 1)//no fields should be written
                return null;        
        
        // Same suffix search as for the revision name: the name, then name2, name3 and so on,
        // until getField returns null.
        if (ds.getField(result) != null) {//field already existst in the original DataSource        
            log.warn("Field "+result+" is already defined in the original DataSource, trying to add a suffix.");
            int counter=2;
            while (true) {
                String tmpName = result + counter;
                if (ds.getField(tmpName) == null) {//not already defined
                    log.debug("Using " + tmpName + " for audit type field name.");
                    result = tmpName;
                    break;
                }
                counter++;
            }            
        }
        log.debug("getAuditTimestampFieldName returns " + result);
        return result;        
    }

    
    public static String getAuditUserFieldName(DataSource ds) {
        BasicDataSource bds = ((BasicDataSource)ds);
        if (!(bds.getConfig().containsKey("audit") && "true".equals(bds.getConfig().get("audit"))))
            return null;

        String result = DEFAULT_USER_FIELD_NAME;
        
        // Set auditUserFieldName to an empty string to leave out the user field.
        if (ds.getConfig().containsKey("auditUserFieldName"))
                result = (String)ds.getConfig().get("auditUserFieldName");

        if (result.length() < 1)//no fields should be written
            return null;
        
        if (ds.getField(result) != null) {//field already existst in the original DataSource        
            log.warn("Field "+result+" is already defined in the original DataSource, trying to add a suffix.");
            int counter=2;
            while (true) {
                String tmpName = result + counter;
                if (ds.getField(tmpName) == null) {//not already defined
                    log.debug("Using " + tmpName + " for audit type field name.");
                    result = tmpName;
                    break;
                }
                counter++;
            }            
        }
        log.debug("getAuditUserFieldName returns " + result);
        return result;                
    }

    //name for type field
    public static String getAuditTypeFieldName(DataSource ds) {
        BasicDataSource bds = ((BasicDataSource)ds);
        if (!(bds.getConfig().containsKey("audit") && "true".equals(bds.getConfig().get("audit"))))
            return null;
        
        String result = DEFAULT_TYPE_FIELD_NAME;
        
        // Set auditTypeFieldName to an empty string to leave out the operation-type field.
        if (ds.getConfig().containsKey("auditTypeFieldName"))
                result = (String)ds.getConfig().get("auditTypeFieldName");
        if (result.length() < 1)//no fields should be written
            return null;        
        
        if (ds.getField(result) != null) {//field already existst in the original DataSource        
            log.warn("Field "+result+" is already defined in the original DataSource, trying to add a suffix.");
            int counter=2;
            while (true) {
                String tmpName = result + counter;
                if (ds.getField(tmpName) == null) {//not already defined
                    log.debug("Using " + tmpName + " for audit type field name.");
                    result = tmpName;
                    break;
                }
                counter++;
            }            
        }
        log.debug("getAuditTypeFieldName returns " + result);
        return result;        
    }
    
    //schema for audit DataSource
    public static String getAuditSchemaName(DataSource ds) {
        BasicDataSource bds = ((BasicDataSource)ds);

        if (!(bds.getConfig().containsKey("audit") && "true".equals(bds.getConfig().get("audit"))))
            return null;
        
        String result = null;
        
        // There is no default schema. Without auditSchema the result is null, and getDataSource
        // writes no schema attribute.
        if (ds.getConfig().containsKey("auditSchema"))
                result = (String)ds.getConfig().get("auditSchema");
        
        return result;        
    }
    
    
    //constructor for audit DataSource
    public static String getAuditDSConstructor(DataSource ds) {

        BasicDataSource bds = ((BasicDataSource)ds);

        if (!(bds.getConfig().containsKey("audit") && "true".equals(bds.getConfig().get("audit"))))
            return null;
        
        
        String result = null;
        
        // Returned unchanged; getDataSource itself expands the value "sql".
        if (ds.getConfig().containsKey("auditDSConstructor")) {
            result = (String) ds.getConfig().get("auditDSConstructor");
            log.debug("Using " + result + " for auditDSConstructor.");
        }                
        return result;
    }    
    
    
    //add mapping for the original and audit DataSources
    public void addMapping(String auditDSID, String dsID) {
        // The mapping is stored before the duplicate check. A repeated auditDSID therefore points
        // at the latest dsID, and a second audit id for the same dsID is still mapped, only with a
        // warning.
        ds2audit.put(auditDSID, dsID);
        if (!auditedDses.contains(dsID))
            auditedDses.add(dsID);
        else
            log.warn(dsID + " is already on the list of datasoruces for which we generate audit DataSources!");                
    }


    public boolean hasMappingFor(String auditDSID) {
        return ds2audit.containsKey(auditDSID);
    }

    /**
     * Returns the original DataSource id for an audit id, or null if none is mapped.
     */
    public String getMappingFor(String auditDSID) {
        if (ds2audit.containsKey(auditDSID))
            return (String)ds2audit.get(auditDSID);
        return null;
    }

    /**
     * Mapping between auditDS and original DS
     */
    private Map ds2audit = Collections.synchronizedMap(new HashMap());
    //list of all audited dataSources
    private static List<String> auditedDses = Collections.synchronizedList(new ArrayList<String>());
    
    /**
     * Audit DataSources for which audit table creation has already been checked
     */
    private static Map ds2TableChecked = new HashMap();
    
    private Config config = Config.getGlobal();
}
