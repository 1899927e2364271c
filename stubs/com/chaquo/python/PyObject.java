/*
 * Stand-in for Chaquopy's PyObject: a Python object of the Jython stand-in (see Python).
 */
package com.chaquo.python;

import org.python.core.Py;

public class PyObject {
    private final org.python.core.PyObject object;

    PyObject(org.python.core.PyObject object) {
        this.object = object;
    }

    public PyObject callAttr(String key, Object... args) {
        org.python.core.PyObject[] values = new org.python.core.PyObject[args.length];
        for (int i = 0; i < args.length; i++) values[i] = Py.java2py(args[i]);
        return new PyObject(object.invoke(key, values));
    }

    @Override public String toString() {
        return object.toString();
    }
}
