/*
 * Robolectric tests that start the app through RunningApp with a main-launcher intent and check
 * its opening state and its word lookup. The second test first leaves behind an older database
 * file whose stored version is 11, then checks that startup deletes that file and lookups still
 * work.
 */
package com.eltefen.bn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.AutoCompleteTextView;

import com.zalnotor.bd.DatabaseAccessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private RunningApp app;

	@After
	public void close() {
		// Runs after every test, so each test must assign app before it ends.
		app.close();
	}

	@Test
	public void opensOnTheDictionaryTabOfFourWithTheDatabaseFromItsParts() {
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		assertEquals(4, app.tabs().getChildCount());
		assertEquals(0, app.currentTab());
		AutoCompleteTextView input = app.view(R.id.input_text_view);
		assertEquals(0, input.length());
		assertEquals("আপেল", DatabaseAccessor.findWord("apple")[2]);
	}

	@Test
	public void anOlderDatabaseThatCannotBeOpenedGivesWayToTheDatabaseFromItsParts() {
		Context context = RuntimeEnvironment.getApplication();
		// Creates the databases directory so that opening pbd9.db by path can create the file
		// there.
		context.getDatabasePath("pbd10.db").getParentFile().mkdirs();
		// A schema version that this version cannot open.
		SQLiteDatabase older = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("pbd9.db"), null);
		older.setVersion(11);
		older.close();
		app = new RunningApp(new Intent(Intent.ACTION_MAIN));
		assertEquals("আপেল", DatabaseAccessor.findWord("apple")[2]);
		assertFalse(context.getDatabasePath("pbd9.db").exists());
	}
}
