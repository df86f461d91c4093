package com.syridex.hikayate;

import android.app.Application;

/**
 * Gives the app-wide helpers the application context before any screen or service starts.
 */
public class HikayateApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        ConnectivityHelper.init(this);
    }
}
