/*
 * Shows a static about screen and, each time it comes to the foreground, checks the stored current
 * user: with none it starts Landing and finishes, otherwise it may open Lock. Whether Lock opens
 * depends on three things: the shared App.wasInBackground flag, the per-user usesLock value from
 * DBHelper, and this activity's simple class name. onBackPressed and onStop change that flag so a
 * later resume knows whether the app left the foreground.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

public class About extends Activity {
    private static String post_username = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // get current user
        DBHelper mydb = new DBHelper(App.context);
        // Re-read on every resume, so a logout done elsewhere takes effect here; kept in a static
        // field shared by every About instance.
        post_username = mydb.getCurrentUser().get("username");

        checkLoggedIn();
        // checkLoggedIn has already called finish(), but finish does not end this method, so this
        // return keeps the lock and analytics steps from running without a user.
        if (post_username == null) return;


        Integer usesLock = mydb.getLock(post_username).get("usesLock");
        // No lock row yet for this user: one is created with 0 so later reads find a value, and
        // the lock stays off for this resume.
        if (usesLock == null) {
            mydb.insertLock(post_username, 0);
            usesLock = 0;
        }

        // Lock opens only when all three conditions hold.
        if (App.wasInBackground && checkLock() && usesLock==1) {
            Intent i = new Intent(this,
                    Lock.class);
            startActivity(i);
        }

        // Set after each resume, so the next resume counts as a return from background unless
        // onBackPressed clears the flag first.
        App.wasInBackground = true;

        MobclickAgent.onPageStart("About");
        MobclickAgent.onResume(this);
    }

    /*
     * go to Landing.java if user not logged in
     */

    private void checkLoggedIn() {
        if (post_username == null) {
            Intent i = new Intent(App.context,
                    Landing.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("About");
        MobclickAgent.onPause(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        App.wasInBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving counts as going to the background only when this activity is the last one in its
        // task.
        if (isTaskRoot()) {
            App.wasInBackground = true;
        }
    }

    /*
     * check if lock is needed
     */

    public boolean checkLock() {
        String activityName = getActivityName();
        return (!activityName.equals("Lock") && !activityName.equals("Landing") && !activityName.equals("Login") && !activityName.equals("Register"));
    }

    /*
     * get activity name
     */

    public String getActivityName() {
        // Walks the class name backwards to the last dot, e.g.
        // com.example.jiaqichen.timetravel.About gives About; a name with no dot is returned
        // whole.
        String className = getClass().getName();
        String activityName = "";
        for (int i = className.length() - 1; i >= 0; i--) {
            char c = className.charAt(i);
            if (c == '.') break;
            activityName = c + activityName;
        }
        return activityName;
    }
}
