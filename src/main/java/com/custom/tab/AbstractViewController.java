package com.custom.tab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * One screen of a tab: its layout is inflated at once; the tab's stack shows it while it is on
 * top.
 */
public abstract class AbstractViewController {
	private final AbstractTabRootManager tabRootManager;
	private final View view;

	public AbstractViewController(AbstractTabRootManager tabRootManager, int layoutId) {
		this.tabRootManager = tabRootManager;
		// With attachToRoot false the animator's layout params apply, but the view joins the
		// animator only when pushed.
		view = tabRootManager.getLayoutInflater().inflate(layoutId, tabRootManager.getViewAnimator(), false);
	}

	public View getView() {
		return view;
	}

	public AbstractTabActivity getActivity() {
		return tabRootManager.getActivity();
	}

	public AbstractTabRootManager getTabRootManager() {
		return tabRootManager;
	}

	public SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	public String getString(int resId) {
		return getActivity().getString(resId);
	}

	public void pushViewController(AbstractViewController viewController) {
		tabRootManager.pushViewController(viewController);
	}

	/**
	 * Takes this controller off its tab's stack.
	 */
	public void finish() {
		tabRootManager.popViewController(this);
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	/**
	 * Pops this controller when it is not its tab's root; returns whether back was handled.
	 */
	public boolean onBackPressed() {
		// The root (size 1) returns false, so back falls through to the activity.
		if (tabRootManager.viewControllers.size() > 1) {
			finish();
			return true;
		}
		return false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	public void broadcastMessageReceived(String key, String value) {
	}
}
