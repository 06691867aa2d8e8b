/*
 * Drives the favourites tab: the study-plan and history lists, sharing and deleting selected rows,
 * opening a row back on the dictionary tab, and the history size limit. Words get into these lists
 * through lookUp, which uses the dictionary tab, and the tab is then reopened to read the rows.
 * assertListInStep is called right after an action and before settling, so the list's count must
 * already match its adapter when the action returns.
 */
package com.eltefen.bn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.zalnotor.bd.DatabaseAccessor;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTabTest {
	private RunningApp app;

	@After
	public void close() {
		// Every test here sets app, so it is closed without a null check.
		app.close();
	}

	/**
	 * Goes to tab 0 first because view() only searches the screen of the tab shown.
	 */
	private void lookUp(String word, boolean addToStudyPlan) {
		app.tab(0);
		((TextView) app.view(R.id.input_text_view)).setText(word);
		app.click(R.id.button_translate);
		if (addToStudyPlan) {
			app.click(R.id.button_add_to_studyplan);
		}
	}

	private ListView list() {
		return app.view(R.id.list_view);
	}

	/**
	 * Builds a fresh row view from the adapter rather than reading a child of the list, so the
	 * row's content comes from the adapter's data even when the row is off screen.
	 */
	private View row(int index) {
		return list().getAdapter().getView(index, null, list());
	}

	private String word(int index) {
		return ((TextView) row(index).findViewById(R.id.english_word)).getText().toString();
	}

	/** The list has been told of every change to the rows its adapter reads. */
	private void assertListInStep() {
		assertEquals(list().getAdapter().getCount(), list().getCount());
	}

	/**
	 * Presses OK on the latest alert dialog and lets the resulting work run.
	 */
	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunningApp.settle();
	}

	@Test
	public void studyPlanListsSharesDeletesAndOpensItsWords() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		lookUp("water", true);
		lookUp("apple", true);
		app.tab(1);
		// No settle before assertListInStep, so the list must already match its adapter when the
		// click returns.
		app.view(R.id.button_study_plan).performClick();
		assertListInStep();
		RunningApp.settle();
		assertEquals(2, list().getCount());
		assertEquals("Apple", word(0));
		assertEquals("Water", word(1));

		// Sharing with nothing selected shows a dialog; after ticking row 1 the chooser wraps a
		// send intent whose text is one "English:meaning" line per selected word.
		app.click(R.id.button_share);
		assertEquals(app.activity.getString(R.string.no_words_selected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		row(1).findViewById(R.id.check_box).performClick();
		app.click(R.id.button_share);
		Intent chooser = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Water:জল\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Deleting the selected Water row leaves only the entry with id "1" and drops id "3" from
		// the activity's study plan as well.
		app.click(R.id.button_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertListInStep();
		RunningApp.settle();
		assertEquals(1, list().getCount());
		assertEquals("1", DatabaseAccessor.getStudyPlan().get(0)[0]);
		assertFalse(app.activity.getCurrentStudyPlan().containsKey("3"));

		// Clicking a row opens its word on tab 0, so the output shows that word's meaning.
		row(0).performClick();
		RunningApp.settle();
		assertEquals(0, app.currentTab());
		assertEquals("আপেল", ((TextView) app.view(R.id.output_view)).getText().toString());

		app.tab(1);
		// Back from a list returns the tab to the screen that has the study-plan button.
		app.activity.onBackPressed();
		assertNotNull(app.view(R.id.button_study_plan));
	}

	@Test
	public void historyShowsNewestFirstRefreshesAndDeletes() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		// Water is looked up before Apple, so newest-first order puts Apple at row 0.
		lookUp("water", false);
		lookUp("apple", false);
		app.tab(1);
		app.click(R.id.button_history);
		assertEquals("Apple", word(0));
		assertEquals("Water", word(1));

		// A lookup made while the history list is open must appear at the top when the tab is
		// shown again.
		lookUp("fish", false);
		app.tab(1);
		assertEquals(3, list().getCount());
		assertEquals("Fish", word(0));
		// A new English font size reaches the rows already shown.
		PreferenceManager.getDefaultSharedPreferences(app.activity).edit().putFloat("KEY_FONT_FACTOR_ENGLISH", 1.5f).commit();
		RunningApp.settle();
		TextView shown = list().getChildAt(0).findViewById(R.id.english_word);
		// The row already on screen must pick up the new size from the changed preference,
		// compared within 0.01.
		assertEquals(app.activity.getEnglishFontSize(), shown.getTextSize(), 0.01f);

		// Delete with nothing selected keeps every entry.
		app.click(R.id.button_delete);
		confirm();
		assertEquals(3, DatabaseAccessor.getHistoryWidthWord().size());

		// After selecting all rows and deleting, no history is left, and the flipper shows its
		// child 0.
		app.click(R.id.check_box_all);
		app.click(R.id.button_delete);
		confirm();
		assertEquals(0, DatabaseAccessor.getHistoryWidthWord().size());
		assertEquals(0, ((ViewAnimator) app.view(R.id.list_and_message_view_flipper)).getDisplayedChild());
	}

	@Test
	public void historyKeepsOnlyTheNewestEntriesUpToItsLimit() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		// The third argument is the history limit, here 2. Ids 1, 2 and 3 are added at 1000, 2000
		// and 3000, then id 2 again at 4000: only the newest two remain, id 2 (4000) first and id
		// 3 (3000) second, so id 1 drops out and id 2 appears once.
		DatabaseAccessor.addToHistory("1", 1000, 2);
		DatabaseAccessor.addToHistory("2", 2000, 2);
		DatabaseAccessor.addToHistory("3", 3000, 2);
		DatabaseAccessor.addToHistory("2", 4000, 2);
		List<String[]> history = DatabaseAccessor.getHistoryWidthWord();
		assertEquals(2, history.size());
		assertEquals("Book", history.get(0)[1]);
		assertEquals("Water", history.get(1)[1]);
	}
}
