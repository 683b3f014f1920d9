package com.belvenix.base;

/**
 * Marker for classes made by {@link Config#getClassInstance(String)}: their public fields are
 * filled from the config keys <code>&lt;component&gt;.&lt;field&gt;</code>.
 */
public interface IAutoConfigurable {
}
