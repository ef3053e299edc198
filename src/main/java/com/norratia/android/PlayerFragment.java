/*
 * Plays one video on a SurfaceView inside a fragment, with a controller overlay toggled by touch.
 * onCreateView parses the "jsonString" argument, creates the controller and the VideoPlayer, lets
 * initPlayerAndIntermediateBottom decide whether setup goes on, then sets the data source and
 * prepares. Playback starts through PlaybackHandler, which waits for two signals: a prepared
 * message sent through sendPreparedMsg, and a surface message sent when the surface is created or
 * already matches the requested size. The overridable hooks handleVideoCompletion, setFullScreen
 * and initPlayerAndIntermediateBottom do nothing or return false here.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerFragment extends android.support.v4.app.Fragment
  implements SurfaceHolder.Callback
{
  protected View rootView;
  protected VideoPlayer player;
  protected VideoControllerView controllerView;
  protected int currVideoIndex;
  protected int numVideosInPlaylist;
  protected JSONObject jsonData;
  protected ClickCorrectWebView intermediateBottom;
  protected String currVideoUrl;
  protected String currVideoId;
  protected String currVideoTitle;
  private VideoSurfaceView videoSurface;
  private FrameLayout videoSurfaceContainer;
  private Handler messageHandler;

  public PlayerFragment()
  {
    // Created with the fragment so it exists before any surface or player callback sends to it.
    this.messageHandler = new PlaybackHandler(this);
  }

  /**
   * Reuses the surface when its aspect ratio equals width over height and only resends the
   * surface-ready message; otherwise it builds a new one. Example: 1280 by 720 gives about 1.778,
   * while a height of 0 or less gives -1.0. A new surface reports readiness later through
   * surfaceCreated.
   */
  public void createSurfaceView(int width, int height)
  {
    double d = -1.0D;
    if (height > 0)
    {
      d = (double) width / height;
    }
    if ((videoSurface == null) || (videoSurface.getAspectRatio() != d))
    {
      Norratia.NorratiaLog.debug("Creating new SurfaceView...");
      if (videoSurface != null)
      {
        Norratia.NorratiaLog.debug("New aspect ratio: " + d + ", old aspect ratio: " + videoSurface.getAspectRatio());
      }
      videoSurface = new VideoSurfaceView(getActivity(), width, height);
      videoSurface.getHolder().addCallback(this);
      // The fixed id lets the next call find and remove this surface before it adds a replacement.
      videoSurface.setId(123456);
      View oldSurfaceView = videoSurfaceContainer.findViewById(123456);
      if (oldSurfaceView != null)
      {
        videoSurfaceContainer.removeView(oldSurfaceView);
      }
      ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
      // Index 0 puts the surface beneath the other children.
      videoSurfaceContainer.addView(videoSurface, 0, layoutParams);
      return;
    }
    messageHandler.sendEmptyMessage(2);
  }

  public VideoControllerView getControllerView()
  {
    return this.controllerView;
  }

  public VideoSurfaceView getVideoSurface()
  {
    return this.videoSurface;
  }

  public FrameLayout getVideoSurfaceContainer()
  {
    return this.videoSurfaceContainer;
  }

  protected void handleVideoCompletion()
  {
  }

  protected boolean initPlayerAndIntermediateBottom()
  {
    return false;
  }

  @SuppressLint({"SetJavaScriptEnabled"})
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(Norratia.getResourceId("layout", "z_norratia_fragment_player"), container, false);
    try
    {
      jsonData = new JSONObject(getArguments().getString("jsonString", ""));
    }
    catch (JSONException e)
    {
      e.printStackTrace();

      jsonData = new JSONObject();
      // On unparsable JSON the user sees a message and setup stops before any view lookups, so the
      // container, web view, controller and touch listeners stay unset.
      MessageDialog dialog = new MessageDialog(Norratia.getLocalizedString("norratiaNoVideoAvailable"), Norratia.getLocalizedString("norratiaCantBeLoaded"));

      dialog.show(getActivity().getSupportFragmentManager(), "");
      return rootView;
    }
    videoSurfaceContainer = (FrameLayout) rootView.findViewById(Norratia.getResourceId("id", "videoSurfaceContainer"));
    intermediateBottom = (ClickCorrectWebView) rootView.findViewById(Norratia.getResourceId("id", "intermediateBottom"));
    controllerView = new VideoControllerView(getActivity());

    // Releases a player left from an earlier view creation before replacing it.
    if (player != null)
    {
      player.release();
    }
    player = new VideoPlayer(this);
    controllerView.setAnchor(this);
    // The base version returns false, so without an override setup ends here with no touch
    // handling and no data source.
    if (!initPlayerAndIntermediateBottom()) {
      return rootView;
    }
    else
    {
      videoSurfaceContainer.setOnTouchListener(new View.OnTouchListener()
        {
          public final boolean onTouch(View view, MotionEvent event)
          {
            // Only a press toggles the controller. Returning true keeps the rest of the gesture
            // here. When playing, the default show() is used; when paused, show(0).
            if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
              if (controllerView.isShowing())
              {
                controllerView.hide();
              }
              else if (player.isPlaying())
              {
                controllerView.show();
              }
              else
              {
                controllerView.show(0);
              }
            }

            return true;
          }
        });

      // swallow touches so they do not reach views underneath
      rootView.setOnTouchListener(new View.OnTouchListener()
        {
          public final boolean onTouch(View view, MotionEvent event)
          {
            return true;
          }
        });

      boolean isReplayActivity = getActivity() instanceof ReplayActivity;
      if (isReplayActivity)
      {
        ((ReplayActivity) getActivity()).setFragment(this);
      }
      // Errors are only logged and the view is still returned.
      try
      {
        player.setDataSource(currVideoUrl);
        player.prepare();
      }
      catch (IllegalStateException e)
      {
        Norratia.NorratiaLog.error("Media player source could not be set.");
        e.printStackTrace();
      }
      catch (IOException e)
      {
        Norratia.NorratiaLog.error("Video data could not be read.");
        e.printStackTrace();
      }
      return rootView;
    }
  }

  public void onDetach()
  {
    super.onDetach();
    // Pending controller and playback messages are removed before teardown. The player is stopped
    // before it is released.
    messageHandler.removeCallbacksAndMessages(null);
    if (controllerView != null)
    {
      controllerView.removeHandlerMessages();
    }
    if (player != null)
    {
      player.stop();
      player.release();
    }
  }

  public void onHiddenChanged(boolean hidden)
  {
    if (videoSurface != null)
    {
      // The handler attaches the display only while the surface is visible.
      if (hidden)
      {
        videoSurface.setVisibility(View.INVISIBLE);
      }
      else
      {
        videoSurface.setVisibility(View.VISIBLE);
      }
    }
    super.onHiddenChanged(hidden);
  }

  public void onPause()
  {
    super.onPause();
    if (player != null)
    {
      if (player.canPause())
      {
        player.pause();
      }
    }
  }

  public void pausePlayer()
  {
    this.player.pause();
  }

  /**
   * Message 0 clears both readiness bits, so both a prepared and a surface signal are needed
   * before the next start.
   */
  public void resetStartHandler()
  {
    this.messageHandler.sendEmptyMessage(0);
  }

  public void sendPreparedMsg()
  {
    this.messageHandler.sendEmptyMessage(1);
  }

  protected void setFullScreen(boolean fullScreen)
  {
  }

  public void setVideoDims(int width, int height)
  {
    this.videoSurface.setVideoDimensions(width, height);
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
  }

  /**
   * Marks the surface as ready; the handler hands the holder to the player.
   */
  public void surfaceCreated(SurfaceHolder holder)
  {
    this.messageHandler.sendEmptyMessage(2);
  }

  public void surfaceDestroyed(SurfaceHolder holder)
  {
  }

  // Bit 1 is set once the player is prepared, bit 2 once the surface exists;
  // playback starts when both are set.
  static final class PlaybackHandler extends Handler
  {
    /**
     * Weak so a queued message does not keep a detached fragment in memory.
     */
    private final WeakReference<PlayerFragment> fragmentRef;
    private int handlerState;

    PlaybackHandler(PlayerFragment fragment)
    {
      fragmentRef = new WeakReference<PlayerFragment>(fragment);
      handlerState = 0;
    }

    /**
     * Example: message 1 makes the state 1, then message 2 raises it to 3, so the player starts
     * and the state returns to 0. Two surface messages in a row only leave it at 2.
     */
    public final void handleMessage(Message msg)
    {
      Norratia.NorratiaLog.debug("handleMessage with msg.what: " + msg.what);
      final PlayerFragment fragment = fragmentRef.get();

      switch (msg.what)
      {
      default:
        break;
      case 0:
        handlerState = 0;
        break;
      case 1:
        handlerState |= 0x1;
        break;
      case 2:
        handlerState |= 0x2;
        if (fragment.videoSurface.getVisibility() == View.VISIBLE)
        {
          fragment.player.setDisplay(fragment.videoSurface.getHolder());
        }
        break;
      }
      Norratia.NorratiaLog.debug("handler state is now " + handlerState);

      if (handlerState == 3)
      {
        Norratia.NorratiaLog.debug("handler starting player");

        fragment.player.start();

        if (fragment.getActivity() instanceof NorratiaActivity)
        {
          NorratiaActivity norratiaActivity = (NorratiaActivity) fragment.getActivity();
          CharSequence currentTabText = norratiaActivity.getTabFragmentManager().getCurrentTab().getText();
          // In NorratiaActivity, the player is paused right after starting unless the current tab
          // is watch or profile. In other activities playback continues.
          if (!currentTabText.equals(NorratiaActivity.watchTitle) && !currentTabText.equals(NorratiaActivity.profileTitle))
          {
            fragment.player.pause();
          }
        }

        // Reset so a later surface or prepared message alone does not start playback again.
        handlerState = 0;
      }
    }
  }
}
