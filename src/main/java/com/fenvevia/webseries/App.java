/*
 * Initialises Hawk once per process, before any screen runs, so stored download lists can be read
 * from the start.
 */
package com.fenvevia.webseries;

import android.app.Application;

import com.orhanobut.hawk.Hawk;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // DownloadStore keeps its lists in Hawk.
        Hawk.init(this).build();
    }
}
