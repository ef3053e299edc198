package com.norratia.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for showing another user's profile.
 */
public class ProfileOtherFragment extends WebFragment {
	private NorratiaActivity norratiaActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host is a NorratiaActivity.
		norratiaActivity = (NorratiaActivity) activity;
	}

	/**
	 * Sets up the link click client for profileOther and loads the page given
	 * by the "apiKey" and "targetUser" arguments; when a link is clicked in
	 * the profileOther, it may open a different fragment in the current tab.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);

		// Arguments are required and carry apiKey and targetUser as the link clients set them. If
		// either key is missing, no link client is set and nothing is loaded.
		Bundle bundle = getArguments();
		if (bundle.containsKey("apiKey") && bundle.containsKey("targetUser")) {
			String apiKey = bundle.getString("apiKey");
			String targetUser = bundle.getString("targetUser");
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("target_user", targetUser));
			webView.setWebViewClient(new ProfileOtherLinkClient());
			if (!(Connectivity.isConnected(norratiaActivity))) {
				NoConnectionDialog mNoConnection = new NoConnectionDialog();
				mNoConnection.show(norratiaActivity.getFragmentManager(), null);
			} else {
				// apiKey picks the page ("profile", "following", "followers" or empty), and
				// target_user picks whose page it is.
				ApiClient.load(this.webView, apiKey, params);
			}
		}

		return ret;
	}

	/**
	 * Loads again the page given by the "apiKey" and "targetUser" arguments the fragment was
	 * created with.
	 */
	public void reload() {
		webView.setWebViewClient(new ProfileOtherLinkClient());
		if (!(Connectivity.isConnected(norratiaActivity))) {
			NoConnectionDialog mNoConnection = new NoConnectionDialog();
			mNoConnection.show(norratiaActivity.getFragmentManager(), null);
		} else {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("target_user", getArguments().getString("targetUser")));
			ApiClient.load(this.webView, getArguments().getString("apiKey"), params);
		}
	}
	
	final class ProfileOtherLinkClient extends WebFragment.ProgressWebViewClient {
		private ProfileOtherFragment profileOtherFragment;
		
		ProfileOtherLinkClient() {
			super();
			profileOtherFragment = ProfileOtherFragment.this;
		}
		
		/**
		 * Catches link clicks launched from profile. It parses the link and
		 * produces an appropriate action/tab depending what the link is.
		 * 
		 * Expected links will look like this: kc-web://url kc-[type]://data
		 * 
		 * where [type] is one of { web, player }, and data is, if type is
		 * "web", the destination url; if type is "player", the JSON string of
		 * data.
		 */
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view,
				String stringUrl) {
			
			Pattern p = Pattern.compile("^(kc-(.*?)://)(.*)");
			Matcher m = p.matcher(stringUrl);

			if (m.find()) {
				if (m.group(1).length() > 0) {
					Norratia.NorratiaLog.info("Link of type kc-" + m.group(2)
							+ " clicked.");
					Norratia.NorratiaLog.info("  with content " + m.group(3));
					
					android.support.v4.app.Fragment tabContentFragment = null;
					
					if (m.group(2).equals("web")) {
						Pattern urlPattern = Pattern
								.compile("^.*?/api/(.*?)\\?(.*)");
						Matcher urlMatcher = urlPattern.matcher(m.group(3));

						if (urlMatcher.find()
								&& urlMatcher.group(1).length() > 0
								&& urlMatcher.group(2).length() > 0) {
							String apiEndpoint = urlMatcher.group(1);
							String apiKey = "";

							// apiKey is used in ProfileOtherFragment to decide
							// how to advance to the next screen
							if ("profile/".equals(apiEndpoint)) {
								apiKey = "profile";
							} else if ("follow/followinglist/"
									.equals(apiEndpoint)) {
								apiKey = "following";
							} else if ("follow/followerlist/"
									.equals(apiEndpoint)) {
								apiKey = "followers";
							}

							String[] urlParams = urlMatcher.group(2).split("&");
							for (String param : urlParams) { // example, f(a=b)
								String[] paramSplit = param.split("=");
								if ("target_user".equals(paramSplit[0]) && paramSplit.length > 1) {
									tabContentFragment = new ProfileOtherFragment();
									Bundle profileBundle = new Bundle();
									profileBundle.putString("apiKey", apiKey);
									profileBundle.putString("targetUser",
											paramSplit[1]);
									tabContentFragment
											.setArguments(profileBundle);
									break;
								}
							}
						}

					} else if (m.group(2).equals("player")) {
						// A bad encoding or JSON body only prints a stack trace, and no fragment
						// is pushed.
						try {
							String decoded = URLDecoder.decode(m.group(3),
									"UTF-8");
							JSONObject json = new JSONObject(decoded);

							tabContentFragment = new PlaylistFragment();
							Bundle playerBundle = new Bundle();
							playerBundle.putString("jsonString",
									json.toString());
							tabContentFragment.setArguments(playerBundle);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					
					// Both web and player links need a connection here. On the profile screen,
					// create, signin and settings links do not.
					if (tabContentFragment != null) {
						if (!Connectivity
								.isConnected(profileOtherFragment.norratiaActivity)) {
							NoConnectionDialog mNoConnection = new NoConnectionDialog();
							mNoConnection.show(profileOtherFragment.norratiaActivity
									.getFragmentManager(), null);
						} else {
							profileOtherFragment.norratiaActivity
								.getTabFragmentManager().pushFragment(tabContentFragment);
						}
					}

				}
			}

			// True for every URL, so this WebView never follows a link itself.
			return true;
		}
	}
}
