/*
 * Stand-in for Chaquopy's PyApplication, the application class that starts Python with the app.
 * Chaquopy cannot run on a JVM: the stand-in Python (see Python) starts on first use instead.
 */
package com.chaquo.python.android;

import android.app.Application;

public class PyApplication extends Application {
}
