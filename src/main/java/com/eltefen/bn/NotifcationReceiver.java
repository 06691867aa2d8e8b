/*
 * Turns a notification action into a pause of 3, 24 or 72 hours, stores when that pause ends in
 * default shared preferences, shows a toast and cancels the notification.
 */
package com.eltefen.bn;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.zalnotor.utils.Utils;

import java.util.Locale;

public class NotifcationReceiver extends BroadcastReceiver {

    public static String ACTION_1 = "3 h";
    public static String ACTION_2 = "24 h";
    public static String ACTION_3 = "72 h";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // Stays 0 for any other action, so the stored time is simply now.
            int after = 0;

            if (intent.getAction().equals(ACTION_1))
                after = 3;

            else if (intent.getAction().equals(ACTION_2))
                after = 24;

            else if (intent.getAction().equals(ACTION_3))
                after = 72;

            // For 72 hours: 72 * 3,600,000 = 259,200,000 ms, which still fits in an int before
            // being added to the long.
            long time = System.currentTimeMillis() + after * 60 * 60 * 1000;

            preferences.edit().putLong("KEY_NOTIFICATION_REMOVED_UNTIL", time).commit();

            Toast.makeText(context,
                    String.format(Locale.ENGLISH, context.getString(R.string.message_notification_removed), Integer.toString(after)),
                    Toast.LENGTH_LONG
            ).show();
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(Utils.NOTIFICATION_ID);
        } catch (Exception e) {
            // Any failure here, including a null action, is passed to Utils.show.
            Utils.show(e);
        }
    }
}
