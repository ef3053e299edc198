/*
 * Creates a full-size FrameLayout and, based on the "type" argument, asks the activity's tab
 * fragment manager to add a WatchFragment or a ProfileFragment into it for the matching tab.
 * Missing arguments or an unknown type log a message and return the empty container.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ValidFragment")
public class ReplaceableFragment extends android.support.v4.app.Fragment {

    /**
     * Values expected in the "type" argument.
     */
    public static final int WATCH_VIEW = 0;
    public static final int PROFILE_VIEW = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        int type = -1;

        FrameLayout container = new FrameLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        
        WebFragment replaceableChildFragment = null;
        int tabIndex = -1;
        
        Bundle fragmentArgs = getArguments();
        
        try {
            // The default of -1 matches no case, so a bundle without "type" falls to the default
            // branch; a null bundle throws here and is caught.
            type = fragmentArgs.getInt("type", -1);
        } catch (NullPointerException e) {
            Norratia.NorratiaLog.debug("No arguments given to ReplaceableFragment!");
            e.printStackTrace();
            return container;
        }
        
        switch (type) {
        case WATCH_VIEW:
            replaceableChildFragment = new WatchFragment();
            // The tab index is looked up in the activity's tabPositions by the tab's title.
            tabIndex = NorratiaActivity.tabPositions.get(NorratiaActivity.watchTitle);

            // Each type sets its own fixed id on the container, and addFragment receives that id
            // as the place to put the child.
            container.setId(129467712);
            break;
            
        case PROFILE_VIEW:
            replaceableChildFragment = new ProfileFragment();
            tabIndex = NorratiaActivity.tabPositions.get(NorratiaActivity.profileTitle);
            
            container.setId(104870518);
            break;
            
        default:
            Norratia.NorratiaLog.debug("Error: invalid initial fragment type.");
            return container;
        }
                
        NorratiaActivity activity = (NorratiaActivity) getActivity();
        
        activity.getTabFragmentManager().addFragment(container.getId(), replaceableChildFragment, tabIndex);
        
        return container;
        
    }
    
    
}
