/*
 * Fills one tab by pushing a single root view controller chosen by index: 0 word details, 1
 * favorites, 2 games, 3 others. Any other index pushes nothing, and an exception from building a
 * controller is printed and swallowed.
 */
package com.eltefen.bn;

import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.custom.tab.AbstractTabActivity;
import com.custom.tab.AbstractTabRootManager;

public class TabRootManager extends AbstractTabRootManager {

	public TabRootManager(AbstractTabActivity activity, LayoutInflater layoutInflater, ViewAnimator viewFlipper, int index) {
		super(activity, layoutInflater, viewFlipper);
		try {
		switch (index) {
		case 0:
				pushViewController(new WordDetailsViewController(this));
			break;

		case 1:
				pushViewController(new FavoritesViewController(this));
			break;

		case 2:
				pushViewController(new GamesViewController(this));
			break;

		case 3:
				pushViewController(new OthersViewController(this));
			break;
		}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
}
