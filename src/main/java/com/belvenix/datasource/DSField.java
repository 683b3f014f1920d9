/*
 * Holds one field's definition, a map of attribute names to values, as a HashMap with typed
 * accessors. The constructor copies the given map and then fills gaps. Ignore forces hidden,
 * tableName implies canEdit false, and a missing type can come from the same-named field of the
 * owning DataSource's super. When a DataSource is given, defaults for hidden, canView, canSave,
 * canEdit and sqlStorageStrategy come from the built-in type definition. The getters read the map
 * on each call, so later puts are seen at once.
 */
package com.belvenix.datasource;

import com.belvenix.util.DataTools;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Very basic helper class that wraps field schema info originally stored in Map format.
 */
public class DSField extends HashMap {

    /**
     * String constants for the type attribute. getType returns the raw string, which may be a
     * value not listed here, such as "blob" in isBinary.
     */
    public static final class Type {
        public static final String TEXT = "text";
        public static final String BOOLEAN = "boolean";
        public static final String INTEGER = "integer";
        public static final String FLOAT = "float";
        public static final String DATE = "date";
        public static final String DATETIME = "datetime";
        public static final String TIME = "time";
        public static final String ENUM = "enum";
        public static final String INT_ENUM = "intEnum";
        public static final String SEQUENCE = "sequence";
        public static final String LINK = "link";
        public static final String IMAGE = "image";
        public static final String BINARY = "binary";
        public static final String IMAGE_FILE = "imageFile";
        public static final String MODIFIER = "modifier";
        public static final String MODIFIER_TIMESTAMP = "modifierTimestamp";
        public static final String CREATOR = "creator";
        public static final String CREATOR_TIMESTAMP = "creatorTimestamp";

    }

    /**
     * Without a DataSource, no type is inherited and no built-in type defaults are applied.
     */
    public DSField(Map fieldData) {
        this(fieldData, null);
    }
    
    public DSField(Map fieldData, BasicDataSource ds) {
        // The given attributes are merged in before any derived values are set. The defaults below
        // then fill only empty keys, except for hidden, which ignore can override.
        DataTools.mapMerge(fieldData, this);

        // if you're marked as "ignore=true", set hidden anyhow
        boolean ignore = getBoolean("ignore");
        // An ignored field is forced hidden even when hidden was explicitly false.
        if (ignore) {
            boolean hidden = getBoolean("hidden");
            if (!hidden) {
                put("hidden", Boolean.TRUE);
            }
        }

        // if no explicit canEdit value is set, treat as canEdit=false if
        // tableName is set
        if (get("tableName") != null && get("canEdit") == null) {
        	put("canEdit", Boolean.FALSE);
        }
        //if type is null, derive it's value from extended non servercons datasource..
        if (get("type") == null) {
            // Inheriting a type needs both a DataSource and its super. The super's field is looked
            // up by this field's name.
            if (ds != null && ds.getSuper() != null) {
                BasicDataSource superDS = ds.getSuper();
                DSField superField = superDS.getField(getName());
                //don't inherit type from sql datatype unknowns, since sql data types vary by dialect
                if (superField != null && superField.getType()!= null && !DataTools.getBoolean(superField, "unknownType")) {
                    put("type", superField.getType());
                    // typeInherited records that the type came from the super DataSource;
                    // typeIsDefaulted reads this flag.
                    put("typeInherited", true);
                }
            }
        }
        
        // Set whenever a type is present at this point, including a type just inherited.
        if (get("type") != null) {
        	put("typeExplicitlyDeclared", true);
        }
        
        try {
        	if (ds != null) {
	        	// The built-in type is looked up with the type from fieldData, so a type inherited
	        	// above gets no built-in defaults here.
	        	String typeName = (String) fieldData.get("type");
	        	Map typeDef = BasicDataSource.getBuiltinType(typeName);
	        	if (typeDef != null) {
	        		// Each default is copied only when this field has no value for that key, so
	        		// the field's own values win.
	        		if (get("hidden") == null && typeDef.get("hidden") != null) {
	        			put("hidden", typeDef.get("hidden"));
	        		}
	        		if (get("canView") == null && typeDef.get("canView") != null) {
	        			put("canView", typeDef.get("canView"));
	        		}
	        		if (get("canSave") == null && typeDef.get("canSave") != null) {
	        			put("canSave", typeDef.get("canSave"));
	        		}
	        		if (get("canEdit") == null && typeDef.get("canEdit") != null) {
	        			put("canEdit", typeDef.get("canEdit"));
	        		}
	        		if (get("sqlStorageStrategy") == null && typeDef.get("sqlStorageStrategy") != null) {
	        			put("sqlStorageStrategy", typeDef.get("sqlStorageStrategy"));
	        		}
	            }
        	}
        } catch (Exception e) { e.printStackTrace(); 
        }
        
        
    }


    /**
     * True only when no type was present at construction, neither given nor inherited. A type put
     * later does not change the result.
     */
    public boolean typeIsDefaulted() {
        return !Boolean.TRUE.equals(get("typeExplicitlyDeclared")) && !Boolean.TRUE.equals(get("typeInherited"));
    }

    public boolean getBoolean(String key) {
        return DataTools.getBoolean(this, key);
    }

    /**
     * Falls back to dft only when the value is null. Any other value is read as getBoolean(String)
     * reads it.
     */
    public boolean getBoolean(String key, boolean dft) {
        Object value = get(key);
        if (value == null) {
            return dft;
        } else {
            return getBoolean(key);
        }
    }


    public String getName() {
        return (String) get("name");
    }

