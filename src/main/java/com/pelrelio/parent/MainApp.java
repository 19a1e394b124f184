/*
 * Application class built on MultiDexApplication; onCreate adds nothing beyond the base setup.
 */
package com.pelrelio.parent;

import androidx.multidex.MultiDexApplication;

public class MainApp extends MultiDexApplication {

    @Override
    public void onCreate(){
        super.onCreate();
        getApplicationContext();



    }
}
