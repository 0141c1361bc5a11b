/*
 * Shows the current user's diary entries stored in SQLite, newest first, each labelled with a day
 * number counted from the first entry's date. Loading runs in LoadFromSQlite: its background step
 * sorts and labels the rows, and its UI step binds them to the list or shows the empty guide. A
 * long press records the pressed row in the static itemInfo, which the copy and remove menu items
 * then use. RemoveDiary posts that row to the server and deletes the local row by creation time;
 * the shared fields are static so the static RemoveDiary can reach them.
 */
package com.example.jiaqichen.timetravel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class MyDiaryListFragment extends Fragment {

	View rootView = null;
	private static ListView listView;
	/**
	 * Static so the static RemoveDiary task can use it; set in onCreateView.
	 */
	private static DBHelper mydb;
	private static String post_username = null;
	/**
	 * Row picked by the last long press, with the username added; read by copy and by RemoveDiary.
	 */
	private static HashMap<String, String> itemInfo;
	private static final String TAG_CONTENT = "content";
	private static final String TAG_CREATION_TIME = "creationTime";
	private static final String REMOVE_DIARY_URL = "https://app-server.example/flower/1.0.6/removeMyDiary.php";
	/**
	 * Rows for the list, replaced by each loadData; sorted, then reversed to newest first.
	 */
	private ArrayList<HashMap<String, String>> resultList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mydb = new DBHelper(App.context);

		// Inflating the layout for MyDiary
		rootView = inflater.inflate(R.layout.my_diary, container, false);
		listView = (ListView) rootView.findViewById(R.id.list);

		// Lets a long press on a row open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		// get username of current user
		post_username = mydb.getCurrentUser().get("username");
		checkLoggedIn();

		new LoadFromSQlite().execute();

		return rootView;
	}

	/**
	 * Re-checks the current user and reloads the list each time the fragment resumes.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MyDiaryList");

		post_username = mydb.getCurrentUser().get("username");
		checkLoggedIn();
		new LoadFromSQlite().execute();
	}
	
	public void onPause(){
		super.onPause();
		MobclickAgent.onPageEnd("MyDiaryList");
	}

	/**
	 * With no current user, opens Landing and finishes the host activity if the fragment is
	 * attached.
	 */
	private void checkLoggedIn() {
		if (post_username == null) {
			Intent i = new Intent(App.context, Landing.class);
			startActivity(i);
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Only the diary list builds this menu; the pressed row's map is kept in itemInfo and gets
		// the username added for the server request.
		if (v.getId() == R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			int position = info.position;
			ListView list = (ListView) v;
			itemInfo = (HashMap<String, String>) list
					.getItemAtPosition(position);
			itemInfo.put("username", post_username);
			getActivity().getMenuInflater().inflate(R.menu.my_diary_menu_list,
					menu);
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context item selections are offered to the fragments in turn until one returns true, so
		// this one acts only while getUserVisibleHint is true and otherwise passes the item on.
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			switch (item.getItemId()) {
			case R.id.copy:
				ClipboardManager clipboardManager = (ClipboardManager) getActivity()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = ClipData
						.newPlainText("MyDiary",
								itemInfo.get("content"));
				clipboardManager.setPrimaryClip(clipData);
				Toast.makeText(getActivity(), "已复制到剪贴板",
						Toast.LENGTH_SHORT).show();
				return true;
			case R.id.remove:
				// execute queues both tasks on AsyncTask's serial executor, so the reload runs
				// after the removal finishes.
				new RemoveDiary().execute();
				// load data again
				new LoadFromSQlite().execute();
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	public class LoadFromSQlite extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * getting all diarys from the SQLite database
		 * */
		protected Boolean doInBackground(Void... args) {
			// Returns null because the result is unused; onPostExecute refreshes the views on the
			// UI thread.
			loadData();
			return null;
		}

		/**
		 * After completing background task update the list
		 * **/
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			updateList();
		}

	}

	/**
	 * Loads the current user's diarys from the SQLite database, sorts them by
	 * creation time, labels each with its day number and date, and puts the
	 * newest first
	 */

	public void loadData() {
		try {
			// Sorted oldest first so the day count can grow along the list; rows with unparsable
			// creation times sort before all others.
			resultList = mydb.getData(post_username, "myDiary");

			final DateFormat dateFormat1 = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			Collections.sort(resultList,
					new Comparator<HashMap<String, String>>() {
						@Override
						public int compare(HashMap<String, String> m1,
								HashMap<String, String> m2) {
							Date date1 = null;
							Date date2 = null;
							try {
								date1 = dateFormat1
										.parse(m1.get(TAG_CREATION_TIME));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							try {
								date2 = dateFormat1
										.parse(m2.get(TAG_CREATION_TIME));
							} catch (ParseException e) {
								e.printStackTrace();
							}
							return date1 == null ? (date2 == null ? 0 : -1)
									: (date2 == null ? 1
									: date1.compareTo(date2));
						}
					});

			DateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd");
			String prevDate = null;
			// day starts at 1 for the oldest entry and, on each new calendar date, grows by the
			// number of days since the previous date; e.g. entries on the 1st, the 1st and the 4th
			// of a month get days 1, 1 and 4.
			int day = 1;
			for (int i = 0; i < resultList.size(); i++) {
				HashMap<String, String> element = resultList.get(i);
				String creationTime = element.get(TAG_CREATION_TIME);
				// The first ten characters are the yyyy/MM/dd part of the creation time.
				String date = creationTime.substring(0, 10);
				Date date1 = dateFormat2.parse(date);
				if (!date.equals(prevDate)) {
					if (prevDate != null) {
						Date date2 = dateFormat2.parse(prevDate);
						// E.g. two consecutive dates across a clock change differ by 23 hours;
						// adding 12 makes 35 hours, which converts down to 1 day rather than 0.
						long diff = date1.getTime() - date2.getTime();
						// rounded to whole days, as a day across a clock change has 23 or 25 hours
						long gap = TimeUnit.DAYS.convert(diff + TimeUnit.HOURS.toMillis(12),
								TimeUnit.MILLISECONDS);
						day += gap;
					}
					prevDate = date;
				}
				element.put("day", "第" + String.valueOf(day) + "天");
				element.put("date", date);
			}
			// Reversed after labelling, so the newest entry shows first and keeps its day number.
			Collections.reverse(resultList);
		} catch (ParseException e) {
			// A bad date in the labelling loop stops it there, leaving later rows unlabelled and
			// the list unreversed.
			e.printStackTrace();
		}
	}

	/**
	 * update Diary List
	 */
	private void updateList() {
		// When there are rows, the guide and blank text are hidden and content, day and date are
		// bound into each single_post view; an empty list shows the guide and blank text instead.
		if (resultList.size() > 0) {
			rootView.findViewById(R.id.guide).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.blankText)
					.setVisibility(View.INVISIBLE);
			// Updating loaded data into ListView
			ListAdapter adapter = new SimpleAdapter(App.context, resultList,
					R.layout.single_post, new String[] { TAG_CONTENT, "day",
							"date" }, new int[] { R.id.message, R.id.day,
							R.id.date });
			// updating listview
			ListView listView = (ListView) rootView.findViewById(R.id.list);
			listView.setAdapter(adapter);

			// listener when an item in list is clicked
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}
			});
		} else {
			rootView.findViewById(R.id.guide).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.blankText).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Background Async Task to remove My Diary
	 * */
	public static class RemoveDiary extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Posts itemInfo to the server first, then deletes the local row whose creation time
		 * matches the picked one.
		 */
		protected String doInBackground(Void... args) {
			invokeScript(); // remove on the server
			mydb.deleteFromMyDiary(itemInfo.get(TAG_CREATION_TIME)); // remove locally
			return null;
		}

		/**
		 * Ask the server to remove the picked diary
		 */
		private void invokeScript() {
			JSONParser jsonParser = new JSONParser();
			// The response is not read, so the local row is deleted whatever the server answers.
			jsonParser.makeHttpRequest(REMOVE_DIARY_URL, "POST", itemInfo, null);
		}

		protected void onPostExecute(String result) {
		}
	}
}
