/*
 * Stand-in for Chaquopy's Python (Python inside an Android app, which cannot run on a JVM).
 * It imports the app's modules from the class path in Jython and hands them the calls.
 */
package com.chaquo.python;

import org.python.core.PySystemState;
import org.python.core.imp;

public class Python {
    private static Python instance;

    public static synchronized Python getInstance() {
        if (instance == null) {
            PySystemState.initialize();
            instance = new Python();
        }
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(imp.importName(name.intern(), false));
    }
}
