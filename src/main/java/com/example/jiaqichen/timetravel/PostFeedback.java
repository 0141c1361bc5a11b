/*
 * Lets a logged-in user send text feedback to the server. onResume stores the current user in
 * post_username and sends anyone not logged in to Landing. It opens Lock when App.wasInBackground
 * is set and the user's lock is on. The shared flag is set on every resume and on stopping as task
 * root, and cleared on Back. The send button starts a PostFeedbackToServer task; a reply's message
 * is shown and the screen closes.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostFeedback extends Activity {
    private static final String POST_FEEDBACK_URL = "https://diary-backend.example/flower/1.0.6/postFeedback.php";
    private static final String TAG_MESSAGE = "message";
    private static String post_username = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_feedback);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get current user, go to Landing if not logged in
        DBHelper mydb = new DBHelper(App.context);
        // post_username is static and is read later by onClick, so it must be set here before
        // anything can be sent.
        post_username = mydb.getCurrentUser().get(DBHelper.USERNAME);
        if (post_username == null) {
            Intent i = new Intent(App.context, Landing.class);
            startActivity(i);
            finish();
            return;
        }

        Integer usesLock = mydb.getLock(post_username).get(DBHelper.USESLOCK);
        if (usesLock == null) {
            // A user with no lock row gets one with the lock off, so later reads find a value.
            mydb.insertLock(post_username, 0);
            usesLock = 0;
        }

        // The flag is read before the assignment below, so Lock opens only when an earlier resume
        // or onStop set the flag and Back did not clear it.
        if (App.wasInBackground && usesLock == 1) {
            Intent i = new Intent(this, Lock.class);
            startActivity(i);
        }

        App.wasInBackground = true;

        MobclickAgent.onPageStart("PostFeedback");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PostFeedback");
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
        // Leaving counts as going to the background only when this is the last activity of its
        // task.
        if (isTaskRoot()) {
            App.wasInBackground = true;
        }
    }

    // send button
    public void onClick(View v) {
        String content = ((EditText) findViewById(R.id.feedback)).getText().toString();
        if (content.isEmpty()) {
            Toast.makeText(this, "无法发送空反馈", Toast.LENGTH_SHORT).show();
        } else {
            // The arguments are username, then content, matching the keys set in doInBackground.
            new PostFeedbackToServer().execute(post_username, content);
        }
    }

    class PostFeedbackToServer extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", args[0]);
            params.put("content", args[1]);
            JSONObject json = new JSONParser().makeHttpRequest(POST_FEEDBACK_URL, "POST", params, null);
            try {
                if (json != null) {
                    Log.d("Feedback attempt", json.toString());
                    return json.getString(TAG_MESSAGE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // null covers both no reply and a reply without a message field.
            return null;
        }

        @Override
        protected void onPostExecute(String message) {
            if (message != null) {
                Toast.makeText(PostFeedback.this, message, Toast.LENGTH_SHORT).show();
                // The screen closes only on a reply. On null it stays open with the typed text, so
                // it can be sent again.
                finish();
            } else {
                Toast.makeText(PostFeedback.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
