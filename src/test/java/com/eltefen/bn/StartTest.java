package com.eltefen.bn;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.AutoCompleteTextView;

import com.zalnotor.bd.DatabaseAccessor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private RunningApp app;

	@After
	public void close() {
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
}
