/*
 * Lets the logged-in user change the password. onClick checks the three fields against the
 * password stored by DBHelper, then UpdatePassToServer posts the new password and, when the server
 * reports success, writes it to the local user record. On resume a missing current user leads to
 * Landing, and the per-user lock setting together with the shared App.wasInBackground flag may
 * open Lock. A progress dialog stays up during the request; any server message leads back to
 * MainActivity, while no reply keeps the form open and shows a network toast.
 */
package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

public class ChangePassword extends Activity {
    // url to update password
    private static final String CHANGE_PASSWORD_URL = "https://diary-backend.example/flower/1.0.6/changePassword.php";

    // progress dialog
    private ProgressDialog pDialog;

    // JSON Node names
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";

    // define parameter
    private static String post_username = null;
    private String oldPass;
    private String pass1;
    private String pass2;

    /**
     * Static map reused by every request; each request overwrites the same two keys before
     * sending.
     */
    private static HashMap<String, String> params = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_password);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // get current user
        DBHelper mydb = new DBHelper(App.context);
        post_username = mydb.getCurrentUser().get("username");

        // checkLoggedIn may call finish(), but that does not end this method, so the null check
        // below is still needed.
        checkLoggedIn();
        if (post_username == null) return;


        Integer usesLock = mydb.getLock(post_username).get("usesLock");
        // Creates a missing lock row with 0 so later reads find a value; the lock stays off for
        // this resume.
        if(usesLock == null){
            mydb.insertLock(post_username,0);
            usesLock = 0;
        }

        if (App.wasInBackground && checkLock() && usesLock==1) {
            Intent i = new Intent(this,
                    Lock.class);
            startActivity(i);
        }

        MobclickAgent.onPageStart("ChangePassword");
        MobclickAgent.onResume(this);
    }

    /*
     * Go to Landing.java if no login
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
    protected void onStop() {
        super.onStop();
        // Set on every stop, so any later resume of this screen counts as a return from background
        // and may open Lock.
        App.wasInBackground = true;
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
        // For example, com.example.jiaqichen.timetravel.ChangePassword gives ChangePassword, which
        // is not in checkLock's exclusion list.
        String className = getClass().getName();
        String activityName = "";
        for (int i = className.length() - 1; i >= 0; i--) {
            char c = className.charAt(i);
            if (c == '.') break;
            activityName = c + activityName;
        }
        return activityName;
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /*
     * implement confirm btn
     */
    public void onClick(View v) {
        // get input
        EditText oldPassEtxt = (EditText) findViewById(R.id.oldPass);
        oldPass = oldPassEtxt.getText().toString();

        EditText password = (EditText) findViewById(R.id.password);
        pass1 = password.getText().toString();

        EditText password2 = (EditText) findViewById(R.id.password2);
        pass2 = password2.getText().toString();

        DBHelper mydb = new DBHelper(App.context);
        HashMap<String, String> user = mydb.getCurrentUser();
        // Both stored values are needed: the name for the request and the password for the
        // old-password check.
        if (user.get("username") == null || user.get("password") == null) {
            Intent i = new Intent(App.context,
                    Landing.class);
            startActivity(i);
            finish();
            return;
        }

        // Checks run in order: network, matching new passwords, old password, then empty new
        // password; the first failure shows its toast and stops.
        if (!isOnline()) {
            Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
            return;
        }

        // check different password
        if (!pass1.equals(pass2)) {
            Toast.makeText(this, "新密码输入不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // check old password
        if (!user.get("password").equals(oldPass)){
            Toast.makeText(this, "旧密码不正确", Toast.LENGTH_SHORT).show();
            return;
        }

        // check length
        if (pass1.length() == 0) {
            Toast.makeText(this, "无法使用空密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // execute
        new UpdatePassToServer().execute(user.get("username"), pass1);
    }

    class UpdatePassToServer extends AsyncTask<String, Void, String> {

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog can be cancelled, and the request keeps running after the user dismisses
            // it.
            pDialog = new ProgressDialog(ChangePassword.this);
            pDialog.setMessage("更改中..");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Sending new password to server
         * */
        protected String doInBackground(String... args) {

            String output = null;
            //Building parameters as Map
            params.put("username", args[0]);
            params.put("password", args[1]);

            try {
                // getting JSON response from URL
                JSONParser jsonParser = new JSONParser();
                JSONObject json = jsonParser.makeHttpRequest(CHANGE_PASSWORD_URL, "POST", params,
                        null);

                if (json == null) {
                    return output;
                }

                // checking for success tag
                int success = json.getInt(TAG_SUCCESS);
                // The local password changes only after the server reports success, which keeps
                // the stored value used by the old-password check in step with the server.
                if (success == 1) {
                    Log.d("Diary Added!", json.toString());

                    // update password in SQLite
                    DBHelper mydb = new DBHelper(App.context);
                    mydb.updateUserPassword(args[0], args[1]);

                    output = json.getString(TAG_MESSAGE);

                } else {
                    Log.d("Diary Failure!", json.getString(TAG_MESSAGE));
                    // A failure message is also returned as non-null, so onPostExecute shows it
                    // and moves to MainActivity just as it does on success.
                    output = json.getString(TAG_MESSAGE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return output;
        }

        /**
         * After completing background task dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String result) {
            super.onPreExecute();
            // prompt message
            if (result != null) {
                Toast.makeText(ChangePassword.this, result, Toast.LENGTH_SHORT).show();
                pDialog.dismiss();
                Intent i = new Intent(ChangePassword.this, MainActivity.class);
                startActivity(i);
                finish();
            } else {
                pDialog.dismiss();
                Toast.makeText(ChangePassword.this, "网络状况不佳，请稍后", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
