/*
 * Hosts a LoginFragment in a full-screen vertical LinearLayout and passes the intent's extras to
 * it as arguments. A back press first tells the fragment that login was cancelled, then runs the
 * normal back handling.
 */
package com.norratia.android;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class WebActivity extends android.support.v4.app.FragmentActivity {
    private LoginFragment loginFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // The fixed container id lets the fragment be added to this layout and looked up again
        // after recreation.
        mainLayout.setId(12321);
        setContentView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The fragment is added only on first creation. After recreation the restored one is
        // found, so a back press still reports the cancellation.
        if (savedInstanceState == null) {
            loginFragment = new LoginFragment();
            loginFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(mainLayout.getId(), loginFragment).commit();
        } else {
            loginFragment = (LoginFragment) getSupportFragmentManager().findFragmentById(mainLayout.getId());
        }
    }

    @Override
    public void onBackPressed() {
        if (loginFragment != null) {
            // The fragment is told before super, which may finish the activity.
            loginFragment.onLoginCancelled();
        }
        super.onBackPressed();
    }
}
