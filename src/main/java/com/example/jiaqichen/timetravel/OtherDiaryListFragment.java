/*
 * Shows the signed-in user's received diaries from the local SQLite store as a list, newest first,
 * with each row labelled by a running day count and its date. Shared static fields hold the root
 * view, list view, loaded rows, selected row, database helper and user name, and they link the
 * fragment to its static nested tasks and the push receiver. A reload runs loadData on a
 * background thread and then updateList on the UI thread. The context menu first stores the
 * pressed row in itemInfo, which the remove and report tasks send to the server before deleting
 * the row locally. A push message fetches one diary from the server into the store and refreshes
 * the list when its view exists.
 */
package com.example.jiaqichen.timetravel;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherDiaryListFragment extends Fragment {

    private static final String REPORT_DIARY_URL = "https://diary-api.example/flower/1.0.6/removeAndReportOtherDiary.php";
    private static final String GET_SPECIFIC_DIARY_URL = "https://diary-api.example/flower/1.0.6/getSpecificDiary.php";
    private static final String REMOVE_DIARY_URL = "https://diary-api.example/flower/1.0.6/removeOtherDiary.php";
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_CREATION_TIME = "creationTime";


    /**
     * Static so the push receiver can tell whether the list has been inflated; it stays null until
     * onCreateView runs.
     */
    static View rootView = null;
    private static ListView listView;
    /**
     * Rows from the otherDiary table, each a map read by key; loadData adds the day and date keys
     * and updateList binds them to the row views.
     */
    private static ArrayList<HashMap<String, String>> resultList;
    /**
     * Row last long-pressed, plus the current username; set in onCreateContextMenu and read by the
     * copy action and by RemoveDiary and ReportDiary as their POST parameters.
     */
    private static HashMap<String, String> itemInfo;
    private static DBHelper mydb;
    /**
     * Null means no user is signed in, which checkLoggedIn answers by leaving for the landing
     * screen.
     */
    private static String post_username = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The loader and the delete tasks read this static helper, and each of them is started
        // only after this view exists.
        mydb = new DBHelper(App.context);
        rootView = inflater.inflate(R.layout.other_diary, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);

        // Long-pressing a row then goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);

        //get current user
        post_username = mydb.getCurrentUser().get("username");
        // Redirects to the landing screen when post_username is null; the method still goes on to
        // start the load and return the view.
        checkLoggedIn();

        new LoadFromSQlite().execute(App.context);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("OtherDiaryList");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("OtherDiaryList");
        // The user is read again on every resume, so a sign-out made elsewhere leads to the
        // landing screen and another account gets its own rows.
        post_username = mydb.getCurrentUser().get("username");
        checkLoggedIn();
        new LoadFromSQlite().execute(getContext()); //update listview
    }

    private void checkLoggedIn() {
        if (post_username == null) { //if is has not logged in
            Intent i = new Intent(App.context, Landing.class);
            startActivity(i);
            // The fragment may be detached, in which case there is no activity to finish.
            if(getActivity() != null){
                getActivity().finish();
            }
        }
    }

    /**
     * The context passes through unchanged: the background step queries and numbers the rows, and
     * the UI-thread step builds the adapter, since views may only be touched on the main thread.
     */
    public static class LoadFromSQlite extends AsyncTask<Context, Context, Context> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Context doInBackground(Context... args) {
            loadData(args[0]);
            return args[0];
        }
        @Override
        protected void onPostExecute(Context context) {
            updateList(context);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.list) {
            // We know that each row in the adapter is a Map
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            ListView list = (ListView) v;
            // SimpleAdapter hands back the HashMap from resultList itself, so adding the username
            // changes that row's map in place.
            itemInfo = (HashMap<String, String>) list.getItemAtPosition(position); //store information temporarily
            itemInfo.put("username", post_username);
            getActivity().getMenuInflater().inflate(R.menu.other_diary_menu_list, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context-menu selections are offered to the fragments of the activity; this check lets
        // only the fragment visible to the user act, and others fall through to super.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case R.id.remove:
                    // remove action
                    new RemoveDiary().execute();
                    new LoadFromSQlite().execute(getContext()); //update listview
                    return true;

                case R.id.copy:
                    // copy action
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies only the diary text of the pressed row.
                    ClipData clip = ClipData.newPlainText("OtherDiary", itemInfo.get("content"));
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), "已复制到剪贴板", Toast.LENGTH_SHORT).show();
                    return true;

                case R.id.removeAndReport:
                    // Same flow as remove, but the row is posted to the report endpoint.
                    new ReportDiary().execute();
                    new LoadFromSQlite().execute(getContext()); //update listview
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }


    public static void loadData(Context context) {
        try {
            //get diaries from SQLite database
            resultList = mydb.getData(post_username, "otherDiary");

            // Parses the full creationTime stamp, with seconds, for ordering.
            DateFormat df1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

            //Sort Diary by time, from oldest to latest
            Collections.sort(resultList, new Comparator<HashMap<String, String>>() {
                @Override
                public int compare(HashMap<String, String> m1, HashMap<String, String> m2) {
                    Date d1 = null;
                    // A stamp that fails to parse becomes null; the checks below put such rows
                    // before every parsed one, and two unparseable rows compare equal.
                    try { d1 = df1.parse(m1.get("creationTime")); } catch (ParseException e) { e.printStackTrace(); }
                    Date d2 = null;
                    try { d2 = df1.parse(m2.get("creationTime")); } catch (ParseException e) { e.printStackTrace(); }
                    //ascending order
                    if (d1 == null) {
                        return (d2 == null) ? 0 : -1;
                    } else if (d2 == null) {
                        return 1;
                    } else {
                        return d1.compareTo(d2);
                    }
                }
            });

            DateFormat df2 = new SimpleDateFormat("yyyy/MM/dd");
            String prev = null;
            int day = 1;
            // Numbers days from the oldest diary: the first date is day 1 and each later date adds
            // the whole-day gap since the previous distinct date, so two diaries on one day
            // followed by one three days later are labelled 第1天, 第1天 and 第4天.
            for (int i = 0; i < resultList.size(); i++) {
                HashMap<String, String> map = resultList.get(i);
                String createTimeString = map.get("creationTime");
                // The first ten characters of a yyyy/MM/dd HH:mm:ss stamp are its date part, so
                // this relies on creationTime being at least ten characters long.
                String curr = createTimeString.substring(0, 10); //get date

                // A ParseException here jumps to the catch below, skipping the remaining rows and
                // the reverse.
                Date c = df2.parse(curr);

                if(!curr.equals(prev)){
                    if(prev != null) { //a new day, add two dates and see how many days were between them
                        Date p = df2.parse(prev);
                        long diffInMillisec = c.getTime() - p.getTime();
                        // rounded to whole days, as a day across a clock change has 23 or 25 hours
                        long diffInDays = TimeUnit.DAYS.convert(diffInMillisec + TimeUnit.HOURS.toMillis(12), TimeUnit.MILLISECONDS);
                        // Adding 12 hours before truncating turns a 23-hour gap into 35 hours and
                        // a 25-hour gap into 37, both of which give 1 day.
                        day += diffInDays;
                    }
                    prev = curr;
                }

                map.put("day", "第" + day + "天");
                map.put("date", curr);
            }

            //reverse the list so it is from latest to oldest
            Collections.reverse(resultList);

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }



    private static void updateList(Context context) {
        // An empty list shows the guide text and arrow instead, and in that case the adapter is
        // left as it was.
        if (resultList.size() > 0) {
            rootView.findViewById(R.id.guide).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.blankText).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.arrow).setVisibility(View.INVISIBLE);

            // Binds each row's content, day and date values to the message, day and date views of
            // the single_post layout.
            ListAdapter adapter = new SimpleAdapter(
                    context, resultList, R.layout.single_post,
                    new String[]{TAG_CONTENT, "day", "date"},
                    new int[]{R.id.message,  R.id.day, R.id.date});

            listView.setAdapter(adapter);
        } else {
            rootView.findViewById(R.id.guide).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.blankText).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
        }
    }

    public static class JPushReceiver extends BroadcastReceiver {
        private static final String TAG = "JPush";

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Bundle bundle = intent.getExtras();
            try {
                // Only pushes with an extra JSON payload carry a diary, and others are ignored;
                // any key missing from that payload becomes an empty string through optString.
                if (bundle.getString(JPushInterface.EXTRA_EXTRA) != null) {
                    JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
                    String diaryID = json.optString("diaryID");
                    String creationTime = json.optString("creationTime");
                    String alias = json.optString("viewerName");

                    // The arguments must stay in this order, because GetSpecificDiary reads the
                    // ID, then the creation time, then the viewer name.
                    new GetSpecificDiary().execute(diaryID, creationTime, alias);

                    // The reload is queued behind the fetch on the serial AsyncTask executor, so
                    // it sees the new row; it runs only when there is a view to update.
                    if(OtherDiaryListFragment.rootView != null) {
                        //update the view
                        new OtherDiaryListFragment.LoadFromSQlite().execute(context); //update listview
                    }

                    Notification.show("花", "收到一篇新日记");
                }
            } catch (JSONException e) {
                Log.e(TAG, "Get message extra JSON error!");
            }
        }
    }

    /**
     * Fetches one diary by ID and stores its text under the viewer name, with the creation time
     * from the push, unless the store reports that owner and content as already present. Only the
     * first entry of posts is used, and a missing reply or a success other than 1 leaves the store
     * unchanged.
     */
    static class GetSpecificDiary extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            DBHelper mydb = new DBHelper(App.context); // the list may never have been shown
            try {
                JSONParser jsonParser = new JSONParser();
                HashMap<String, String> params = new HashMap<>();
                params.put("diaryID", args[0]);
                JSONObject json = jsonParser.makeHttpRequest(GET_SPECIFIC_DIARY_URL, "POST", params, null);

                if (json != null) {
                    int success = json.getInt(TAG_SUCCESS);
                    if (success == 1) {
                        Log.d("Diary Added!", json.toString());
                        JSONArray userFeeds = json.getJSONArray("posts");
                        JSONObject c = userFeeds.getJSONObject(0);
                        String content = c.getString(TAG_CONTENT);
                        if (!mydb.checkDataExistsInOtherDiary(args[2], content)) mydb.insertOtherDiary(args[2], content, args[1]);
                    } else {
                        Log.d("Diary Failure!", json.getString(TAG_MESSAGE));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String result) {

        }
    }

    /**
     * Sends the whole itemInfo map, with the username added, to the report endpoint without
     * reading the reply, then deletes the local row by its content.
     */
    public static class ReportDiary extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... args) {
            invokeScript();
            mydb.deleteFromOtherDiary(itemInfo.get("content"));
            return null;
        }

        private void invokeScript() {
            JSONParser jsonParser = new JSONParser();
            jsonParser.makeHttpRequest(REPORT_DIARY_URL, "POST", itemInfo, null);
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }


    /**
     * Same steps as ReportDiary, but the map is posted to the remove endpoint.
     */
    public static class RemoveDiary extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... args) {
            invokeScript();
            mydb.deleteFromOtherDiary(itemInfo.get("content"));
            return null;
        }

        private void invokeScript() {
            JSONParser jsonParser = new JSONParser();
            jsonParser.makeHttpRequest(REMOVE_DIARY_URL, "POST", itemInfo, null);
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

}
