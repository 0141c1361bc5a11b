package com.example.jiaqichen.timetravel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import diaryserver.DiaryServer;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Starts the server replacement on a free local port, routes the app's URLs to it through the proxy setting
// and trusts its certificate.
@RunWith(RobolectricTestRunner.class)
public abstract class DiaryAppTest {
    static final String SERVER = "https://diary-api.example/flower/1.0.6/";
    protected DiaryServer server;
    protected DBHelper db;

    @Before
    public void startServer() throws Exception {
        server = new DiaryServer(0, 106, Files.createTempDirectory("uploads"));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        HttpsURLConnection.setDefaultSSLSocketFactory(DiaryServer.tls().getSocketFactory());
        App.wasInBackground = false;
        db = new DBHelper(App.context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // lets the queued AsyncTasks, and those they start, finish and post their results
    static void settle() throws InterruptedException {
        for (int round = 0; round < 4; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                public void run() {
                    done.countDown();
                }
            });
            done.await(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // starts a screen; next() then tells what it, or anything after it, started
    static <T extends Activity> T start(Class<T> screen) {
        shadowOf((Application) App.context).clearNextStartedActivities();
        return Robolectric.buildActivity(screen).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    // clicks the view that shows this word, as a user would
    static void click(Activity a, String word) throws InterruptedException {
        View v = find(a.getWindow().getDecorView(), word);
        if (v == null) {
            throw new AssertionError("no control shows " + word);
        }
        v.performClick();
        settle();
    }

    static View find(View v, String word) {
        if (v instanceof TextView && word.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), word);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void goOffline() {
        shadowOf((ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // the screen that a started next, or null
    static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getShortClassName().replace(".", "");
    }

    static Landing register(String username, String password) throws InterruptedException {
        Landing landing = start(Landing.class);
        type(landing, R.id.username, username);
        type(landing, R.id.password, password);
        click(landing, "注册");
        return landing;
    }

    // trades for this user until the server has no diary left to give
    static void receiveAll(String user) {
        while (call("addRandomDiary.php", "ownerName", user).optInt("success") == 1) {
        }
    }

    // a call to the server as another user's app makes it
    static JSONObject call(String name, String... fields) {
        HashMap<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        return new JSONParser().makeHttpRequest(SERVER + name, "POST", params, null);
    }
}
