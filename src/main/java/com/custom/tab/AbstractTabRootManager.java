/*
 * Keeps one tab's screens as a stack in viewControllers, matched child for child by the
 * ViewAnimator, so the last child is the top controller and the one displayed. Pushing adds a
 * view, displays it and resumes its controller. Popping removes a view, destroys its controller
 * and resumes the new top. Back and resume go to the top controller only.
 */
package com.custom.tab;

import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import java.util.ArrayList;
import java.util.List;

/**
 * One tab's stack of view controllers, each shown as a child of the tab's ViewAnimator; the top of
 * the stack is the one displayed.
 */
public abstract class AbstractTabRootManager {
	private final AbstractTabActivity activity;
	private final LayoutInflater layoutInflater;
	private final ViewAnimator viewAnimator;
	/**
	 * Package-private so the tab activity and the controllers can read the stack; index 0 is the
	 * root.
	 */
	final List<AbstractViewController> viewControllers = new ArrayList<AbstractViewController>();

	public AbstractTabRootManager(AbstractTabActivity activity, LayoutInflater layoutInflater, ViewAnimator viewAnimator) {
		this.activity = activity;
		this.layoutInflater = layoutInflater;
		this.viewAnimator = viewAnimator;
	}

	public AbstractTabActivity getActivity() {
		return activity;
	}

	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}

	public ViewAnimator getViewAnimator() {
		return viewAnimator;
	}

	public void pushViewController(AbstractViewController viewController) {
		viewControllers.add(viewController);
		viewAnimator.addView(viewController.getView());
		viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);
		// The controller is resumed only after its view is the displayed child.
		viewController.onResume();
	}

	/**
	 * Removes the controller from the stack and shows the one below it.
	 */
	void popViewController(AbstractViewController viewController) {
		// A controller not on the stack, such as one already finished, makes the call do nothing.
		if (viewControllers.remove(viewController)) {
			viewAnimator.removeView(viewController.getView());
			viewController.onDestroy();
			if (!viewControllers.isEmpty()) {
				// If the stack is now empty, nothing is shown or resumed; otherwise the new top is
				// shown and resumed.
				viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);
				onResume();
			}
		}
	}

	public void sendBroadcastMessage(String key, String value) {
		activity.sendBroadcastMessage(key, value);
	}

	void onResume() {
		if (!viewControllers.isEmpty()) {
			viewControllers.get(viewControllers.size() - 1).onResume();
		}
	}

	boolean onBackPressed() {
		// An empty stack returns false, which leaves back to the activity.
		return !viewControllers.isEmpty() && viewControllers.get(viewControllers.size() - 1).onBackPressed();
	}
}
