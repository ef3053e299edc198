/*
 * Inflates the edit-profile screen and wires its two rows so that each opens a ChangeCredsFragment
 * pushed through the host activity's tab fragment manager. The change-e-mail row passes
 * CredType.EMAIL and the change-password row passes CredType.PASSWORD, as a serializable
 * "credType" argument.
 */
package com.norratia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class EditProfileFragment extends android.support.v4.app.Fragment {
    
    /**
     * Package-visible, unlike rootView. Set in onAttach and read by both click handlers when they
     * push the new fragment.
     */
    NorratiaActivity activity;
    
    private View rootView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a NorratiaActivity; any other activity throws ClassCastException here.
        this.activity = (NorratiaActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_edit_profile"), container, false);
        
        rootView = view;
        
        ((LinearLayout)rootView.findViewById(Norratia.getResourceId("id", "changeEmailLayout"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.Fragment fragment = new ChangeCredsFragment();
                Bundle bundle = new Bundle();
                // The enum is stored as a Serializable under "credType". Whatever reads the
                // argument must use the same key and cast it back to ChangeCredsFragment.CredType.
                bundle.putSerializable("credType", ChangeCredsFragment.CredType.EMAIL);
                fragment.setArguments(bundle);
                activity.getTabFragmentManager().pushFragment(fragment);
            }
        });
        ((LinearLayout)rootView.findViewById(Norratia.getResourceId("id", "changePasswordLayout"))).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.support.v4.app.Fragment fragment = new ChangeCredsFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("credType", ChangeCredsFragment.CredType.PASSWORD);
                fragment.setArguments(bundle);
                activity.getTabFragmentManager().pushFragment(fragment);
            }
        });
        
        return rootView;
    }
    
}
