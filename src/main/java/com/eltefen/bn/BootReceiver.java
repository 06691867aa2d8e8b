/*
 * On any broadcast it receives, logs a timestamp to a file and then brings app state in line with
 * the default shared preferences. The notification-bar icon is shown or cancelled, the clipboard
 * scanning service is started or stopped, and the word-of-the-day schedule is set. One catch
 * covers every step, so an exception in one step skips all the steps after it.
 */
package com.eltefen.bn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalnotor.utils.FileUtils;
import com.zalnotor.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// The pattern uses "hh", a 12-hour clock with no AM/PM marker, so a morning time and
			// an evening time log the same way.
			FileUtils.logInFile("BootReceiver:"
					+ new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault())
							.format(new Date(System.currentTimeMillis())));
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (sharedPreferences.getBoolean(
					"KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true)) {
				Utils.showNotification(context);
			} else {
				Utils.cancelNotification(context);
			}
			if (sharedPreferences.getBoolean("COPY_SCANNER_ON_OFF", true)) {
				// Checking the running state first means no start command is sent to a service
				// that is already running.
				if (!Utils.isServiceRunning(context, CopyScannerService.class)) {
					context.startService(new Intent(context, CopyScannerService.class));
				}
			} else {
				if (Utils.isServiceRunning(context, CopyScannerService.class)) {
					context.stopService(new Intent(context, CopyScannerService.class));
				}
			}
			Utils.scheduleWordOfTheDay(context, sharedPreferences);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
