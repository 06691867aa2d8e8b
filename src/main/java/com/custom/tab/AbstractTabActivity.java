package com.custom.tab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity whose tabs each hold a stack of view controllers, one AbstractTabRootManager a tab.
 * Its layout gives the tab bar (android:id/tabs, a LinearLayout) and the tab content
 * (android:id/tabcontent, a FrameLayout). Back, preference changes, broadcast messages and
 * activity results are handed on to the controllers.
 */
public abstract class AbstractTabActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final List<AbstractTabRootManager> tabRootManagers = new ArrayList<AbstractTabRootManager>();
	/**
	 * Request code to the controller that asked. An entry stays until its result arrives, so a
	 * second request with the same code replaces the first controller.
	 */
	private final SparseArray<AbstractViewController> resultControllers = new SparseArray<AbstractViewController>();
	private ViewGroup tabWidget;
	private ViewGroup tabContent;
	/**
	 * Index of the shown tab. It is 0 until setCurrentTab runs, so the first tab added starts out
	 * shown.
	 */
	private int currentTab;

	/**
	 * Adds a tab button and the root manager's ViewAnimator; the first tab added is shown. The first
	 * call also starts listening to preference changes.
	 */
	protected void addTab(String label, AbstractTabRootManager tabRootManager) {
		// The views are looked up on the first addTab, so setContentView must run before any tab
		// is added. The listener registered here is unregistered in onDestroy.
		if (tabWidget == null) {
			tabWidget = (ViewGroup) findViewById(android.R.id.tabs);
			tabContent = (ViewGroup) findViewById(android.R.id.tabcontent);
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		}
		// A tab's index is its position both in tabRootManagers and among tabWidget's children;
		// setCurrentTab relies on the two matching.
		final int index = tabRootManagers.size();
		tabRootManagers.add(tabRootManager);
		Button button = new Button(this);
		button.setText(label);
		button.setAllCaps(false);
		// The selected tab's label is blue, the others dark grey.
		button.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} }, new int[] { 0xFF1565C0, 0xFF212121 }));
		button.setSelected(index == currentTab);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});
		// A width of 0 with weight 1 splits the bar evenly, e.g. four tabs get a quarter each.
		tabWidget.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tabContent.addView(tabRootManager.getViewAnimator());
		tabRootManager.getViewAnimator().setVisibility(index == currentTab ? View.VISIBLE : View.GONE);
	}

	public void setCurrentTab(int index) {
		currentTab = index;
		for (int i = 0; i < tabRootManagers.size(); i++) {
			tabWidget.getChildAt(i).setSelected(i == index);
			tabRootManagers.get(i).getViewAnimator().setVisibility(i == index ? View.VISIBLE : View.GONE);
		}
		// Only the newly shown tab's top controller is resumed; the hidden tabs get no call.
		tabRootManagers.get(index).onResume();
	}

	public void hideTabWidget() {
		tabWidget.setVisibility(View.GONE);
	}

	public void showTabWidget() {
		tabWidget.setVisibility(View.VISIBLE);
	}

	/**
	 * Delivers the message to every controller of every tab.
	 */
	public void sendBroadcastMessage(String key, String value) {
		// This iterates a copy, so a controller that pushes or finishes while receiving does not
		// disturb the loop.
		for (AbstractViewController viewController : getAllViewControllers()) {
			viewController.broadcastMessageReceived(key, value);
		}
	}

	/**
	 * Every controller of every tab, copied so that a controller may push or finish meanwhile.
	 */
	private List<AbstractViewController> getAllViewControllers() {
		List<AbstractViewController> viewControllers = new ArrayList<AbstractViewController>();
		for (AbstractTabRootManager tabRootManager : tabRootManagers) {
			viewControllers.addAll(tabRootManager.viewControllers);
		}
		return viewControllers;
	}

	/**
	 * Starts an activity whose result goes back to the given controller's onActivityResult.
	 */
	public void startActivityForResult(Intent intent, int requestCode, AbstractViewController viewController) {
		resultControllers.put(requestCode, viewController);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AbstractViewController viewController = resultControllers.get(requestCode);
		if (viewController != null) {
			// The entry is removed before the callback, so a new request with the same code made
			// inside onActivityResult keeps its entry.
			resultControllers.remove(requestCode);
			viewController.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		for (AbstractViewController viewController : getAllViewControllers()) {
			viewController.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!tabRootManagers.isEmpty()) {
			tabRootManagers.get(currentTab).onResume();
		}
	}

	/**
	 * Back pops the current tab's stack; at its root the activity handles it.
	 */
	@Override
	public void onBackPressed() {
		if (tabRootManagers.isEmpty() || !tabRootManagers.get(currentTab).onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering comes first, so no preference change reaches a controller after its
		// onDestroy.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		for (AbstractViewController viewController : getAllViewControllers()) {
			viewController.onDestroy();
		}
		super.onDestroy();
	}
}
