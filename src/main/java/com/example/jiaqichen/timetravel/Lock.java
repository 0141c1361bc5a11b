package com.example.jiaqichen.timetravel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

//Lock: asks the current user for the password before continuing.
public class Lock extends Activity {

    private static String post_username = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock);
        DBHelper mydb = new DBHelper(App.context);
        post_username = mydb.getCurrentUser().get(DBHelper.USERNAME);
        checkLoggedIn();
        TextView username = (TextView) findViewById(R.id.username);
        username.setText(post_username);
    }

    //check whether current user is logged in or not, if not, jump to Landing Page.if yes, stay in the page.
    private void checkLoggedIn() {
        if (post_username == null) {
            Intent i = new Intent(App.context, Landing.class);
            startActivity(i);
            finish();
        }
    }

    //unlock function. check if input password matches the password stored, if so exit lock. if not, keep in the lock.
    public void onClick(View v) {
        String pass = ((EditText) findViewById(R.id.password)).getText().toString();
        DBHelper mydb = new DBHelper(App.context);
        String correctPass = mydb.getCurrentUser().get(DBHelper.PASSWORD);
        if (correctPass == null) {
            Intent i = new Intent(App.context, Landing.class);
            startActivity(i);
            finish();
            return;
        }
        if (pass.equals(correctPass)) {
            App.wasInBackground = false;
            finish();
        } else {
            Toast.makeText(this, "密码不正确", Toast.LENGTH_SHORT).show();
        }
    }

    //log out
    public void logOut(View v) {
        DBHelper mydb = new DBHelper(App.context);
        mydb.logOut();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
        Intent i = new Intent(this, Landing.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
}
