package com.mivorio.dev603083.app835271;

import android.app.Application;
import android.content.Context;

/** Hands the application Context to the helpers that are called without one. */
public class MivorioApplication extends Application {
    /**
     * Set in onCreate, which runs before the app's activities and services are created. It is null
     * until then.
     */
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
