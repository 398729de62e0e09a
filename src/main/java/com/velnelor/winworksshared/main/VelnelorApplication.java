package com.velnelor.winworksshared.main;

import android.app.Application;

/**
 * Base application of the apps built on the shared library. Each app installs its own context in
 * initContext.
 */
public class VelnelorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initContext();
    }

    /**
     * The shared part needs no set-up of its own, so it always reports success; subclasses install
     * their context when it does.
     */
    public boolean initContext() {
        return true;
    }

    /**
     * The intent action of the app's log-sending screen.
     */
    protected String getIntentLogActivityName() {
        return "com.velnelor.winworksshared.main.SEND_LOG";
    }
}
