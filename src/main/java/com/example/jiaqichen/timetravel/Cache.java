/*
 * Starts two background downloads of diary posts for the stored current user, then opens
 * MainActivity and finishes at once, so nothing waits for the fetches. Each update method posts
 * the user name to a server script through JSONParser and reads the posts array. It inserts only
 * the entries the local DBHelper tables do not already hold: own posts are matched by creation
 * time, other and admin posts by content. A null response shows a poor-network toast on the UI
 * thread, and a JSON error is only printed. With no connection no fetch starts, but MainActivity
 * still opens.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cache extends Activity {
    //url for php file
    private static final String GET_ADMIN_DIARY_URL = "https://diary-backend.example/flower/1.0.6/getAdminDiary.php";
    private static final String GET_MY_DIARY_URL = "https://diary-backend.example/flower/1.0.6/myDiary.php";
    private static final String OTHER_DIARY_URL = "https://diary-backend.example/flower/1.0.6/otherDiary.php";
    // keys for JSON data
    private static final String TAG_POSTS = "posts";
    private static final String TAG_CREATION_TIME = "creationTime";
    private static final String TAG_CONTENT = "content";
    /**
     * Static helper set in onCreate and used only by updateAdminDiaryJSONdata; the other two
     * update methods build their own local DBHelper.
     */
    private static DBHelper mydb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mydb = new DBHelper(this);


        // Both tasks are started and left running; nothing here waits for their results.
        if (isOnline()) {
            new LoadMyDiary().execute();
            new LoadOtherDiary().execute();
        } else {
            Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
        }

        // Runs whether or not the fetches started, so MainActivity opens at once while the tasks
        // keep working after this activity finishes.
        Intent i = new Intent(Cache.this,
                MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("Cache");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("Cache");
        MobclickAgent.onPause(this);
    }

    public class LoadMyDiary extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // load input and store in SQLite
            updateMyDiaryJSONdata();

            // The result is always null and onPostExecute does nothing with it; the only effect is
            // the rows written to SQLite.
            return null;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    public class LoadOtherDiary extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // load input and store in SQLite
            updateOtherDiaryJSONdata();

            // update admin diary
            updateAdminDiaryJSONdata();

            return null;
        }

        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    // called from background threads, so the toast goes through the UI thread
    private void showNetworkToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Cache.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void updateMyDiaryJSONdata() {
        DBHelper mydb = new DBHelper(App.context);
        HashMap<String, String> user = mydb.getCurrentUser();
        // A null name is put into params unchanged.
        String post_username = user.get("username");

        JSONObject json = null;
        try {
            // key and value pair
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ownerName", post_username);


            Log.d("request!", "starting");

            JSONParser jsonParser = new JSONParser();
            json = jsonParser.makeHttpRequest(GET_MY_DIARY_URL, "POST", params, null);

            // A null result is treated as a network failure: a toast is shown and nothing is
            // written.
            if (json == null) {
                showNetworkToast();
            } else {
                // get Array of Posts
                JSONArray myDiary = json.getJSONArray(TAG_POSTS);
                // looping through all posts
                for (int i = 0; i < myDiary.length(); i++) {
                    // getJSONObject and getString throw JSONException on a missing key, which ends
                    // the loop and keeps the rows inserted before it.
                    JSONObject c = myDiary.getJSONObject(i);

                    // Storing each json item in variable
                    String content = c.getString("content");
                    String creationTime = c.getString("creationTime");

                    // get if data is existed
                    boolean checkBefore = mydb.checkDataExistsInMyDiary(post_username, creationTime);

                    if (!checkBefore) {
                        // insert item into database if not existed
                        mydb.insertMyDiary(post_username, content, creationTime);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateOtherDiaryJSONdata() {
        DBHelper mydb = new DBHelper(App.context);
        HashMap<String, String> user = mydb.getCurrentUser();
        String post_username = user.get("username");

        JSONObject json = null;
        try {
            // key and value pair
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userName", post_username);


            Log.d("request!", "starting");

            JSONParser jsonParser = new JSONParser();
            json = jsonParser.makeHttpRequest(OTHER_DIARY_URL, "POST", params, null);

            if (json == null) {
                showNetworkToast();
            } else {
                // get Array of Posts
                JSONArray otherDiary = json.getJSONArray(TAG_POSTS);
                // looping through all posts
                for (int i = 0; i < otherDiary.length(); i++) {
                    JSONObject c = otherDiary.getJSONObject(i);

                    // Storing each json item in variable
                    String content = c.getString("content");
                    String creationTime = c.getString("creationTime");

                    // get if data is existed
                    boolean checkBefore = mydb.checkDataExistsInOtherDiary(post_username, content);

                    if (!checkBefore) {
                        // insert item into database if not existed
                        mydb.insertOtherDiary(post_username, content, creationTime);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateAdminDiaryJSONdata() {
        HashMap<String, String> user = mydb.getCurrentUser();
        String post_username = user.get("username");

        JSONObject json = null;
        try {
            // key and value pair
            HashMap<String, String> params = new HashMap<String, String>();
            // Admin posts are requested for this viewer but stored under the fixed owner name
            // admin, matched by content like other posts.
            params.put("viewerName", post_username);


            Log.d("request!", "starting");

            JSONParser jsonParser = new JSONParser();
            json = jsonParser.makeHttpRequest(GET_ADMIN_DIARY_URL, "POST", params, null);

            if (json == null) {
                showNetworkToast();
            } else {
                // get Array of Posts
                JSONArray adminDiary = json.getJSONArray(TAG_POSTS);
                // looping through all posts
                for (int i = 0; i < adminDiary.length(); i++) {
                    JSONObject c = adminDiary.getJSONObject(i);

                    // Storing each json item in variable
                    String content = c.getString("content");
                    String creationTime = c.getString("creationTime");

                    // get if data is existed
                    boolean checkBefore = mydb.checkDataExistsInOtherDiary("admin", content);

                    if (!checkBefore) {
                        // insert item into database if not existed
                        mydb.insertOtherDiary("admin", content, creationTime);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnected();
    }
}
