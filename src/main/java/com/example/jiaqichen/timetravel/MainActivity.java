/*
 * Hosts the home wall fragment, sends the user to Landing when no current user is stored, and
 * opens the Lock screen when returning from the background with the lock enabled. On creation it
 * also starts an upgrade check. GetLatestVersionCode fetches version entries off the main thread,
 * and onPostExecute offers a dialog when any entry is newer than the installed versionCode.
 * startDownload then queues the package in DownloadManager, and DownloadReceiver opens the
 * installer only if the downloaded archive carries this app's package name and signatures. onStop
 * sets App.wasInBackground, which onResume reads.
 */
package com.example.jiaqichen.timetravel;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.umeng.analytics.MobclickAgent;

import android.content.pm.Signature;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	/**
	 * Keys of the version-check JSON response: the success flag, the error message and the array
	 * of version entries.
	 */
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_POSTS = "posts";
	private static final String GET_VERSION_CODE_URL = "https://app-server.example/flower/1.0.6/getVersionCode.php";
	private static final String DOWNLOAD_URL = "https://app-server.example/flower/flower_latest.apk";
	/**
	 * Username of the current user, refreshed in each onResume; null means nobody is logged in.
	 */
	private static String post_username = null;
	/**
	 * Id returned by DownloadManager.enqueue for the package download.
	 */
	static Long downloadReference;
	static DownloadManager downloadManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Only on a first start: after recreation the fragment manager restores the fragment it
		// already holds, so adding again would stack a second HomeWallFragment.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.main_screen, getFragment()).commit();
		}
		// Sits outside the savedInstanceState check, so it runs on each creation, including after
		// a configuration change.
		autoUpgrade(); // auto upgrade
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reads the stored current user on each resume. With none, Landing is opened and this
		// activity finished, and the early return skips the lock check and analytics.
		DBHelper mydb = new DBHelper(App.context);
		post_username = mydb.getCurrentUser().get("username");
		if (post_username == null) {
			Intent i = new Intent(App.context, Landing.class);
			startActivity(i);
			finish();
			return;
		}
		// a missing lock setting is stored as disabled
		Integer usesLock = mydb.getLock(post_username).get("usesLock");
		if(usesLock==null) {
			mydb.insertLock(post_username, 0);
			usesLock = 0;
		}
		// The Lock screen opens only when all three hold: the app came back from the background
		// (set in onStop), this activity is not one of the login or lock screens, and the user's
		// lock flag is 1.
		if (App.wasInBackground && checkLock() && usesLock==1) {
			Intent i = new Intent(this, Lock.class);
			startActivity(i);
		}
        // Analytics page start and resume, paired with the page end and pause calls in onPause.
        MobclickAgent.onPageStart("MainActivity");
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marks the app as backgrounded only when this activity is the root of its task.
		if (this.isTaskRoot()) {
			App.wasInBackground = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPageEnd("MainActivity");
        MobclickAgent.onPause(this);
		// Records this class's full name as lastActivity; commit writes synchronously before
		// onPause returns.
		SharedPreferences prefs = getSharedPreferences(
				"X", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastActivity", this.getClass().getName());
		editor.commit();
	}
	
	
	/**
	 * Returns true unless the simple class name is Lock, Landing, Login or Register; for
	 * MainActivity itself the name is none of those, so the result is true.
	 */
	public boolean checkLock() {
		String activityName = getActivityName();
		return (!( activityName.equals("Lock") || activityName.equals("Landing")
					|| activityName.equals("Login") || activityName
					.equals("Register")));
	}

	/**
	 * Walks the full class name backwards to the last dot, prepending each character; e.g.
	 * com.example.jiaqichen.timetravel.MainActivity yields MainActivity, and a name with no dot is
	 * returned whole.
	 */
	public String getActivityName() {
		/* ----------------------Get activity's name---------------------------- */
		// Get activity's full name
		String fullname = (this.getClass().getName());

		// extract the activity's name without package
		String name = "";
		for (int i = fullname.length() - 1; i >= 0; i--) {
			char c = fullname.charAt(i);
			if (c == '.')
				break;
			name = c + name;
		}
		/* --------------------End Get activity's name-------------------------- */
		return name;

	}	
	
	private Fragment getFragment() {
		return new HomeWallFragment();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 628 from a started activity replaces the home wall with a fresh
		// HomeWallFragment, reloading its content; other codes change nothing.
		if (resultCode == 628) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.main_screen, new HomeWallFragment()).commit();
		}
	}

	public void setting(View v) {
		Intent i = new Intent(this, Setting.class);
		startActivity(i);
	}

	public void about(View v) {
		Intent i = new Intent(this, About.class);
		startActivity(i);
	}

	/**
	 * Start post feedback activity
	 * 
	 * @param v
	 */
	public void addFeedback(View v) {
		Intent i = new Intent(this, PostFeedback.class);
		startActivity(i);
		return;
	}

	/* ---------------Auto Upgrade--------------- */
	/**
	 * Check if local version is newest.
	 */
	private void autoUpgrade() {
		new GetLatestVersionCode().execute();
	}

	/**
	 * Reads this app's versionCode from the package manager and falls back to 0 if the lookup
	 * fails, so any server code of 1 or more then counts as newer.
	 */
	public static int getVersionCode(Context context) {
		PackageManager pm = context.getPackageManager();
		int i = 0;
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			i = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return i;
	}

	/**
	 * Start downloading new version apk
	 */
	public void startDownload() {
		downloadManager = (DownloadManager) this
				.getSystemService(DOWNLOAD_SERVICE);
		Uri Download_Uri = Uri.parse(DOWNLOAD_URL);
		DownloadManager.Request request = new DownloadManager.Request(
				Download_Uri);
		//Restrict the types of networks over which this download may proceed. 
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		//Set whether this download may proceed over a roaming connection.
		request.setAllowedOverRoaming(false);
		String title = "「花」安装包";
		request.setTitle(title);
		// Saves to flower.apk at the root of external storage; DownloadReceiver reads the same
		// path, so the two paths must stay in step.
		request.setDestinationUri(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory() + "/flower.apk")));

		downloadReference = downloadManager.enqueue(request);
	}

	/**
	 * On a broadcast, checks the downloaded flower.apk and, if it passes, opens the system package
	 * installer on it.
	 */
	public static class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			File apk = new File(Environment
					.getExternalStorageDirectory() + "/flower.apk");
			if (!isSignedAsInstalledApp(context, apk)) {
				Log.d("upgrade", "downloaded package does not match this app");
				return;
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(
					Uri.fromFile(apk),
					"application/vnd.android.package-archive");
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}

		/**
		 * Passes only if the archive parses, has at least one signature, carries this app's
		 * package name, and has a signature set exactly equal to the installed app's set; e.g. an
		 * archive signed with the same key plus an extra one fails. Any lookup failure gives
		 * false.
		 */
		private static boolean isSignedAsInstalledApp(Context context, File apk) {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			try {
				PackageInfo installed = pm.getPackageInfo(
						context.getPackageName(), PackageManager.GET_SIGNATURES);
				if (installed.signatures == null) {
					return false;
				}
				// Set comparison ignores the order of signatures.
				return new HashSet<Signature>(Arrays.asList(installed.signatures))
						.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	/**
	 * Get latest version code in the server (getVersionCode.php) in a
	 * background Async Task by making HTTP Request
	 * */
	public class GetLatestVersionCode extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Returns false if the server has a newer version, true if not,
		 * null on failure
		 * */
		protected Boolean doInBackground(Void... args) {
			// getting JSON string from URL
			JSONObject json;
			try {
				Log.d("request!", "starting");

				// Posts with no parameters; a null response falls through to return null.
				json = new JSONParser().makeHttpRequest(GET_VERSION_CODE_URL,	
						"POST", null, null);

				// full json response
				if (json != null) {
					// Checking for SUCCESS TAG
					int success = json.getInt(TAG_SUCCESS);

					// Any entry whose code exceeds the installed versionCode ends the check with
					// false; e.g. installed 5 with entries 4 and 6 returns false at the second
					// entry. If all entries are at or below it, or the array is empty, the result
					// is true.
					if (success == 1) {
						JSONArray versions = json.getJSONArray(TAG_POSTS);
						// looping through all version entries
						for (int i = 0; i < versions.length(); i++) {
							JSONObject c = versions.getJSONObject(i);

							// get latest version code
							int latestVersionCode = c.getInt("code");
							if (latestVersionCode > getVersionCode(getApplicationContext())) {
								return false;
							}
						}
						return true;
					}

					else {
						// A success value other than 1 logs the server message and ends with null.
						Log.d("Diary Failure!", json.getString(TAG_MESSAGE));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached on a null response, an unsuccessful flag or a JSON error; onPostExecute
			// treats null the same as up to date.
			return null;
		}

		/**
		 * After completing background task ask the user to update if a newer
		 * version exists and this screen is still open
		 * **/
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only an explicit false prompts the user; true and null do nothing. The isFinishing
			// check avoids showing a dialog on an activity that is closing, which can throw.
			if (Boolean.FALSE.equals(result) && !isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this);
				// Not cancelable, so the only way out is the confirm button, which starts the
				// download.
				builder.setMessage("「花」有新版本了，更新下吧！")
						.setCancelable(false)
						.setPositiveButton("确认",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										startDownload();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();

			}
			/* ---------------End Auto Upgrade--------------- */

		}
	}
}
