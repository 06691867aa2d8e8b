/*
 * Runs as a sticky service that listens for clipboard changes and acts on copied text according to
 * shared preferences. When the clip changes and scanning is on, the trimmed text either goes to a
 * dictionary database lookup or is handed straight to DictionaryActivity. A lookup whose result
 * has more than one element is shown in PopupActivity. onStartCommand creates and registers the
 * listener, and onDestroy removes it through the shared field.
 */
package com.eltefen.bn;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalnotor.db.DatabaseAccessor;
import com.zalnotor.utils.Constants;
import com.zalnotor.utils.Utils;

import java.io.File;

import org.json.JSONArray;

@SuppressLint("NewApi")
public class CopyScannerService extends Service {
	/**
	 * Overwritten on each onStartCommand, so onDestroy removes only the listener registered by the
	 * latest start.
	 */
	private ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			final SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
				@Override
				public void onPrimaryClipChanged() {
					try {
						// Scanning goes ahead only when more than 1000 ms have passed since the
						// time stored under LAST_COPY_TIME. With no stored value the default 0
						// makes the gap large, so the check passes.
						if (sharedPreferences.getBoolean("COPY_SCANNER_ON_OFF",
								true)
								&& System.currentTimeMillis()
										- sharedPreferences.getLong(
												"LAST_COPY_TIME", 0) > 1000) {
							ClipData clipData = clipboard.getPrimaryClip();
							// Only the first clip item is read. If getText returns null, toString
							// throws and the outer catch logs it, so nothing is shown for that
							// clip.
							String copyText = clipData.getItemAt(0).getText().toString();
							if (copyText != null && copyText.length() > 0) {
								copyText = copyText.trim();
								// With COPY_SCAN_ONLY_ON_WORD off, any text passes. With it on,
								// which is the default, the text must also pass Utils.isAlpha.
								if (!sharedPreferences.getBoolean(
										"COPY_SCAN_ONLY_ON_WORD", true)
										|| Utils.isAlpha(copyText)) {
									if (sharedPreferences.getBoolean(
											"SHOW_MEANING_AS_POPUP_ON_COPY", true)) {
										DatabaseAccessor dbAccessor = new DatabaseAccessor(
												CopyScannerService.this);
										JSONArray dataFromWordForPopup = null;
										try {
											// find() succeeds when any part of the text matches
											// P_ENG, not only the whole text, and its result picks
											// which of the two lookups runs.
											final boolean isEnglish = WordDetailsViewController.P_ENG
													.matcher(copyText).find();
											// The history-entry limit, 1000 by default, is passed
											// as the maximum to every lookup below.
											final int possibleMax = sharedPreferences
													.getInt(
															"KEY_MAX_NUMBER_OF_HISTORY_ENTRY",
															1000);
											if (isEnglish) {
												dataFromWordForPopup = dbAccessor
														.getDataFromWordForPopup(copyText,
																possibleMax);
											} else {
												dataFromWordForPopup = dbAccessor
														.getDataFromOtherWordForPopup(copyText,
																possibleMax);
											}
											// An English lookup that returns null is retried with
											// the other-word lookup only when the package name
											// ends with one of the ENGLISH_LIKE_CHAR_SET entries.
											if (isEnglish && dataFromWordForPopup == null) {
												// retry as other-language word only for English-like dictionaries
												String packageName = getPackageName();
												boolean isEnglishLike = false;
												for (int i = 0; i < Constants.ENGLISH_LIKE_CHAR_SET.length; i++) {
													if (packageName.endsWith(Constants.ENGLISH_LIKE_CHAR_SET[i])) {
														isEnglishLike = true;
														break;
													}
												}
												if (isEnglishLike) {
													dataFromWordForPopup = dbAccessor
															.getDataFromOtherWordForPopup(copyText,
																	possibleMax);
												}
											}
										} catch (Exception e) {
											// A lookup failure is only logged. The result keeps
											// whatever was assigned before the exception, and the
											// database is still closed on the next line.
											Log.i("DREG", Utils.getException(e));
										}
										dbAccessor.closeDB();
										// The popup opens only when the array has more than one
										// element, so a one-element result is treated like no
										// result.
										if (dataFromWordForPopup != null
												&& dataFromWordForPopup.length() > 1) {
											// commit() writes synchronously, so the start time is
											// stored before the popup is launched.
											sharedPreferences
													.edit()
													.putLong(
															"LAST_COPY_SCANNER_START_TIME",
															System.currentTimeMillis())
													.commit();

											Intent intent = new Intent(
													CopyScannerService.this,
													PopupActivity.class);
											intent.setAction(Intent.ACTION_SEND);
											intent.putExtra(Intent.EXTRA_TEXT,
													dataFromWordForPopup.toString());
											intent.putExtra(
													"KEY_FROM_COPY_SCANNER_SERVICE",
													true);
											// A service is not an activity, so starting an
											// activity from it needs FLAG_ACTIVITY_NEW_TASK.
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
										}
									} else {
										Intent intent = new Intent(CopyScannerService.this,
												DictionaryActivity.class);
										intent.setAction(Intent.ACTION_SEND);
										intent.putExtra(Intent.EXTRA_TEXT, copyText);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										startActivity(intent);
									}
								}
							}
						}
					} catch (Exception e) {
						Log.i("DREG", Utils.getException(e));
						e.printStackTrace();
					}
				}
			};
			clipboard.addPrimaryClipChangedListener(onPrimaryClipChangedListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// START_STICKY asks the system to recreate the service after it is killed, and
		// onStartCommand then registers a fresh listener.
		return START_STICKY;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		try {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Database files are resolved through the application, so the service opens the same paths as
	 * the rest of the app.
	 */
	@Override
	public File getDatabasePath(String name) {
		return this.getApplication().getDatabasePath(name);
	}
}
