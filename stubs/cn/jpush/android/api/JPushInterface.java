/*
 * Stand-in for the JPush push SDK, which no package registry serves: it only has the members
 * that the app calls. It connects to no push service; a pushed diary reaches the app as the
 * broadcast cn.jpush.android.intent.MESSAGE_RECEIVED with the extra EXTRA_EXTRA.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void init(Context context) {
        Log.d("JPush", "stand-in started for " + context.getPackageName());
    }

    public static void setAlias(Context context, String alias) {
        Log.d("JPush", "stand-in alias: " + alias);
    }
}
