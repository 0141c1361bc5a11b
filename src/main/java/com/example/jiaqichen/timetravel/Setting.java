/*
 * Shows whether the current user's lock is on and lets the user switch it or open ChangePassword.
 * onResume resolves the user into post_username, sends anyone not logged in to Landing, and uses
 * the same App.wasInBackground rules as PostFeedback to open Lock. useLock stores the box's state
 * for post_username.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.umeng.analytics.MobclickAgent;

public class Setting extends Activity {
    private static String post_username = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get current user, go to Landing if not logged in
        DBHelper mydb = new DBHelper(App.context);
        post_username = mydb.getCurrentUser().get(DBHelper.USERNAME);
        if (post_username == null) {
            Intent i = new Intent(App.context, Landing.class);
            startActivity(i);
            finish();
            return;
        }

        Integer usesLock = mydb.getLock(post_username).get(DBHelper.USESLOCK);
        if (usesLock == null) {
            mydb.insertLock(post_username, 0);
            usesLock = 0;
        }
        ((CheckBox) findViewById(R.id.useLock)).setChecked(usesLock == 1);

        if (App.wasInBackground && usesLock == 1) {
            Intent i = new Intent(this, Lock.class);
            startActivity(i);
        }

        App.wasInBackground = true;

        MobclickAgent.onPageStart("Setting");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Setting");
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
        if (isTaskRoot()) {
            App.wasInBackground = true;
        }
    }

    // lock check box: turns the lock on or off
    public void useLock(View v) {
        DBHelper mydb = new DBHelper(App.context);
        // The box has already toggled when the click arrives, so isChecked is the new state:
        // checked writes 1, unchecked writes 0.
        mydb.updateLock(post_username, ((CheckBox) v).isChecked() ? 1 : 0);
    }

    public void changePassword(View v) {
        Intent i = new Intent(this, ChangePassword.class);
        startActivity(i);
    }
}
