/*
 * Declares a callback interface whose one method takes no arguments and returns nothing.
 */
package com.tortator.iterislibrary.clearpath;

public interface ClearpathReadyDelegate {
    public void clearpathReady();
}