    public boolean isMultiple() {
        return getBoolean("multiple");
    }

    public boolean isDerived() {
        return getBoolean("derived");
    }

    public boolean isRequired() {
        return getBoolean("required");
    }

    public String getType() {
        return (String) get("type");
    }

    public Long getLength() {
        // Example: an absent length gives null; otherwise DataTools.getLong converts the stored
        // value.
        return get("length") == null ? null : new Long(DataTools.getLong(this, "length"));
    }

    public String getTitle() {
        return get("title") == null ? null : get("title").toString();
    }

    public boolean isPrimaryKey() {
        return getBoolean("primaryKey");
    }

    public boolean isAutoGenerated() {
        if (Type.SEQUENCE.equals(getType())) {
            return true;
        } else {
            return getBoolean("autoGenerated");
        }
    }

    public String getForeignKey() {
        return (String) get("foreignKey");
    }

    public void setForeignKey(String fk) {
        put("foreignKey", fk);
    }

    public String getNativeName() {
        // nativeName takes precedence; fieldName is used only when nativeName is null.
        return (String) (get("nativeName") != null ? get("nativeName") : get("fieldName"));
    }

    public String getUniqueProperty() {
        return (String) get("uniqueProperty");
    }

    public boolean isPropertiesOnly() {
        return getBoolean("propertiesOnly");
    }

    public String getValueXPath() {
        return (String) get("valueXPath");
    }

    public String getValueWriteXPath() {
        return (String) get("valueWriteXPath");
    }
    
    public boolean isBinary() {
        String type = getType();
        // "blob" counts as binary even though there is no Type constant for it.
        return type != null && (type.equals(Type.BINARY) || type.equals("blob") || type.equals(Type.IMAGE_FILE));
    }

    public String getProperty(String property){
        return (String) get(property);
    }

    public List getValidators() {
        return (List) get("validators");
    }

    public String getIncludeFrom() {
        return getProperty("includeFrom");
    }

    public IncludeFromDefinition getIncludeFromDefinition(DSRequest dsRequest) {
        String text = (String)get("includeFrom");
        if (text == null) return null;
        IncludeFromDefinition definition = new IncludeFromDefinition(this, text, dsRequest);
        // Returns null rather than a partial definition when the referenced DataSource or field
        // cannot be resolved.
        if (definition.getDataSource() == null || definition.getIncludedField() == null) return null;
        return definition;    
    }
    
    /**
     * Returns the bean property equivalent of the field's valueXPath, stripping leading / and
     * replacing any interior / with . to support nesting.
	 * 
	 * If a valueXPath is not set that is interpreted as the field being a simple property with the same name as
	 * the dataSource field name.
     */
    public String getBeanPropertyName() {
    	// Example: " /order/customer/name " is trimmed, loses its leading slash and becomes
    	// "order.customer.name".
    	String propertyName = getValueXPath();    	
    	if(propertyName != null){
    		propertyName = propertyName.trim();
    		while(propertyName.startsWith("/")) {
    			propertyName = propertyName.substring(1);
    		}
    		propertyName = propertyName.replace('/', '.');
    		return propertyName;
    	}else{ // No valueXPath means that this is just a simple property.
    		return getName();
    	}
    }
    
    public boolean shouldEncodeInResponse() {
        return isBinary() && getBoolean("encodeInResponse", false);
    }
    
    public boolean canView() {
        // canView defaults to true when unset, unlike inapplicable, ignore and lenientXPath, which
        // default to false.
        return DataTools.getBoolean(this, "canView", true);
    }
    
    public boolean isInapplicable(){
        return DataTools.getBoolean(this, "inapplicable", false);
    }

    public int getJoinType() {
        // Example: "outer" gives 1. Any other value, including an absent one or "OUTER", gives 0.
        if ("outer".equals(get("joinType"))) { 
            return 1;
        }
        return 0;
    }

    public boolean ignore() {
        return DataTools.getBoolean(this, "ignore", false);
    }
    
    public String getNativeFK() {
    	return (String) get("nativeFK");
    }

    public String getMimeType() {
        return (String) get("mimeType");
    }
    
    public void setMimeType(String mimeType) {
        put("mimeType", mimeType);
    }
    
    public Boolean shouldIgnoreTextMatchStyle() {
        return DataTools.getBooleanObject(this, "ignoreTextMatchStyle");        
    }
    
    public void setIgnoreTextMatchStyle(Boolean value) {
        put("ignoreTextMatchStyle", value);
    }

    public boolean isLenientXPath() {
        return DataTools.getBoolean(this, "lenientXPath", false);
    }

    /**
     * A Map is returned as stored. A List becomes a new map from each element's toString to the
     * element, so [1, 2] gives {"1"=1, "2"=2}, and elements with equal strings collapse into one
     * entry.
     */
    public Map<String,Object> getValueMap(){
        Object values = get("valueMap");  // could be a Map or a List
        if (values == null) return null;
        if (values instanceof Map){
            return (Map<String,Object>)values;
        } else {
            List valueList = (List) values;
            Map<String,Object> map = new HashMap<String,Object>();
            for(Object value : valueList){
                map.put(value.toString(), value);
            }
            return map;
        }
    }

    public String getMultipleStorage() {
        return getProperty("multipleStorage");
    }

    public String getMultipleStorageSeparator() {
        return getProperty("multipleStorageSeparator");
    }

    public String getMultipleValueSeparator() {
        String separator = getProperty("multipleValueSeparator");
        // Falls back to ", " when multipleValueSeparator is unset.
        return separator != null ? separator : ", ";
    }
}
