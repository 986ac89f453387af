/*
 * Holds the running Application in a static field and loads the shipped default settings when the
 * process starts. getInstance returns null until onCreate has run. getGeneralFun builds a new
 * helper on each call, bound to the context passed in.
 */
package com.general.files;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.tornemex.customer.R;

public class MyApp extends Application {

    private static MyApp instance;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Fills in the shipped default settings; values stored earlier are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

    public GeneralFunctions getGeneralFun(Context context) {
        return new GeneralFunctions(context);
    }
}
