package com.belvenix.datasource;

import com.belvenix.js.IBeanFilter;
import com.belvenix.js.JSTranslater;
import com.belvenix.util.JXPathBeanPointer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jxpath.JXPathBeanInfo;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathIntrospector;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.NodePointerFactory;
import org.apache.commons.jxpath.ri.model.beans.BeanPointerFactory;

/**
 * Writes records (Maps or beans) by the fields of a DataSource: only the requested outputs, or
 * only the DataSource's fields when dropExtraFields, never the dropped fields; bean values of
 * fields with a valueXPath are read along that path.
 */
public class DataSourceBeanFilter implements IBeanFilter {

    static {
        // Registers the factory globally, once per class load, so it affects every JXPath context
        // in the JVM, not only this filter's.
        JXPathContextReferenceImpl.addNodePointerFactory(new ValidatingBeanPointerFactory());
    }

    private DataSource ds;
    private Collection outputs;
    private Collection droppedFields;
    private boolean dropExtraFields;
    private boolean applyValueXPath;

    public DataSourceBeanFilter(DataSource ds, Collection propsToKeep) {
        this(ds, propsToKeep, null, false, true);
    }

    public DataSourceBeanFilter(DataSource ds, Collection outputs, Collection droppedFields,
                                boolean dropExtraFields, boolean applyValueXPath) {
        this.ds = ds;
        this.outputs = outputs;
        this.droppedFields = droppedFields;
        this.dropExtraFields = dropExtraFields;
        this.applyValueXPath = applyValueXPath;
    }

    public Map getProperties(Object record) throws Exception {
        boolean isMap = record instanceof Map;
        Map all = isMap ? (Map)record : JSTranslater.getBeanProperties(record);
        Set names = new LinkedHashSet();
        // Outputs take precedence over dropExtraFields. An empty, non-null outputs collection
        // yields an empty result.
        if (outputs != null) names.addAll(outputs);
        else if (dropExtraFields) names.addAll(ds.getFieldNames());
        else {
            names.addAll(all.keySet());
            // For beans, fields with a valueXPath are added even when the bean has no property of
            // that name, because they are read by path.
            if (!isMap) {
                for (String name : ds.getFieldNames()) {
                    if (ds.getField(name).getValueXPath() != null) names.add(name);
                }
            }
        }
        // Dropped fields are removed last, so they win over both outputs and the DataSource's
        // fields.
        if (droppedFields != null) names.removeAll(droppedFields);

        Map result = new LinkedHashMap();
        for (Object name : names) {
            DSField field = ds.getField((String)name);
            // Maps never go through valueXPath. Names without a field fall through to the plain
            // property lookup.
            if (!isMap && applyValueXPath && field != null && field.getValueXPath() != null) {
                result.put(name, readXPath(record, field));
            } else if (all.containsKey(name)) {
                result.put(name, all.get(name));
            }
        }
        return result;
    }

    /**
     * Reads a bean value along the field's valueXPath. A null on the way gives null; a property
     * that the bean class lacks is an error unless the field is lenientXPath.
     */
    private Object readXPath(Object bean, DSField field) {
        JXPathContext context = JXPathContext.newContext(bean);
        // Lenient mode makes a null along the path give null instead of an error.
        context.setLenient(true);
        if (!field.isLenientXPath()) JXPathBeanPointer.enableAdditionalValidation();
        try {
            return context.getValue(field.getValueXPath());
        } finally {
            // Always switched off, even when getValue throws, so the next read does not inherit
            // validation meant for a non-lenient field.
            JXPathBeanPointer.disableAdditionalValidation();
        }
    }

    /** Makes JXPathBeanPointers for beans (Maps and other dynamic objects are left to JXPath). */
    static class ValidatingBeanPointerFactory implements NodePointerFactory {

        public int getOrder() {
            // JXPath consults factories in ascending order, so this one runs just before the
            // standard bean factory.
            return BeanPointerFactory.BEAN_POINTER_FACTORY_ORDER - 1;
        }

        public NodePointer createNodePointer(QName name, Object bean, Locale locale) {
            JXPathBeanInfo info = JXPathIntrospector.getBeanInfo(bean.getClass());
            // Returning null lets the next factory build the pointer for dynamic objects such as
            // Maps.
            return info.isDynamic() ? null : new JXPathBeanPointer(name, bean, info, locale);
        }

        public NodePointer createNodePointer(NodePointer parent, QName name, Object bean) {
            if (bean == null) return null;
            JXPathBeanInfo info = JXPathIntrospector.getBeanInfo(bean.getClass());
            return info.isDynamic() ? null : new JXPathBeanPointer(parent, name, bean, info);
        }
    }
}
