/*
 * Decides at launch whether to skip the sign-in screen; otherwise it signs a user in or up against
 * the server. onCreate forwards to Cache as soon as the local database has a current user.
 * Otherwise login and register both call authenticate, which checks the fields and the network on
 * the main thread before an Authenticate task posts the credentials. On success the task records
 * the user in the database and in the default preferences. Then the main thread sets the push
 * alias and moves on to Cache.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//Landing: the launcher. A logged-in user goes on to Cache, anyone else registers or logs in here.
public class Landing extends Activity {
    private static final String REGISTER_URL = "https://diary-backend.example/flower/1.0.6/register.php";
    private static final String LOGIN_URL = "https://diary-backend.example/flower/1.0.6/login.php";
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DBHelper mydb = new DBHelper(App.context);
        if (mydb.getCurrentUser().get(DBHelper.USERNAME) != null) {
            goToCache();
            // Returning before setContentView means a logged-in user never sees the form.
            return;
        }
        setContentView(R.layout.landing);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("Landing");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Landing");
        MobclickAgent.onPause(this);
    }

    private void goToCache() {
        Intent i = new Intent(Landing.this, Cache.class);
        startActivity(i);
        // Finishing removes this screen from the back stack, so Back from Cache does not return to
        // the form.
        finish();
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, and that counts as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }

    public void login(View v) {
        authenticate(LOGIN_URL);
    }

    public void register(View v) {
        authenticate(REGISTER_URL);
    }

    private void authenticate(String url) {
        String username = ((EditText) findViewById(R.id.username)).getText().toString();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        // Empty fields are checked first, so an empty form never reaches the network check or
        // sends a request.
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
        } else if (!isOnline()) {
            Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
        } else {
            // The arguments are passed in the order the task reads them: URL, username, password.
            new Authenticate().execute(url, username, password);
        }
    }

    class Authenticate extends AsyncTask<String, Void, Boolean> {
        private String message;
        private String alias;

        /**
         * Returns true when the server accepted the user (then stored as the current user),
         * false when it refused, null when there is no answer
         * */
        @Override
        protected Boolean doInBackground(String... args) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("username", args[1]);
            params.put("password", args[2]);
            JSONObject json = new JSONParser().makeHttpRequest(args[0], "POST", params, null);
            if (json == null) {
                return null;
            }
            try {
                // message is read before success, so a reply without a message field ends as null
                // (the network toast) even when success is 1.
                message = json.getString(TAG_MESSAGE);
                if (json.getInt(TAG_SUCCESS) != 1) {
                    Log.d("Login Failure!", message);
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            // The alias is kept in a field so onPostExecute can register it with JPush on the main
            // thread.
            alias = Alias.getAlias(args[1]);
            DBHelper mydb = new DBHelper(App.context);
            // A repeated login refreshes the stored alias and password instead of adding a second
            // row for the same username.
            if (mydb.checkDataExistsInUser(args[1])) {
                mydb.updateUser(args[1], alias);
                mydb.updateUserPassword(args[1], args[2]);
            } else {
                mydb.insertUser(args[1], args[2], alias);
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Landing.this);
            // commit blocks until the value is written; here it runs off the main thread.
            sp.edit().putString("username", args[1]).commit();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success == null) {
                Toast.makeText(Landing.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
                return;
            }
            // On a refusal only the server's message is shown, and the form stays open for another
            // try.
            Toast.makeText(Landing.this, message, Toast.LENGTH_SHORT).show();
            if (success) {
                JPushInterface.setAlias(App.context, alias);
                goToCache();
            }
        }
    }
}
