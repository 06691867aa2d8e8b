/*
 * Static helpers for the screens and receivers: soft keyboard, word checks, the ad container,
 * logging, service and network checks, and the ongoing notification and daily alarm that
 * NotifcationReceiver and ScheduledReceiver answer. Each method works only on what it is given or
 * on the default shared preferences, and nothing is kept between calls.
 */
package com.zalnotor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.eltefen.bn.DictionaryActivity;
import com.eltefen.bn.NotifcationReceiver;
import com.eltefen.bn.R;
import com.eltefen.bn.ScheduledReceiver;
import com.zalnotor.ads.AdPlaceholderView;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utils {
	/**
	 * Id of the app's ongoing notification, which NotifcationReceiver cancels.
	 */
	public static final int NOTIFICATION_ID = 134;

	public static void hideKeyboard(Activity activity) {
		// With no focused view there is no window token, so nothing is hidden.
		View view = activity.getCurrentFocus();
		if (view != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showKeyboard(Activity activity) {
		// Same rule: with no focused view, no keyboard is shown.
		View view = activity.getCurrentFocus();
		if (view != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
		}
	}

	/**
	 * Capitalises the first letter of each word and lower-cases the rest, e.g. "ICE CREAM" gives
	 * "Ice Cream"; null stays null.
	 */
	public static String initCap(String text) {
		if (text == null) {
			return null;
		}
		// Lower-casing first means only word starts end up capitalised. A word starts after any
		// space, so "new-york" gives "New-york" and "a  b" gives "A  B", keeping the double space.
		StringBuilder sb = new StringBuilder(text.toLowerCase());
		for (int i = 0; i < sb.length(); i++) {
			if (i == 0 || sb.charAt(i - 1) == ' ') {
				sb.setCharAt(i, Character.toUpperCase(sb.charAt(i)));
			}
		}
		return sb.toString();
	}

	/**
	 * True when the text is one word: letters only, Bengali vowel signs and other marks included.
	 */
	public static boolean isAlpha(String text) {
		// Null and empty are not words.
		if (text == null || text.length() == 0) {
			return false;
		}
		for (int i = 0; i < text.length(); i++) {
			int type = Character.getType(text.charAt(i));
			// Digits, spaces, hyphens and apostrophes fail, so "don't" is false, while a Bengali
			// vowel sign such as U+09BE is a combining spacing mark and passes.
			if (!Character.isLetter(text.charAt(i)) && type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK) {
				return false;
			}
		}
		return true;
	}

	public static float getDPIFactor(Context context) {
		// Pixels per dp, e.g. 2.0 on an xhdpi screen.
		return context.getResources().getDisplayMetrics().density;
	}

	public static boolean isDeviceOnline(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void showAlertMessage(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * The description of a score type, 0 to 5 as McqViewController numbers them.
	 */
	public static String convertScoreTypeIdToDesc(Context context, int type) {
		// A type outside the array's range throws ArrayIndexOutOfBoundsException.
		return context.getResources().getStringArray(R.array.score_types)[type];
	}

	/**
	 * Shows the ad placeholder in the view's ad container.
	 */
	public static void showAd(Activity activity, View view) {
		// The given view must contain an ad_container.
		ViewGroup container = (ViewGroup) view.findViewById(R.id.ad_container);
		// The placeholder is added once; later calls only make the container visible again.
		if (container.getChildCount() == 0) {
			container.addView(new AdPlaceholderView(activity));
		}
		container.setVisibility(View.VISIBLE);
	}

	public static void hideAd(View view) {
		view.findViewById(R.id.ad_container).setVisibility(View.GONE);
	}

	public static void show(Object message) {
		// String.valueOf lets null be logged as "null".
		Log.i("DREG", String.valueOf(message));
	}

	public static String getException(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches by fully qualified class name against every running service the system reports.
		for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Posts the ongoing notification that opens the dictionary, with the snooze actions of
	 * NotifcationReceiver; nothing before the time a snooze stored.
	 */
	public static void showNotification(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored time defaults to 0, so without a snooze the notification is posted.
		if (System.currentTimeMillis() < sharedPreferences.getLong("KEY_NOTIFICATION_REMOVED_UNTIL", 0)) {
			return;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID,
				new Intent(context, DictionaryActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.app_name)).setContentText(context.getString(R.string.notification_text))
				.setContentIntent(contentIntent).setOngoing(true);
		// The three actions share one request code but differ by intent action, so each gets its
		// own PendingIntent.
		for (String action : new String[] { NotifcationReceiver.ACTION_1, NotifcationReceiver.ACTION_2, NotifcationReceiver.ACTION_3 }) {
			Intent intent = new Intent(context, NotifcationReceiver.class).setAction(action);
			builder.addAction(R.drawable.icon, action, PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
	}

	public static void cancelNotification(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/**
	 * Sets a daily alarm to ScheduledReceiver while KEY_SHOW_WORD_OF_THE_DAY is on, else cancels it.
	 */
	public static void scheduleWordOfTheDay(Context context, SharedPreferences sharedPreferences) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Setting and cancelling use the same intent and request code, so cancel finds the alarm
		// set earlier.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 111,
				new Intent(context, ScheduledReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		if (sharedPreferences.getBoolean("KEY_SHOW_WORD_OF_THE_DAY", true)) {
			// The alarm first fires a day from now, then about daily; RTC does not wake a sleeping
			// device.
			alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
					AlarmManager.INTERVAL_DAY, pendingIntent);
		} else {
			alarmManager.cancel(pendingIntent);
		}
	}
}
