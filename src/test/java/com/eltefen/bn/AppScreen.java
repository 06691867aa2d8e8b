/*
 * Starts the app with an intent built from system properties and may switch tab. It then walks the
 * visible view tree, printing each non-empty text, and renders the decor view to a PNG. main runs
 * this single test through JUnitCore so it can be launched as a plain program.
 */
package com.eltefen.bn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app under Robolectric as its host, prints the texts the screen
 * shows and draws it into target/screen.png. -Dword=... looks a word up as text shared into the
 * app; -Dtab=N opens tab N.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppScreen {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(AppScreen.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		// Failure traces go to standard output; the exit code is 0 on success and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void show() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (System.getProperty("word") != null) {
			// ACTION_SEND with EXTRA_TEXT takes DictionaryActivity's shared-text path, which
			// searches on tab 0.
			intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, System.getProperty("word"));
		}
		RunningApp app = new RunningApp(intent);
		if (System.getProperty("tab") != null) {
			// A tab value that is not a number throws NumberFormatException and fails the test.
			app.tab(Integer.parseInt(System.getProperty("tab")));
		}
		View root = app.activity.getWindow().getDecorView();
		printTexts(root);
		// The bitmap takes the decor view's size, 720 by 1280 pixels when it fills the 360dp by
		// 640dp xhdpi screen.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
		app.close();
	}

	private static void printTexts(View view) {
		// A hidden view skips its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Buttons are TextViews too, so the tab labels are printed.
		if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println("| " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
