/*
 * Subclasses the Qt application so that, right after the base context is attached, MultiDex
 * installs the app's secondary dex files.
 */
package com.mellalix.QtAdMob;

import android.content.Context;

import androidx.multidex.MultiDex;

import org.qtproject.qt5.android.bindings.QtApplication;

public class MultidexQtApp extends QtApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
