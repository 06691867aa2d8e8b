/*
 * Sets up the About screen from the about layout and shows or hides its profile section depending
 * on the app's package name. Whenever the screen resumes, the soft keyboard is hidden.
 */
package com.eltefen.bn;

import android.view.View;

import com.zalnotor.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;

public class AboutViewController extends AbstractViewController { 
    private View v;
    private View profileView;

    public AboutViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.about);
        try {
            v = getView();
            profileView = v.findViewById(R.id.profile_layout);
            String packageName = getActivity().getPackageName();
            // The profile section shows only when the package name ends in .bn, .hi or .es, and is
            // gone otherwise. If a lookup throws, the error is printed and the view keeps its
            // layout default.
            if(packageName.endsWith(".bn") 
                || packageName.endsWith(".hi") 
                || packageName.endsWith(".es")
            ){
                profileView.setVisibility(View.VISIBLE);
            }else{
                profileView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        try {
            Utils.hideKeyboard(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
