package com.ralmelix.ui2;

/**
 * Callback interface to listen to property changes
 */
public interface PropertyListener {

    /**
     * Called when a property has changed
     * @param propertyName name of the property that changed
     * @param value new value of this property
     */
    void propertyChanged(String propertyName, Object value);
}
