/*
 * Lets the signed-in user write a diary and send it in two chained network steps. onClick fills
 * the shared static params map with the owner, text, China-time stamp, alias and app version, then
 * starts AddRandom. On success AddRandom stores the returned diary in otherDiary, refreshes the
 * admin diaries, saves the user's own copy in myDiary and only then starts PostDiaryToServer,
 * which posts the same params and returns to the main screen. The progress dialog opened by
 * AddRandom is dismissed by whichever step ends the chain. Unsent text is kept as a per-user draft
 * on each pause and restored on create, and onResume may show the lock screen when returning from
 * the background.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDiary extends Activity {

    private EditText message;
    private ProgressDialog pDialog;
    /**
     * Assigned afresh in each background task before use.
     */
    JSONParser jsonParser;

    private static final String POST_COMMENT_URL = "https://diary-api.example/flower/1.0.6/postDiary.php";
    private static final String GET_MY_DIARY_URL = "https://diary-api.example/flower/1.0.6/myDiary.php";
    private static final String ADD_RANDOM_URL = "https://diary-api.example/flower/1.0.6/addRandomDiary.php";

    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_CREATION_TIME = "creationTime";
    private static final String TAG_POSTS = "posts";

    /**
     * Static; created in onCreate and used by onPause, onClick and both tasks.
     */
    private static DBHelper mydb;
    /**
     * Request body shared by AddRandom and PostDiaryToServer, which send the same fields, so
     * onClick must fill it before AddRandom starts and it must stay unchanged until
     * PostDiaryToServer has run.
     */
    private static HashMap<String, String> params = new HashMap<>();

    private static String post_username = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_diary);
        mydb = new DBHelper(App.context);

        //get current user
        post_username = mydb.getCurrentUser().get("username");
        checkLoggedIn();
        // checkLoggedIn has already started the landing screen and called finish, so returning
        // here avoids looking up a draft for no user.
        if (post_username == null) return;

        message = (EditText) findViewById(R.id.message);

        // Restores the text that onPause saved for this user; the value is null when there is
        // none.
        String draftContent = mydb.getDraft(post_username);
        if (draftContent != null) {
            message.setText(draftContent, TextView.BufferType.EDITABLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DBHelper mydb = new DBHelper(App.context);
        checkLoggedIn();
        if (post_username == null) return;
        // A user without a stored lock setting gets one inserted as 0, meaning no lock, so later
        // calls find a value.
        Integer usesLock = mydb.getLock(post_username).get("usesLock");
        if (usesLock == null) { mydb.insertLock(post_username, 0); usesLock = 0; } //default: no lock
        // The lock screen is shown only when returning from the background, this activity is not
        // one of the lock or sign-in screens, and the user has turned the lock on.
        if (App.wasInBackground && checkLock()){
            if (usesLock == 1) { //uses lock
                Intent i = new Intent(this, Lock.class);
                startActivity(i);
            }
        }
        // The flag is left true after each resume, so the next resume asks for the lock again
        // unless something clears it first, as onBackPressed does.
        App.wasInBackground = true;
        MobclickAgent.onPageStart("PostDiary");
        MobclickAgent.onResume(this);
    }

    private void checkLoggedIn() {
        if (post_username == null) { //if is has not logged in
            Intent i = new Intent(App.context, Landing.class);
            startActivity(i);
            finish();
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("PostDiary");

        // Deleting and then inserting keeps one draft row per user holding the current text; after
        // a successful post the field has been cleared, so an empty draft is stored.
        mydb.deleteFromDraft(post_username);
        mydb.insertDraft(post_username, message.getText().toString());

        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Stopping counts as going to the background only when this is the last activity of its
        // task.
        if(isTaskRoot()) {
            App.wasInBackground = true;
        }
    }

    public boolean checkLock() {
        String currActivity = this.getActivityName();
        // For this activity the name is PostDiary, so the result is true.
        return (!currActivity.equals("Lock") && !currActivity.equals("Landing") && !currActivity.equals("Login") && !currActivity.equals("Register"));
    }

    public String getActivityName() {
        String activityname = this.getClass().getName();
        String className = "";
        // Walks back from the end and prepends characters until the last dot, so
        // com.example.jiaqichen.timetravel.PostDiary gives PostDiary; a name with no dot is
        // returned whole.
        for (int i = activityname.length() - 1; i >= 0; i--) {
            char c = activityname.charAt(i);
            if (c == '.')
                return className;
            else
                className = c + className;
        }
        return className;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        App.wasInBackground = false;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }


    public void onClick(View v) {
        String post_content = message.getText().toString();

        // Empty text and a missing connection are rejected before anything is sent; text made only
        // of whitespace still passes.
        if (post_content.isEmpty()) {
            Toast.makeText(PostDiary.this, "无法发送空日记", Toast.LENGTH_SHORT).show();
        } else if (!isOnline()) {
            Toast.makeText(PostDiary.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
        } else {
            Date date = new Date();
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The stamp is formatted in the PRC zone whatever the device zone is, and the same
            // string later serves as the myDiary duplicate key.
            df.setTimeZone(TimeZone.getTimeZone("PRC")); //change to China timezone
            String ChinaTime = df.format(date);
            String alias = mydb.getCurrentUser().get("alias");
            params.put("ownerName", post_username);
            params.put("content", post_content);
            params.put("creationTime", ChinaTime);
            params.put("alias", alias);
            //check version code
            String versionCode = String.valueOf(getVersionCode(App.context));
            params.put("version", versionCode);
            // Only AddRandom is started here; the post to POST_COMMENT_URL follows from its
            // onPostExecute.
            new AddRandom().execute();

            MobclickAgent.onEvent(this, "PostDiary");
        }
    }

    //only need to get versionCode
    public static int getVersionCode(Context context)
    {
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) { }
        return versionCode;
    }


    /**
     * The result is true on success, false when the server answers with a success other than 1,
     * and null when there is no reply or the JSON lacks an expected field; onPostExecute treats
     * false and null alike.
     */
    class AddRandom extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in the activity field so the later task in the chain can dismiss it.
            pDialog = new ProgressDialog(PostDiary.this);
            pDialog.setMessage("发送中..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Check for success tag
            try {
                jsonParser = new JSONParser();
                JSONObject json = jsonParser.makeHttpRequest(ADD_RANDOM_URL, "POST", params, null);
                if (json == null) {
                    return null;
                } else {
                    int success = json.getInt(TAG_SUCCESS);
                    if (success == 1) {
                        // successfully added
                        Log.d("Diary Added!", json.toString());
                        //add this diary to otherDiary so users can see this diary on listview
                        mydb.insertOtherDiary(params.get("ownerName"), json.getString("content"), params.get("creationTime"));
                        // Runs on the same background thread, so its request finishes before this
                        // task reports success.
                        updateAdminDiaryJSONdata();
                        return true;
                    } else {
                        Log.d("Diary Failure!", json.getString(TAG_MESSAGE));
                        Log.d("Diary Failure!", json.getString("error"));
                        return false;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Pulls the diaries of the owner admin and stores each one the store does not already
         * report for that owner; a missing reply only shows a toast and does not change the result
         * of AddRandom.
         */
        public void updateAdminDiaryJSONdata() {
            try {
                String ownerName = "admin";
                HashMap<String, String> params = new HashMap<>();
                params.put("ownerName", ownerName);
                Log.d("request!", "starting");
                JSONObject json = new JSONParser().makeHttpRequest(GET_MY_DIARY_URL, "POST", params, null);
                if (json == null) {
                    // called from the background thread, so the toast has to go through the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PostDiary.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    JSONArray posts = json.getJSONArray(TAG_POSTS);
                    //update databaseHelper
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject c = posts.getJSONObject(i);
                        String content = c.getString(TAG_CONTENT);
                        String creationTime = c.getString(TAG_CREATION_TIME);
                        if (!mydb.checkDataExistsInOtherDiary(ownerName, content)) {
                            mydb.insertOtherDiary(ownerName, content, creationTime);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Boolean addRandomSuccess) {
            super.onPreExecute();
            // Boolean.TRUE.equals also handles a null result without unboxing.
            if (Boolean.TRUE.equals(addRandomSuccess)) {
                //save to myDiary
                String post_username = params.get("ownerName");
                String post_content = params.get("content");
                String ChinaTime = params.get("creationTime");
                // The own copy is skipped when a myDiary row for this user already has this exact
                // stamp.
                if (!mydb.checkDataExistsInMyDiary(post_username, ChinaTime)) mydb.insertMyDiary(post_username, post_content, ChinaTime);

                //send new post to server
                new PostDiaryToServer().execute();
            } else {
                pDialog.dismiss();
                Toast.makeText(PostDiary.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns the server's message whether success is 1 or not, so any reply leads to the success
     * path in onPostExecute; the result is null only when there is no reply or a JSON field is
     * missing.
     */
    class PostDiaryToServer extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Check for success tag
            String message = null;
            try {
                Log.d("request!", "starting");
                jsonParser = new JSONParser();
                JSONObject json = jsonParser.makeHttpRequest(POST_COMMENT_URL, "POST", params, null);
                if (json != null) {
                    Log.d("Post Diary attempt", json.toString());
                    int success = json.getInt(TAG_SUCCESS);
                    if (success == 1) {
                        // successfully added
                        Log.d("Diary Added!", json.toString());
                        message = json.getString(TAG_MESSAGE);
                    } else {
                        Log.d("Diary Failure!", json.getString(TAG_MESSAGE));
                        message = json.getString(TAG_MESSAGE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return message;
        }

        protected void onPostExecute(String result) {
            // Any message from the server clears the field, vibrates for 650 ms, closes the dialog
            // and returns to MainActivity, finishing this screen.
            if (result != null) {
                // reset text field
                message.setText("", TextView.BufferType.EDITABLE);
                Toast.makeText(PostDiary.this, result, Toast.LENGTH_SHORT).show();
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(650);
                pDialog.dismiss();

                //go back to main screen
                Intent i = new Intent(PostDiary.this, MainActivity.class);
                startActivity(i);
                finish();
            } else {
                // With no reply the dialog closes and the text stays in the field for another try.
                pDialog.dismiss();
                Toast.makeText(PostDiary.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
