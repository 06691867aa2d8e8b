/*
 * Shows a screen with two buttons that open the study plan and the history views. Each button
 * pushes its controller onto this tab's stack through the tab root manager. When the screen
 * resumes, the soft keyboard is hidden.
 */
package com.eltefen.bn;

import android.view.View;
import android.widget.Button;

import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

public class FavoritesViewController extends AbstractViewController { 
    private View v;
    private Button buttonStudyPlan;
    private Button buttonHistory;

    public FavoritesViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.layout_tab_2_screen_1);
        try {
            v = getView();
            buttonStudyPlan = (Button) v.findViewById(R.id.button_study_plan);
            buttonHistory = (Button) v.findViewById(R.id.button_history);
            buttonStudyPlan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    // A new controller is built on each click and given this tab's root manager,
                    // so it stays in the same tab.
                    pushViewController(new StudyPlanViewController(getTabRootManager()));
                }
            });
            buttonHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    pushViewController(new HistoryViewController(getTabRootManager()));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any failure while hiding the keyboard is printed, and the screen still resumes.
            Utils.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
