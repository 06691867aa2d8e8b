package com.eltefen.bn;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts DictionaryActivity as Android starts it and drives its screens as a user does. AsyncTask
 * work runs on the calling thread, so settle() shows each result.
 */
public class RunningApp {
	public final ActivityController<DictionaryActivity> controller;
	public final DictionaryActivity activity;

	public RunningApp(Intent intent) {
		// Set before setup so AsyncTasks started in onCreate also run on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildActivity(DictionaryActivity.class, intent).setup();
		activity = controller.get();
		// Startup work, such as a shared text's lookup, is shown before the constructor returns.
		settle();
	}

	public static void settle() {
		// Runs every task queued on the main looper, AsyncTask results included.
		ShadowLooper.idleMainLooper();
	}

	public ViewGroup tabs() {
		return activity.findViewById(android.R.id.tabs);
	}

	/** The index of the tab shown. */
	public int currentTab() {
		ViewGroup content = activity.findViewById(android.R.id.tabcontent);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
				return i;
			}
		}
		// -1 when no tab content is visible; screen() cannot be used then.
		return -1;
	}

	/** The screen on top of the current tab's stack. */
	public View screen() {
		ViewGroup content = activity.findViewById(android.R.id.tabcontent);
		// Each child of the tab content is a ViewAnimator holding that tab's screens.
		return ((ViewAnimator) content.getChildAt(currentTab())).getCurrentView();
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		// Searches only the current screen, so views on other tabs or screens come back null,
		// which tests rely on.
		return (T) screen().findViewById(id);
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The message of the alert dialog shown last. */
	public static String dialogMessage() {
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	public void click(int id) {
		view(id).performClick();
		settle();
	}

	public void tab(int index) {
		tabs().getChildAt(index).performClick();
		settle();
	}

	/** Ends the activity, which closes the database. */
	public void close() {
		// Pause, stop and destroy in the order Android uses; destroy closes the database before
		// the next test.
		controller.pause().stop().destroy();
	}
}
