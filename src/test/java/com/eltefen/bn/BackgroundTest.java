/*
 * Checks the app's background work under Robolectric: a boot broadcast that shows the
 * notification-bar icon, starts CopyScannerService and schedules an alarm for ScheduledReceiver,
 * the preferences that switch each of these off, the icon's snooze action, the word-of-the-day
 * notification and the clipboard popup. Each test drives the real receivers and services through
 * the system shadows, then reads back what they posted, started or scheduled. Work they queue runs
 * only when RunningApp.settle() idles the main looper, so each check comes after a settle.
 */
package com.eltefen.bn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalnotor.bd.DatabaseAccessor;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	/**
	 * The preferences and system services are taken from the application Robolectric sets up for
	 * this test, so the shadows read here are the ones the app's receivers and services write to.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	private final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	/**
	 * sendBroadcast only queues delivery; settle() runs the receivers so their notifications,
	 * services and alarms exist before the checks.
	 */
	private void boot() {
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		RunningApp.settle();
	}

	@Test
	public void bootShowsTheIconStartsTheCopyScannerAndSchedulesTheWordOfTheDay() throws Exception {
		// The file is deleted first so that the prefix check below can pass only if this boot
		// wrote the log, not an earlier run.
		File log = new File(System.getProperty("java.io.tmpdir"), "log.txt");
		log.delete();
		boot();
		// Notification id 134 must carry exactly three actions; the snooze test below uses the one
		// at index 1.
		assertEquals(3, shadowOf(notificationManager).getNotification(134).actions.length);
		assertEquals(CopyScannerService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
		// The alarm's PendingIntent is unwrapped to the Intent it was built from, whose component
		// must be the receiver that posts the word of the day.
		assertEquals(ScheduledReceiver.class.getName(),
				shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
		assertTrue(new String(Files.readAllBytes(log.toPath())).startsWith("BootReceiver:"));
	}

	@Test
	public void bootFollowsThePreferencesThatAreOff() {
		// commit() writes synchronously, so all three switches are off before boot() reads them.
		preferences.edit().putBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", false).putBoolean("COPY_SCANNER_ON_OFF", false)
				.putBoolean("KEY_SHOW_WORD_OF_THE_DAY", false).commit();
		boot();
		assertNull(shadowOf(notificationManager).getNotification(134));
		assertNull(shadowOf(context).getNextStartedService());
		assertNull(shadowOf(alarmManager).getNextScheduledAlarm());
	}

	@Test
	public void snoozeActionHidesTheIconUntilItsTime() throws Exception {
		boot();
		Notification notification = shadowOf(notificationManager).getNotification(134);
		assertEquals("24 h", notification.actions[1].title.toString());
		// Taken before the action is sent, so the stored hide-until time must be at least before +
		// 86,400,000 ms (24 × 60 × 60 × 1000).
		long before = System.currentTimeMillis();
		notification.actions[1].actionIntent.send();
		RunningApp.settle();
		assertNull(shadowOf(notificationManager).getNotification(134));
		assertTrue(preferences.getLong("KEY_NOTIFICATION_REMOVED_UNTIL", 0) >= before + 24 * 60 * 60 * 1000L);
		assertEquals("The icon is hidden for 24 hours.", ShadowToast.getTextOfLatestToast());

		// A second boot must not bring the icon back while the stored hide-until time is still in
		// the future.
		boot();
		assertNull(shadowOf(notificationManager).getNotification(134));
	}

	@Test
	public void wordOfTheDayNotificationOpensItsLookup() throws Exception {
		boot();
		// Sending the scheduled alarm's operation by hand stands in for the alarm going off.
		shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
		RunningApp.settle();
		Notification notification = shadowOf(notificationManager).getNotification(111);
		// The notification's content intent carries the chosen word in EXTRA_TEXT; the same word
		// must appear in the notification's text.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		String word = open.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(word));

		// Opening the activity with that intent must put the word in the input field and its
		// meaning, column 2 of findWord, in the output view.
		RunningApp app = new RunningApp(open);
		assertEquals(word, ((TextView) app.view(R.id.input_text_view)).getText().toString());
		assertEquals(DatabaseAccessor.findWord(word)[2], ((TextView) app.view(R.id.output_view)).getText().toString());
		app.close();
	}

	@Test
	public void copiedWordOpensThePopupWithItsMeaning() {
		// create() and startCommand(0, 1) run the service far enough to watch the clipboard; each
		// clip set below is handled right away, with no settle needed.
		ServiceController<CopyScannerService> service = Robolectric.buildService(CopyScannerService.class).create().startCommand(0, 1);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

		// The surrounding spaces must be dropped and the word shown capitalised as "Water" in the
		// popup.
		clipboard.setPrimaryClip(ClipData.newPlainText("", " water "));
		Intent popup = shadowOf(context).getNextStartedActivity();
		assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
		PopupActivity activity = Robolectric.buildActivity(PopupActivity.class, popup).setup().get();
		assertEquals("Water", ((TextView) activity.findViewById(R.id.top_view)).getText().toString());
		assertEquals("জল", ((TextView) activity.findViewById(R.id.bottom_view)).getText().toString());

		clipboard.setPrimaryClip(ClipData.newPlainText("", "মাছ"));
		popup = shadowOf(context).getNextStartedActivity();
		// A Bengali clip passes the popup a JSON array of the Bengali word followed by its English
		// word.
		assertEquals("[\"মাছ\",\"Fish\"]", popup.getStringExtra(Intent.EXTRA_TEXT));

		clipboard.setPrimaryClip(ClipData.newPlainText("", "two words"));
		clipboard.setPrimaryClip(ClipData.newPlainText("", "xyzzy"));
		// getNextStartedActivity removes what it returns, so null here means neither the two-word
		// clip nor the unknown word opened a popup.
		assertNull(shadowOf(context).getNextStartedActivity());
		service.destroy();

		try {
			// The database is opened for the history check and closed in finally, whatever the
			// assertions do; column 1 of a history entry is the English word, newest first.
			DatabaseAccessor.initDB(context);
			assertEquals("Fish", DatabaseAccessor.getHistoryWidthWord().get(0)[1]);
			assertEquals("Water", DatabaseAccessor.getHistoryWidthWord().get(1)[1]);
		} catch (Exception e) {
			throw new AssertionError(e);
		} finally {
			DatabaseAccessor.closeDB();
		}
	}
}
