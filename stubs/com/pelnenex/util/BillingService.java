package com.pelnenex.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the app store's billing service, which can't be had here. It answers unpaid: a
 * purchase request is refused, and nothing is purchased unless a test's own call says so.
 */
public class BillingService {
	private static final Set<String> purchased = new HashSet<String>();

	public static boolean isPurchased(SharedPreferences sharedPreferences, String sku) {
		return purchased.contains(sku);
	}

	public static void requestPurchase(Activity activity, String sku) {
		Toast.makeText(activity, "Billing is not available", Toast.LENGTH_LONG).show();
	}

	/**
	 * For tests only: marks the item as purchased (true) or not (false).
	 */
	public static void setPurchasedForTest(String sku, boolean isPurchased) {
		if (isPurchased) {
			purchased.add(sku);
		} else {
			purchased.remove(sku);
		}
	}
}
