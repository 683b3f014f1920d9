package com.belvenix.util;

import java.util.Locale;

import org.apache.commons.jxpath.JXPathBeanInfo;
import org.apache.commons.jxpath.JXPathNotFoundException;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.beans.BeanPointer;

public final class JXPathBeanPointer extends BeanPointer {

	private static final long serialVersionUID = 1L;
	
	private final JXPathBeanInfo beanInfo;
	
	/**
	 * Unset counts as disabled; the flag stays on the thread until disableAdditionalValidation is
	 * called, so pooled threads keep it across uses.
	 */
	private static final ThreadLocal<Boolean> additionalValidationEnabled = new ThreadLocal<Boolean>();
	
    /** 
     * Enables, for the current thread, an additional check in
     * {@link #isValidProperty(QName)}: a {@link org.apache.commons.jxpath.JXPathNotFoundException}
     * is thrown if the bean has no property of the requested name.
     */
	public static void enableAdditionalValidation() {
		additionalValidationEnabled.set(Boolean.TRUE);
	}

	public static void disableAdditionalValidation() {
		additionalValidationEnabled.set(Boolean.FALSE);
	}
    
	/**
	 * beanInfo is also kept here so that equals and isValidProperty can use it.
	 */
	public JXPathBeanPointer(NodePointer parent, QName name, Object bean, JXPathBeanInfo beanInfo) {
		super(parent, name, bean, beanInfo);
		this.beanInfo = beanInfo;
	}

	public JXPathBeanPointer(QName name, Object bean, JXPathBeanInfo beanInfo, Locale locale) {
		super(name, bean, beanInfo, locale);
		this.beanInfo = beanInfo;
	}

	public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The superclass check runs first, so obj is known to be non-null by the time getClass()
        // is called on it.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        JXPathBeanPointer other = (JXPathBeanPointer) obj;
        if (beanInfo == null) {
            if (other.beanInfo != null) {
                return false;
            }
        } else if (!beanInfo.equals(other.beanInfo)) {
            return false;
        }
        return true;
	}
	
	 /**
     * When additional validation is enabled for the current thread, throws
     * if the bean has no property of the given name.
     */
	public boolean isValidProperty(final QName name) {
		if (!super.isValidProperty(name)) {
			return false;
		}
		// Only reached when the superclass already accepts the name; in that case a missing
		// property descriptor turns a true result into an exception instead of false.
		if (Boolean.TRUE.equals(additionalValidationEnabled.get()) && beanInfo.getPropertyDescriptor(name.getName()) == null) {
			throw new JXPathNotFoundException("No pointer for xpath: " + toString() + "/" + name);
		}
		return true;
	}

	
}
