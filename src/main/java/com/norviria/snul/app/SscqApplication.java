/*
 * Application subclass that only runs the default start-up.
 */
package com.norviria.snul.app;

import android.app.Application;

public class SscqApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
