/*
 * Root screen of the others tab: it inflates its layout and wires three buttons, each of which
 * pushes a newly built screen onto this tab's stack. It also hides the soft keyboard whenever it
 * becomes the displayed screen again.
 */
package com.eltefen.bn;

import android.view.View;
import android.widget.Button;

import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

/**
 * Others tab root, leading to the settings, add words and about screens.
 */
public class OthersViewController extends AbstractViewController {
    private View v;
    private Button buttonSettings;
    private Button buttonAddWords;
    private Button buttonAbout;

    public OthersViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.layout_tab_4_screen_1);
        // A button missing from the layout throws here; the error is printed and any listeners not
        // yet set stay unset.
        try {
            v = getView();
            buttonSettings = (Button) v.findViewById(R.id.button_settings);
            buttonAddWords = (Button) v.findViewById(R.id.button_add_words);
            buttonAbout = (Button) v.findViewById(R.id.button_about);
            buttonSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    // Each click builds a new controller, so the pushed screen is inflated afresh;
                    // this screen stays below it until back pops it.
                    pushViewController(new SettingsViewController(getTabRootManager()));
                }
            });
            buttonAddWords.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    pushViewController(new AddWordsViewController(getTabRootManager()));
                }
            });
            buttonAbout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View vv) {
                    pushViewController(new AboutViewController(getTabRootManager()));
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
            // Runs on push and again when a screen above is popped, so a keyboard left open up
            // there is closed.
            Utils.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
