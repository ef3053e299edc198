/*
 * Hosts one replay player. onCreate builds a vertical LinearLayout as the content view, packs the
 * title, video URL and video id extras into a JSON string, and adds a ReplayFragment that receives
 * it as "jsonString". backPressed lets ReplayFragment skip its own back call once the user has
 * pressed back.
 */
package com.norratia.android;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayActivity extends android.support.v4.app.FragmentActivity {

    /**
     * Set only after super.onBackPressed has handled the press, and never reset.
     */
    private boolean backPressed = false;
    
    public boolean getBackPressed() {
        return backPressed;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;
    }
    
    private PlayerFragment playerFragment;

    /**
     * Replaces the stored player reference; onCreate also sets it when it creates the fragment.
     */
    public void setFragment(PlayerFragment frag) {
        playerFragment = frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a linear layout to hold the fragment
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Create an ID for it
        layout.setId(1234321);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Instantiate the fragment
        if (savedInstanceState == null) {
            // Create the replay fragment
            Bundle arguments = getIntent().getExtras();
            
            JSONObject videoJson = new JSONObject();
            
            try {
                // Missing extras become empty strings, so ReplayFragment still finds all three
                // keys.
                videoJson.put("title", arguments.getString("title", ""));
                videoJson.put("video_url", arguments.getString("video_url", ""));
                videoJson.put("video_id", arguments.getString("video_id", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Bundle fragArguments = new Bundle();
            fragArguments.putString("jsonString", videoJson.toString());
            playerFragment = new ReplayFragment();
            playerFragment.setArguments(fragArguments);

            // Reached only on first creation. On re-creation the fragment manager restores the
            // existing fragment, so adding here would stack a second player.
            getSupportFragmentManager().beginTransaction().add(layout.getId(), playerFragment).commit();
        }

    }

}
