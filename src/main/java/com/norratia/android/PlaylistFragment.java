/*
 * Plays either one video or a playlist described by the inherited jsonData: a "videos" array with
 * "start_pos", or top-level "title", "video_url" and "video_id" keys.
 * initPlayerAndIntermediateBottom sets the current video fields, wires the prev and next buttons
 * for playlists, and loads the intermediateBottom web view for the current video_id. prevVideo and
 * nextVideo move currVideoIndex and call playCurrentVideo, which resets the player and reloads
 * that web view. When a video completes, playback advances to the next one, and after the last
 * video the activity's back action runs. PlaylistLinkClient intercepts kc- links in the web view,
 * opening another user's profile or showing a sign-in dialog.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment actually plays the video. 
 */
@SuppressLint("SetJavaScriptEnabled")
public class PlaylistFragment extends PlayerFragment {
	/**
	 * Set in onAttach and used for connectivity checks and fragment managers, so the fragment must
	 * be attached before any playback method runs.
	 */
	NorratiaActivity          norratiaActivity;
	
	/**
	 * Triggers loading of current video in playlist and updates UI accordingly.
	 */
	private void playCurrentVideo() {
		if (!(Connectivity.isConnected(norratiaActivity))) {
			NoConnectionDialog mNoConnection = new NoConnectionDialog();
			mNoConnection.show(norratiaActivity.getFragmentManager(), null);
		} else {
			try {
				// On a JSONException the three fields keep the previous video's values, and the
				// player steps below still run with them.
				currVideoTitle = jsonData.getJSONArray("videos")
						.getJSONObject(currVideoIndex).getString("title");
				currVideoUrl = jsonData.getJSONArray("videos")
						.getJSONObject(currVideoIndex).getString("video_url");
				currVideoId = jsonData.getJSONArray("videos")
						.getJSONObject(currVideoIndex).getString("video_id");

				Norratia.NorratiaLog.info("  playing video...");
				Norratia.NorratiaLog.info("    index: " + currVideoIndex);
				Norratia.NorratiaLog.info("    title: " + currVideoTitle);
				Norratia.NorratiaLog.info("    url: " + currVideoUrl);
				Norratia.NorratiaLog.info("    id: " + currVideoId);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				this.controllerView.removeHandlerMessages();

				// reset returns the MediaPlayer to its idle state, which setDataSource requires;
				// prepare is synchronous and blocks until the source is ready.
				this.player.reset();
				this.player.setDataSource(currVideoUrl);
				this.player.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				MessageDialog dialog = new MessageDialog("Media Player Error",
						"The video data could not be read.");
				dialog.show(this.getActivity().getSupportFragmentManager(), "");
			}
			// Shows a 1-based position, so index 2 of 5 videos gives "Title - 3/5".
			this.controllerView.setVideoTitle(currVideoTitle + " - " + 
					(currVideoIndex + 1) + "/" + numVideosInPlaylist);

			// The bottom web view is reloaded for the new video_id, so its content follows the
			// video now playing.
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("video_id", currVideoId));
			ApiClient.load(this.intermediateBottom, "intermediateBottom",
					params);
		}
	}

	/**
	 * Called when the video is completed. This invokes {@link #nextVideo}
	 * if there is a playlist.
	 */
	@Override
	protected void handleVideoCompletion() {
		// Only a playlist advances; a single video instead shows the controller again.
		if (jsonData.has("videos")) {
			nextVideo();
		} else {
			this.controllerView.show(0);
		}
	}
	
	/**
	 * Initializes the player, and calls necessary parsing and loading code.
	 * If there is out-of-the-ordinary behavior encountered, this returns false,
	 * otherwise true.
	 * @return If normal behavior was executed.
	 */
	@Override
	protected boolean initPlayerAndIntermediateBottom() {
		boolean videoListExists = jsonData.has("videos");
		try {
			if (videoListExists) {
				// start_pos must be a valid index into "videos"; if it is out of range,
				// getJSONObject throws, the catch shows a dialog, and false is returned.
				currVideoIndex = jsonData.getInt("start_pos");
				numVideosInPlaylist = jsonData.getJSONArray("videos").length();
				JSONObject firstVidObject = jsonData.getJSONArray("videos")
						.getJSONObject(currVideoIndex);
				currVideoTitle = firstVidObject.getString("title");
				currVideoUrl = firstVidObject.getString("video_url");
				currVideoId = firstVidObject.getString("video_id");

				// The prev and next buttons are wired only when a playlist exists.
				this.controllerView.setPrevNextListeners(
						new View.OnClickListener() { public void onClick(View v) { prevVideo(); }},
						new View.OnClickListener() { public void onClick(View v) { nextVideo(); }});
			} else {
				// With an index of -1 and a count of 0, nextVideo goes straight to back navigation
				// (-1 < -1 is false) and prevVideo does nothing.
				currVideoIndex = -1;
				numVideosInPlaylist = 0;
				currVideoTitle = jsonData.getString("title");
				currVideoUrl = jsonData.getString("video_url");
				currVideoId = jsonData.getString("video_id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MessageDialog dialog = new MessageDialog("No Video Available",
					"That video can't be loaded right now.");
			dialog.show(this.getActivity().getSupportFragmentManager(), "");
			return false;
		}
		if (jsonData.has("videos")) {
			this.controllerView.setVideoTitle(currVideoTitle + " - " + (currVideoIndex + 1)
					+ "/" + numVideosInPlaylist);
		} else {
			this.controllerView.setVideoTitle(currVideoTitle);
		}
		this.controllerView.setIncludeTitle(false);
		// A looping MediaPlayer never completes, so looping is off to let each video end and
		// playback move on.
		this.player.setLooping(false);
		
		// The view is looked up by resource name at runtime, not by a generated id constant.
		intermediateBottom = (ClickCorrectWebView) rootView.findViewById(Norratia
				.getResourceId("id", "intermediateBottom"));
		// Link clicks in this view go to PlaylistLinkClient rather than loading in place.
		intermediateBottom.setWebViewClient(new PlaylistLinkClient());
		intermediateBottom.getSettings().setJavaScriptEnabled(true);
		intermediateBottom.setVisibility(WebView.VISIBLE);
		intermediateBottom.addKeyboardLayoutListener();
		
		if (!(Connectivity.isConnected(norratiaActivity))) {
			NoConnectionDialog mNoConnection = new NoConnectionDialog();
			mNoConnection.show(norratiaActivity.getFragmentManager(), null);
		} else {
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("video_id", currVideoId));
			ApiClient.load(this.intermediateBottom, "intermediateBottom",
					params);
		}
		return true;
	}
	
	/**
	 * Synchronized with prevVideo so that index changes do not interleave; with 5 videos at index
	 * 4 the check fails and the back action runs.
	 */
	synchronized public void nextVideo() {
		if (currVideoIndex < numVideosInPlaylist - 1) {
			++currVideoIndex;
			this.playCurrentVideo();
		} else {
			getActivity().onBackPressed();
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host is a NorratiaActivity.
		norratiaActivity = (NorratiaActivity) activity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Norratia.NorratiaLog.info("PlaylistFragment.onResume()");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Norratia.NorratiaLog.info("PlaylistFragment.onStart()");
	}

	/**
	 * At index 0 this does nothing, so there is no wrap-around to the last video.
	 */
	synchronized public void prevVideo() {
		if (currVideoIndex > 0) {
			--currVideoIndex;
			this.playCurrentVideo();
		}
	}
	
	/**
	 * @see PlayerFragment
	 */
	@Override
	protected void setFullScreen(boolean fullScreen) {
		// Starts as full width with zero height; the non-full-screen branch relies on the zero
		// height plus weight 3 to share space with the web view.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0);

		// Full screen hides the web view, shows the title in the controller, and lets the video
		// fill its parent.
		if (fullScreen) {
			this.intermediateBottom.setVisibility(WebView.GONE);
			this.getControllerView().setIncludeTitle(true);
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			this.intermediateBottom.setVisibility(WebView.VISIBLE);
			this.getControllerView().setIncludeTitle(false);
			lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			lp.height = 0;
			lp.weight = 3;
		}

		this.getVideoSurfaceContainer().setLayoutParams(lp);
	}

	/**
	 * Handles links inside the intermediateBottom web view and reaches the outer fragment's player
	 * and activity.
	 */
	final class PlaylistLinkClient extends WebFragment.ProgressWebViewClient {
		private PlaylistFragment playlistFragment;
		
		PlaylistLinkClient() {
			super();
			playlistFragment = PlaylistFragment.this;
		}
		
		/**
		 * Catches link clicks launched from playlist. It parses the link and
		 * produces an appropriate action/tab depending what the link is.
		 * 
		 * Expected links will look like this: kc-web://url kc-[type]://data
		 * 
		 * where [type] is one of { web, require-signin }, and data is, if type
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
					
					android.support.v4.app.Fragment tabContentFragment = null;
					
					if (m.group(2).equals("web")) {
						// For "/api/follow/followerlist/?target_user=42", group 1 is
						// "follow/followerlist/", which maps to apiKey "followers", and group 2
						// yields targetUser "42"; any other endpoint leaves apiKey empty.
						Pattern urlPattern = Pattern
								.compile("^.*?/api/(.*?)\\?(.*)");
						Matcher urlMatcher = urlPattern.matcher(m.group(3));

						if (urlMatcher.find() && urlMatcher.group(1).length() > 0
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

							String[] args = urlMatcher.group(2).split("&");
							// Only the first target_user parameter with a value is used, and its
							// value is passed as is, without URL decoding.
							for (String arg : args) { // example, f(a=b)
								String[] argSplit = arg.split("=");
								if ("target_user".equals(argSplit[0]) && argSplit.length > 1) {
									tabContentFragment = new ProfileOtherFragment();
									Bundle profileBundle = new Bundle();
									profileBundle.putString("apiKey", apiKey);
									profileBundle.putString("targetUser",
											argSplit[1]);
									tabContentFragment
											.setArguments(profileBundle);
									break;
								}
							}
						}

					} else if (m.group(2).equals("require-signin")) {
						// The data is percent-decoded, so "Please%20sign%20in" becomes "Please
						// sign in".
						String reason = Uri.decode(m.group(3));
						RequireSignInDialog requireDialog = new RequireSignInDialog(
								reason);

						requireDialog.show(playlistFragment.norratiaActivity
								.getSupportFragmentManager(), null);
					}
					
					// A fragment is pushed only for kc-web links with a target_user value;
					// playback is paused first so it does not continue behind the new screen.
					if (tabContentFragment != null) {
						if (player.canPause()) {
							player.pause();
						}
						if (!Connectivity
								.isConnected(PlaylistFragment.this.getActivity())) {
							NoConnectionDialog noConnection = new NoConnectionDialog();
							noConnection.show(PlaylistFragment.this.getActivity().getFragmentManager(),
									null);
						} else {
							playlistFragment.norratiaActivity
								.getTabFragmentManager().pushFragment(tabContentFragment);
						}
					}

				}
			}

			// Returning true for every URL stops the WebView from navigating by itself, so links
			// that are not kc- do nothing.
			return true;
		}

	}
}
