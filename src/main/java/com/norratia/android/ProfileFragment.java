package com.norratia.android;

import android.app.Activity;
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

/**
 * A fragment for showing the web-based profile view.
 */
public class ProfileFragment extends WebFragment {
	private NorratiaActivity norratiaActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host is a NorratiaActivity. The link client reaches
		// the activity through this field.
		norratiaActivity = (NorratiaActivity) activity;
	}

	/**
	 * Sets up the link click client for profile and loads the profile; when a
	 * link is clicked in the profile, it may open a different fragment in the
	 * current tab.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = super.onCreateView(inflater, container, savedInstanceState);

		// The link client is set before loading so that links on the first page are already
		// caught.
		this.webView.setWebViewClient(new ProfileLinkClient());

		if (!(Connectivity.isConnected(getActivity()))) {
			NoConnectionDialog mNoConnection = new NoConnectionDialog();
			mNoConnection.show(getActivity().getFragmentManager(), null);
		} else {
			ApiClient.load(this.webView, "profile");
		}

		return ret;
	}

	/**
	 * Same load as onCreateView. Offline it only shows the dialog and leaves the current page as
	 * it is.
	 */
	public void reload() {
		if (!(Connectivity.isConnected(getActivity()))) {
			NoConnectionDialog mNoConnection = new NoConnectionDialog();
			mNoConnection.show(getActivity().getFragmentManager(), null);
		} else {
			ApiClient.load(this.webView, "profile");
		}
	}

	final class ProfileLinkClient extends WebFragment.ProgressWebViewClient {
		private ProfileFragment profileFragment;
		
		ProfileLinkClient() {
			super();
			profileFragment = ProfileFragment.this;
		}
		
		/**
		 * Catches link clicks launched from profile. It parses the link and
		 * produces an appropriate action/tab depending what the link is.
		 * 
		 * Expected links will look like this:
		 * 
		 * kc-[type]://data
		 * 
		 * where [type] is one of
		 * 
		 * { create, signin, settings, player, web }
		 * 
		 * and data is, if type is "player", the JSON string of data; if type
		 * is "web", the destination url; otherwise any encoded data.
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
					
					// Only player and web links check connectivity. The create, signin and
					// settings screens open offline.
					boolean requireInternet = false;
					android.support.v4.app.Fragment tabContentFragment = null;
					
					if (m.group(2).equals("create")) {
						tabContentFragment = new CreateProfileFragment();
					} else if (m.group(2).equals("signin")) {
						tabContentFragment = new SignInFragment();
					} else if (m.group(2).equals("settings")) {
						tabContentFragment = new ProfileSettingsFragment();
					} else if (m.group(2).equals("player")) {
						requireInternet = true;

						try {
							// URLDecoder turns "+" into a space as well as decoding %XX escapes.
							// The JSON is serialised again before it is stored under "jsonString".
							// If parsing fails no fragment is created, so the click does nothing.
							String decoded = URLDecoder.decode(m.group(3),
									"UTF-8");
							JSONObject json = new JSONObject(decoded);

							tabContentFragment = new PlaylistFragment();
							Bundle playerBundle = new Bundle();
							playerBundle.putString("jsonString",
									json.toString());
							tabContentFragment.setArguments(playerBundle);
						} catch (JSONException e) {
							Norratia.NorratiaLog
									.error("Error parsing json from kc-player link.");
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if (m.group(2).equals("web")) {
						requireInternet = true;

						Pattern urlPattern = Pattern
								.compile("^.*?/api/(.*?)\\?(.*)");
						Matcher urlMatcher = urlPattern.matcher(m.group(3));

						// Endpoint and target_user parsing works the same way as in the other link
						// clients. Only the first target_user is used.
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
					}

					if (tabContentFragment != null) {
						if (!requireInternet
								|| Connectivity
										.isConnected(profileFragment.norratiaActivity)) {
							profileFragment.norratiaActivity
							.getTabFragmentManager().pushFragment(tabContentFragment);
						} else {
							NoConnectionDialog mNoConnection = new NoConnectionDialog();
							mNoConnection.show(profileFragment.norratiaActivity
									.getFragmentManager(), null);
						}
					}
				}
			}

			// Returns true for every URL, so the profile page never navigates on its own.
			return true;
		}
	}
}
