/*
 * Application subclass that creates one AppModule in its constructor and stores whichever Activity
 * was last passed to setActiveActivity. AppModule.provideAppContext returns that Activity, which
 * is null until one is set.
 */
package de.syritia.blaetterkatalog.android.bkapp.app.controller;

import android.app.Activity;
import android.app.Application;

public class BKApplication extends Application {

    private Activity activeActivity;

    private final AppModule appModule;

    public BKApplication() {
        appModule = new AppModule(this);
    }

    public Activity getActiveActivity() {
        return activeActivity;
    }

    public void setActiveActivity(Activity pActiveActivity) {
        activeActivity = pActiveActivity;
    }

    public AppModule getAppModule() {
      return appModule;
    }
}
