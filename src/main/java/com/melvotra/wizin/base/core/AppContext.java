/*
 * Keeps the application Context in a static field so code without its own Context can reach it.
 * onInit() must run first, or get() returns null.
 */
package com.melvotra.wizin.base.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

/*
 * Application context holder
 */
public class  AppContext {
    private static final String   TAG = "AppContext";

    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    //
    // Constructor
    //
    public AppContext() {
        Log.v(TAG, "constructor");
        // Use onInit() to have _context filled !
    }

    public static void onInit(Context context) {
        // Stores the application-wide context, not the caller's own context.
        _context = context.getApplicationContext();
    }

    public static Context get() {
        Log.w(TAG, "get");
        return _context;
    }

}
