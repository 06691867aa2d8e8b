/*
 * When KEY_SHOW_WORD_OF_THE_DAY is on (the default), a broadcast posts a word-of-the-day
 * notification. The word is read from the database, and tapping the notification opens
 * DictionaryActivity with that word. The request code, the extra and the notification all use id
 * 111, so each new notification replaces the previous one. Below API 16 the notification is built
 * with the old constructor plus a reflective call to setLatestEventInfo.
 */
package com.eltefen.bn;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalnotor.db.DatabaseAccessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScheduledReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean showWordOfTheDay = sharedPreferences.getBoolean(
					"KEY_SHOW_WORD_OF_THE_DAY", true);
			if (showWordOfTheDay) {
				String title = context.getString(R.string.word_of_the_day_title);
				final DatabaseAccessor dbAccessor = new DatabaseAccessor(context);
				String word = dbAccessor.getWordOfTheDay();
				// The database is closed as soon as the word is read, since nothing later in this
				// method uses it.
				dbAccessor.closeDB();
				Intent notificationIntent = new Intent(context, DictionaryActivity.class);
				notificationIntent.setAction(Intent.ACTION_SEND);
				notificationIntent.putExtra(Intent.EXTRA_TEXT, word);
				notificationIntent.putExtra("KEY_WORD_OF_THE_DAY_NOTIFICATION_ID",
						111);
				Notification notification = null;
				// The word is wrapped in single quotes and then placed into the format string from
				// resources.
				String message = String.format(
						context.getString(R.string.word_of_the_day), "'" + word + "'");
				// A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent and
				// replaces its extras, so a tap opens the latest word.
				PendingIntent contentIntent = PendingIntent.getActivity(context,
						111, notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// API 16 is the first level where Notification.Builder offers build().
				if (Build.VERSION.SDK_INT >= 16) {
					notification = new Notification.Builder(context)
							.setContentTitle(title).setContentText(message)
							.setSmallIcon(R.drawable.icon).setContentIntent(contentIntent)
							.setAutoCancel(true).setOngoing(false).build();
				} else {
					// android.app.Notification(int icon, CharSequence tickerText,
					// long when)
					notification = new android.app.Notification(R.drawable.icon, title,
							System.currentTimeMillis());
					try {
						// The method is looked up by reflection so the code does not depend on it
						// at compile time. If it is missing or the call fails, the failure is only
						// logged.
						Method m = notification.getClass().getMethod(
								"setLatestEventInfo",
								new Class[] { Context.class, CharSequence.class,
										CharSequence.class, PendingIntent.class });
						m.invoke(notification, context, title, message, contentIntent);
					} catch (NoSuchMethodException e) {
						Log.i("DREG", "Method not found", e);
					} catch (IllegalAccessException e) {
						Log.i("DREG", "Method not found", e);
					} catch (IllegalArgumentException e) {
						Log.i("DREG", "Method not found", e);
					} catch (InvocationTargetException e) {
						Log.i("DREG", "Method not found", e);
					}
					// The tap action is set on the field directly, so it is present even when the
					// reflective call failed.
					notification.contentIntent = contentIntent;
				}

				NotificationManager mNM = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNM.notify(111, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
