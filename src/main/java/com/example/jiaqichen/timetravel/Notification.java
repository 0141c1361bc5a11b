/*
 * Posts a system notification with the given title and text that opens MainActivity when a current
 * user is stored, or Landing otherwise.
 */
package com.example.jiaqichen.timetravel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

public class Notification {
	public static void show(String title, String text){
		DBHelper mydb = new DBHelper(App.context);
		String username = mydb.getCurrentUser().get("username");
		Intent notificationIntent;
		if(username != null)
			notificationIntent = new Intent(App.context, MainActivity.class);
		else
			notificationIntent = new Intent(App.context, Landing.class);

		PendingIntent contentIntent = PendingIntent.getActivity(App.context,
				0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notification = new NotificationCompat.Builder(
				App.context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setSound(
						RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		notification.setContentIntent(contentIntent);
		// Tapping opens the target screen and dismisses the notification.
		notification.setAutoCancel(true);
		notification.setLights(Color.BLUE, 500, 500);
		notification.setStyle(new NotificationCompat.InboxStyle().addLine(text));

		NotificationManager nm = (NotificationManager) App.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 1 means each call replaces the previous notification from this method
		// instead of adding another.
		nm.notify(1, notification.build());
	}
}
