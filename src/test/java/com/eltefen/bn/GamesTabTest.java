/*
 * Drives the games tab: a multiple-choice game played to a saved score, the study-plan game's
 * check for enough words, and the score list with its deletes and ad space. answer() picks an
 * option by comparing each option's text with the stored meaning of the word asked, so a test can
 * give a right or a wrong answer on purpose. The remove-ads purchase is switched off again after
 * each test so that the next one starts without it.
 */
package com.eltefen.bn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenex.util.BillingService;
import com.zalnotor.bd.DatabaseAccessor;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GamesTabTest {
	/**
	 * The four answer buttons, checked in this order by answer() and by the colour check.
	 */
	private static final int[] OPTIONS = { R.id.option_one, R.id.option_two, R.id.option_three, R.id.option_four };
	private RunningApp app;

	@After
	public void close() {
		// Reset before closing so a purchase set by one test does not hide the ad in the next.
		BillingService.setPurchasedForTest("removeads", false);
		app.close();
	}

	/**
	 * Reads the asked word from the top view, takes its meaning from column 2 of findWord and
	 * clicks the first option whose text matches (right) or the first that does not (wrong). If no
	 * option fits, nothing is clicked.
	 */
	private void answer(boolean right) {
		String meaning = DatabaseAccessor.findWord(app.text(R.id.top_text_view))[2];
		for (int option : OPTIONS) {
			if (meaning.equals(app.text(option)) == right) {
				app.click(option);
				return;
			}
		}
	}

	@Test
	public void multipleChoiceGameIsPlayedToASavedScore() {
		// Ten questions, set before the app starts so the game reads it when it begins.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("KEY_NUMBER_OF_QUESTIONS_IN_TEST", 10).commit();
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		app.tab(2);
		app.click(R.id.button_mcq_en_to_other);
		int green = app.activity.getColor(R.color.color_score_green);
		int red = app.activity.getColor(R.color.color_score_red);
		for (int question = 0; question < 10; question++) {
			// Only question 0 is answered wrongly, so 9 of 10 are right and the score shown is 90
			// %.
			answer(question > 0);
			// After the wrong answer exactly one option is coloured green, the right one, and one
			// red, the one picked.
			if (question == 0) {
				int greens = 0;
				int reds = 0;
				for (int option : OPTIONS) {
					int color = ((CheckBox) app.view(option)).getCurrentTextColor();
					greens += color == green ? 1 : 0;
					reds += color == red ? 1 : 0;
				}
				assertEquals(1, greens);
				assertEquals(1, reds);
			}
			app.click(R.id.button_next);
		}
		assertEquals("Your score: 90 %", app.text(R.id.score_showing_view));

		// Saving without a name shows a dialog; with a name the score is stored with the name in
		// column 2, the score in column 3 and 0 in column 4, and the screen with the score button
		// is shown again.
		app.click(R.id.button_save);
		assertEquals(app.activity.getString(R.string.message_please_enter_your_name), RunningApp.dialogMessage());
		((TextView) app.view(R.id.username_field)).setText("Rina");
		app.click(R.id.button_save);
		List<String[]> scores = DatabaseAccessor.getScores();
		assertEquals("Rina", scores.get(0)[2]);
		assertEquals("90", scores.get(0)[3]);
		assertEquals("0", scores.get(0)[4]);
		assertNotNull(app.view(R.id.button_score));
	}

	@Test
	public void studyPlanGameNeedsEnoughWords() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		app.tab(2);
		// With an empty study plan the game does not start; a dialog asks for more words, and OK
		// goes back to the games menu.
		app.click(R.id.button_mcq_en_to_other_only_studyplan);
		assertEquals(app.activity.getString(R.string.message_please_add_more_words_in_studyplan), RunningApp.dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		RunningApp.settle();
		assertNotNull(app.view(R.id.button_score));
	}

	@Test
	public void scoreListDeletesAndShowsTheAdUnlessRemoveAdsIsPurchased() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		// The third argument to saveScore is what appears in column 4; the entry saved with 3 and
		// time 2000 is listed first and shown as "60 % · study plan, BN → EN".
		DatabaseAccessor.saveScore("Rina", 80, 0, 1000);
		DatabaseAccessor.saveScore("Rana", 60, 3, 2000);
		app.tab(2);
		// The score list must already match its adapter when the click returns, before any settle.
		app.view(R.id.button_score).performClick();
		// The rows change only together with the list's notification.
		ListView list = app.view(R.id.list_view);
		assertEquals(list.getAdapter().getCount(), list.getCount());
		RunningApp.settle();
		assertEquals(2, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("60 % · study plan, BN → EN", ((TextView) row.findViewById(R.id.score_view)).getText().toString());
		// Without the purchase, the ad container is visible on the score list.
		assertEquals(View.VISIBLE, app.view(R.id.ad_container).getVisibility());

		// Deleting the selected first row leaves only the other score; delete-all then empties the
		// table.
		row.findViewById(R.id.check_box).performClick();
		app.click(R.id.button_delete_selected);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(list.getAdapter().getCount(), list.getCount());
		RunningApp.settle();
		assertEquals("Rina", DatabaseAccessor.getScores().get(0)[2]);
		assertEquals(1, DatabaseAccessor.getScores().size());

		app.click(R.id.button_delete_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(list.getAdapter().getCount(), list.getCount());
		RunningApp.settle();
		assertEquals(0, DatabaseAccessor.getScores().size());

		// With remove-ads marked as bought, reopening the score list hides the ad container.
		BillingService.setPurchasedForTest("removeads", true);
		app.activity.onBackPressed();
		app.click(R.id.button_score);
		assertEquals(View.GONE, app.view(R.id.ad_container).getVisibility());
	}
}
