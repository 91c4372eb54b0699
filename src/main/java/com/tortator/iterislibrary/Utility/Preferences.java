package com.tortator.iterislibrary.Utility;

/**
 * Holds no state; the constructor does nothing.
 */
public class Preferences {

    public Preferences() { } // DUMMY, does nothing
}
