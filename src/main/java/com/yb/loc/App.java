package com.yb.loc;

import android.app.Application;

import org.xutils.x;

/**
 * Application entry: sets up xUtils, whose x.http() carries every server call.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
