package com.example.jiaqichen.timetravel;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.api.JPushInterface;

public class App extends Application {
    public static Context context;
    // set when the app's task leaves the screen, cleared when the user comes back through Lock or back
    public static boolean wasInBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        JPushInterface.init(this);
    }
}
