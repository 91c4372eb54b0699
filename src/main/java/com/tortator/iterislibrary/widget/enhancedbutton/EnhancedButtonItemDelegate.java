/*
 * Callback an EnhancedButtonItem invokes with itself when its button is clicked.
 */
package com.tortator.iterislibrary.widget.enhancedbutton;

public interface EnhancedButtonItemDelegate {
    void enhancedButtonItemPressed(EnhancedButtonItem item);
}
