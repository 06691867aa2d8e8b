/*
 * Speaks text by fetching audio from a web text-to-speech endpoint on a background task and
 * playing it with MediaPlayer. playBack cancels any earlier task held in the static field and
 * disables the given view while fetching. It then maps the language to a code, downloads the
 * bytes, writes them to a temp file for playback and re-enables the view. Arabic is the only
 * language served. Persian is mapped to Arabic, and any other language fetches nothing.
 */
package com.zalnotor.tts;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.zalnotor.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TTSUtils {
	private final static String ISPEECH_FORMAT = "http://www.ispeech.org/p/generic/getaudio?text=%s&voice=%s&speed=0&action=convert";

	/**
	 * The languages the audio service speaks, the ones getTTSData connects for.
	 */
	private final static List<String> availbleLanguages = new ArrayList<String>(Arrays.asList("ar"));
	/**
	 * Holds only the latest task, shared by all callers, so the next playBack call can cancel it.
	 */
	private static AsyncTask<String, Void, String> asyncTask;

	/**
	 * Lower-cases with the default locale, while getLanguageCode uses English rules.
	 */
	public static boolean isGoogleTTSAvailabe(String language) {
		language = language.toLowerCase();
		return availbleLanguages.contains(language);
	}

	/**
	 * Returns the code when it is listed, "ar" for "fa", and null otherwise. For example, "FA"
	 * becomes "fa" and then "ar", and "en" becomes null.
	 */
	private static String getLanguageCode(String language) {
		String languageCode = language.toLowerCase(Locale.ENGLISH);
		if (!availbleLanguages.contains(languageCode)) {
			if ("fa".equals(languageCode)) {
				languageCode = "ar";
			} else {
				languageCode = null;
			}
		}
		return languageCode;
	}

	/**
	 * Synchronized on the class, so downloads run one at a time even when tasks overlap. Callers
	 * pass only codes from getLanguageCode, and "ar" is the one value that opens a connection.
	 */
	private final static synchronized byte[] getTTSData(String language,
			String textToSpeak) throws IOException {
		URLConnection urlConnection = null;
		if ("ar".equalsIgnoreCase(language)) {
			urlConnection = new URL(String.format(Locale.ENGLISH, ISPEECH_FORMAT,
					URLEncoder.encode(textToSpeak, "UTF-8"), "arabicmale"))
					.openConnection();
		}
		urlConnection
				.setRequestProperty(
						"User-Agent",
						"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.0.3705; .NET CLR 1.1.4322; .NET CLR 1.2.30703)");
		urlConnection.connect();
		// The whole response is read into memory in 2048-byte chunks until end of stream, and the
		// input stream is closed even if a read fails.
		InputStream inputStream = urlConnection.getInputStream();
		int len = 0;
		byte[] buffer = new byte[2048];
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			while ((len = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, len);
			}
		} finally {
			inputStream.close();
		}
		outputStream.close();
		return outputStream.toByteArray();
	}

	public static void playBack(final String language,
			final String textToSpeak, final Context context, final View view) {
		try {
			// The view is re-enabled here because a cancelled task runs onCancelled instead of
			// onPostExecute, so the old task would never re-enable it. cancel(true) also
			// interrupts the task's thread.
			if (asyncTask != null) {
				if (view != null) {
					view.setEnabled(true);
				}
				asyncTask.cancel(true);
			}
			asyncTask = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		asyncTask = new AsyncTask<String, Void, String>() {
			private byte[] data;

			@Override
			protected void onPreExecute() {
				try {
					if (view != null) {
						view.setEnabled(false);
					}
				} catch (Exception e) {

				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					String lang = getLanguageCode(language);
					// A null code leaves data null, so onPostExecute plays nothing but still
					// re-enables the view.
					if (lang != null)
						data = getTTSData(lang, textToSpeak);
				} catch (Exception e) {
					Log.i("DREG", "DREG:" + Utils.getException(e));
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					if (data != null) {
						playMp3(data, context);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (view != null) {
						view.setEnabled(true);
					}
				} catch (Exception e) {

				}
				super.onPostExecute(result);
			}
		};
		asyncTask.execute();
	}

	private static void playMp3(byte[] mp3SoundByteArray, Context context)
			throws Exception {
		// The temp file's suffix is "mp3" with no dot, so the file name ends in "...mp3".
		// The player keeps its own descriptor, so the stream is closed and the file deleted as
		// soon as the data source is set.
		File tempMp3 = File.createTempFile("temp", "mp3", context.getCacheDir());
		tempMp3.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(tempMp3);
		fos.write(mp3SoundByteArray);
		fos.close();

		MediaPlayer mediaPlayer = new MediaPlayer();
		FileInputStream fis = new FileInputStream(tempMp3);
		mediaPlayer.setDataSource(fis.getFD());
		fis.close();
		tempMp3.delete();
		// Released when playback ends, or fails, which also ends in onCompletion.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		// prepare() is synchronous and, called from onPostExecute, runs on the UI thread.
		mediaPlayer.prepare();
		mediaPlayer.start();
	}
}
