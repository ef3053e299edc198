/*
 * Shows the "watch" web page and turns taps on its special links into app navigation. A URL shaped
 * like kc-<type>://<payload> is logged. For the player type, the payload is URL-decoded, parsed as
 * JSON and pushed as a PlaylistFragment onto the activity's tab stack. Every URL load is
 * intercepted, so the web view never navigates by itself.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class WatchFragment extends WebFragment {
    public boolean watching = false;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Replaces the client set by WebFragment, so link taps go through the handler below.
        webView.setWebViewClient(new PlayerLinkClient());
        // The page is loaded only when a connection exists.
        if (Connectivity.isConnected(getActivity())) {
            ApiClient.load(webView, "watch");
        }

        return view;
    }

    final class PlayerLinkClient extends ProgressWebViewClient {
        private WatchFragment owner = WatchFragment.this;

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            Pattern pattern = Pattern.compile("^(kc-(.*?)://)(.*)");
            Matcher matcher = pattern.matcher(url);

            if (matcher.find() && matcher.group(1).length() > 0) {
                Norratia.NorratiaLog.info("Link of type kc-" + matcher.group(2) + " clicked.");
                Norratia.NorratiaLog.info("  with content " + matcher.group(3));
                if (matcher.group(2).equals("player")) {
                    // When offline, a no-connection dialog is shown in place of the playlist.
                    if (!Connectivity.isConnected(owner.getActivity())) {
                        new NoConnectionDialog().show(owner.getActivity().getFragmentManager(), null);
                        return true;

                    }
                    try {
                        String jsonEncodedString = URLDecoder.decode(matcher.group(3), "UTF-8");
                        // The JSON is parsed and serialised again, so the playlist gets a
                        // well-formed JSON string under "jsonString".
                        JSONObject jsonObject = new JSONObject(jsonEncodedString);
                        PlaylistFragment fragment = new PlaylistFragment();
                        Bundle args = new Bundle();
                        args.putString("jsonString", jsonObject.toString());
                        fragment.setArguments(args);

                        // The cast requires the host activity to be a NorratiaActivity.
                        NorratiaActivity activity = (NorratiaActivity) owner.getActivity();
                        activity.getTabFragmentManager().pushFragment(fragment);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Returns true for every URL, including ones that are not kc- links, so the web view
            // never loads them itself.
            return true;
        }
    }
}
