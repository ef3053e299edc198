package com.norratia.android;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

/**
 * Shows one video described by a JSON argument. Playback starts only after PlaybackHandler has
 * received both the prepared and the surface-ready message.
 */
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
    // Created with the fragment so it exists before any surface callback arrives.
    Handler localMessageHandler = new PlaybackHandler(this);
    this.messageHandler = localMessageHandler;
  }

  public void createSurfaceView(int paramInt1, int paramInt2)
  {
    // Width over height: 1280 by 720 gives 1.777…. A height of 0 or less leaves -1.0. A new
    // surface is built only when there is none or the ratio differs.
    double d = -1.0D;
    if (paramInt2 > 0)
    {
      int i = paramInt1;
      int j = paramInt2;
      d = (double) i / j;
    }
    if ((videoSurface == null) || (videoSurface.getAspectRatio() != d))
    {
      Norratia.NorratiaLog.debug("Creating new SurfaceView...");
      if (videoSurface != null)
      {
        Norratia.NorratiaLog.debug("New aspect ratio: " + d + ", old aspect ratio: " + videoSurface.getAspectRatio());
      }
      VideoSurfaceView localVideoSurface1 = new VideoSurfaceView(getActivity(), paramInt1, paramInt2);
      videoSurface = localVideoSurface1;
      SurfaceHolder localSurfaceHolder = videoSurface.getHolder();
      PlayerFragment localPlayerFragment2 = this;
      localSurfaceHolder.addCallback(localPlayerFragment2);
      VideoSurfaceView localVideoSurface2 = videoSurface;
      int i1 = 123456;
      localVideoSurface2.setId(i1);
      FrameLayout localFrameLayout1 = videoSurfaceContainer;
      int i2 = 123456;
      // The fixed id finds the previous surface so only one stays in the container.
      View oldSurfaceView = localFrameLayout1.findViewById(i2);
      if (oldSurfaceView != null)
      {
        FrameLayout localFrameLayout3 = videoSurfaceContainer;
        localFrameLayout3.removeView(oldSurfaceView);
      }
      FrameLayout localFrameLayout4 = videoSurfaceContainer;
      VideoSurfaceView localVideoSurface3 = videoSurface;
      int i3 = 0;
      ViewGroup.LayoutParams localLayoutParams = new FrameLayout.LayoutParams(-1, -1, 17);
      // Index 0 puts the surface beneath the other children. -1 is MATCH_PARENT and 17 is
      // Gravity.CENTER.
      localFrameLayout4.addView(localVideoSurface3, i3, localLayoutParams);
      return;
    }
    // A reused surface will not call surfaceCreated again, so the surface-ready message is sent
    // directly.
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
    // Returning false makes onCreateView stop after building views. A true result continues to
    // touch handling and to loading currVideoUrl.
    return false;
  }

  @SuppressLint({"SetJavaScriptEnabled"})
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    int i = Norratia.getResourceId("layout", "z_norratia_fragment_player");
    View localView1 = paramLayoutInflater.inflate(i, paramViewGroup, false);
    rootView = localView1;
    Bundle localBundle1 = getArguments();
    try
    {
      String str1 = "jsonString";
      String str2 = "";
      // A missing key yields "", which JSONObject rejects. Absent and malformed data therefore
      // both end with empty jsonData, a dialog, and an early return with nothing wired.
      String str3 = localBundle1.getString(str1, str2);
      JSONObject localJSONObject1 = new JSONObject(str3);
      jsonData = localJSONObject1;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();

      JSONObject localJSONObject2 = new JSONObject();
      jsonData = localJSONObject2;
      MessageDialog localMessageDialog = new MessageDialog(Norratia.getLocalizedString("norratiaNoVideoAvailable"), Norratia.getLocalizedString("norratiaCantBeLoaded"));

      localMessageDialog.show(getActivity().getSupportFragmentManager(), "");
      return rootView;
    }
    View localView2 = rootView;
    int j = Norratia.getResourceId("id", "videoSurfaceContainer");
    View localView3 = localView2.findViewById(j);
    FrameLayout localFrameLayout1 = (FrameLayout)localView3;
    videoSurfaceContainer = localFrameLayout1;
    View localView4 = rootView;
    int k = Norratia.getResourceId("id", "intermediateBottom");
    View localView5 = localView4.findViewById(k);
    ClickCorrectWebView localClickCorrectWebView1 = (ClickCorrectWebView)localView5;
    intermediateBottom = localClickCorrectWebView1;
    VideoControllerView localVideoControllerView1 = new VideoControllerView(getActivity());
    controllerView = localVideoControllerView1;

    if (player != null)
    {
      player.release();
    }
    VideoPlayer localVideoPlayer1 = new VideoPlayer(this);
    player = localVideoPlayer1;
    controllerView.setAnchor(this);
    boolean bool = initPlayerAndIntermediateBottom();
    if (!(bool)) {
      return rootView;
    }
    else
    {
      FrameLayout localFrameLayout2 = videoSurfaceContainer;

      final PlayerFragment fragment = this;
      View.OnTouchListener local1 = new View.OnTouchListener()
        {
          public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
          {
            int i = paramMotionEvent.getAction();
            VideoControllerView localVideoControllerView;
            // Action 0 is ACTION_DOWN, so only a press toggles the controller. Returning true
            // keeps the rest of the gesture here. When playing, the default show() is used; when
            // paused, show(0).
            if (i == 0)
            {
              localVideoControllerView = fragment.controllerView;
              boolean bool1 = localVideoControllerView.isShowing();
              if (bool1)
              {
                localVideoControllerView = fragment.controllerView;
                localVideoControllerView.hide();
              }
              else
              {
                VideoPlayer localVideoPlayer = fragment.player;
                boolean bool2 = localVideoPlayer.isPlaying();
                if (bool2)
                {
                  localVideoControllerView = fragment.controllerView;
                  localVideoControllerView.show();
                }
                else
                {
                  int j = 0;
                  localVideoControllerView = fragment.controllerView;
                  localVideoControllerView.show(j);
                }
              }
            }

            return true;
          }
        };
      localFrameLayout2.setOnTouchListener(local1);
      View localView6 = rootView;

      // swallow touches so they do not reach views underneath
      View.OnTouchListener local2 = new View.OnTouchListener()
        {
          public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
          {
            return true;
          }
        };
      localView6.setOnTouchListener(local2);

      boolean isReplayActivity = getActivity() instanceof ReplayActivity;
      if (isReplayActivity)
      {
        ((ReplayActivity) getActivity()).setFragment(this);
      }
      // Failure to set the source or prepare is only logged; the view is still returned.
      try
      {
        VideoPlayer localVideoPlayer3 = player;
        String str4 = currVideoUrl;
        localVideoPlayer3.setDataSource(str4);
        VideoPlayer localVideoPlayer4 = player;
        localVideoPlayer4.prepare();
      }
      catch (IllegalStateException localIllegalStateException)
      {
        Norratia.NorratiaLog.error("Media player source could not be set.");
        localIllegalStateException.printStackTrace();
      }
      catch (IOException localIOException)
      {
        Norratia.NorratiaLog.error("Video data could not be read.");
        localIOException.printStackTrace();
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
      VideoControllerView localVideoControllerView = controllerView;
      localVideoControllerView.removeHandlerMessages();
    }
    if (player != null)
    {
      VideoPlayer localVideoPlayer1 = player;
      localVideoPlayer1.stop();
      VideoPlayer localVideoPlayer2 = player;
      localVideoPlayer2.release();
    }
  }

  public void onHiddenChanged(boolean paramBoolean)
  {
    VideoSurfaceView localVideoSurface;
    int j;
    if (videoSurface != null)
    {
      // 4 is INVISIBLE and 0 is VISIBLE. The handler attaches the display only while the surface
      // is visible.
      if (paramBoolean)
      {
        localVideoSurface = videoSurface;
        j = 4;
        localVideoSurface.setVisibility(j);
      }
      else
      {
        localVideoSurface = videoSurface;
        j = 0;
        localVideoSurface.setVisibility(j);
      }
    }
    super.onHiddenChanged(paramBoolean);
  }

  public void onPause()
  {
    super.onPause();
    if (player != null)
    {
      boolean bool = player.canPause();
      if (bool)
      {
        VideoPlayer localVideoPlayer = player;
        localVideoPlayer.pause();
      }
    }
  }

  public void pausePlayer()
  {
    VideoPlayer localVideoPlayer = this.player;
    localVideoPlayer.pause();
  }

  public void resetStartHandler()
  {
    Handler localHandler = this.messageHandler;
    // Message 0 clears both bits, so playback waits for fresh prepared and surface-ready messages.
    localHandler.sendEmptyMessage(0);
  }

  public void sendPreparedMsg()
  {
    Handler localHandler = this.messageHandler;
    // Message 1 sets the prepared bit.
    localHandler.sendEmptyMessage(1);
  }

  protected void setFullScreen(boolean paramBoolean)
  {
  }

  public void setVideoDims(int paramInt1, int paramInt2)
  {
    VideoSurfaceView localVideoSurface = this.videoSurface;
    int i = paramInt1;
    int j = paramInt2;
    localVideoSurface.setVideoDimensions(i, j);
  }

  public void surfaceChanged(SurfaceHolder paramSurfaceHolder, int paramInt1, int paramInt2, int paramInt3)
  {
  }

  public void surfaceCreated(SurfaceHolder paramSurfaceHolder)
  {
    Handler localHandler = this.messageHandler;
    // Message 2 sets the surface bit and attaches the display.
    localHandler.sendEmptyMessage(2);
  }

  public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder)
  {
  }

  // Bit 1 is set once the player is prepared, bit 2 once the surface exists;
  // playback starts when both are set.
  static final class PlaybackHandler extends Handler
  {
    /**
     * Held weakly so queued messages do not keep the fragment reachable.
     */
    private final WeakReference<PlayerFragment> fragmentRef;
    private int handlerState;

    PlaybackHandler(PlayerFragment fragment)
    {
      int i = 0;
      fragmentRef = new WeakReference(fragment);
      handlerState = i;
    }

    public final void handleMessage(Message msg)
    {
      Norratia.NorratiaLog.debug("handleMessage with msg.what: " + msg.what);
      WeakReference<PlayerFragment> localWeakReference1 = fragmentRef;
      final PlayerFragment fragment = localWeakReference1.get();

      switch (msg.what)
      {
      default:
        break;
      case 0:
        handlerState = 0;
        break;
      case 1:
        // The order of arrival does not matter. 0|1 is 1, then 1|2 is 3, which starts playback.
        // Repeating a message changes nothing.
        int m = handlerState | 0x1;
        handlerState = m;
        break;
      case 2:
        int n = handlerState | 0x2;
        handlerState = n;
        VideoSurfaceView localVideoSurface = fragment.videoSurface;
        int i = localVideoSurface.getVisibility();
        // The bit is set either way, but the display is attached only to a visible surface.
        if (i == 0)
        {
          VideoPlayer localVideoPlayer2 = fragment.player;

          VideoSurfaceView localVideoSurface2 = fragment.videoSurface;
          SurfaceHolder localSurfaceHolder = localVideoSurface2.getHolder();

          localVideoPlayer2.setDisplay(localSurfaceHolder);
        }
        break;
      }
      Norratia.NorratiaLog.debug("handler state is now " + handlerState);

      // The state resets to 0 after starting, so another start needs both messages again.
      if (handlerState == 3)
      {
        Norratia.NorratiaLog.debug("handler starting player");

        VideoPlayer localVideoPlayer1 = fragment.player;
        localVideoPlayer1.start();

        android.support.v4.app.FragmentActivity localFragmentActivity = fragment.getActivity();
        if ((localFragmentActivity instanceof NorratiaActivity))
        {
          NorratiaActivity localNorratiaActivity = (NorratiaActivity)localFragmentActivity;
          TabFragmentManager localTabFragmentManager = localNorratiaActivity.getTabFragmentManager();
          CharSequence localCharSequence1 = localTabFragmentManager.getCurrentTab().getText();
          String str6 = NorratiaActivity.watchTitle;
          TabFragmentManager localTabFragmentManager1 = localNorratiaActivity.getTabFragmentManager();
          CharSequence localCharSequence2 = localTabFragmentManager1.getCurrentTab().getText();
          String str7 = NorratiaActivity.profileTitle;
          // In NorratiaActivity, the player is paused right after starting unless the current tab
          // is watch or profile. In other activities playback continues.
          if (!localCharSequence1.equals(str6) && !localCharSequence2.equals(str7))
          {
            VideoPlayer localVideoPlayer4 = fragment.player;
            localVideoPlayer4.pause();
          }
        }

        handlerState = 0;
      }
    }
  }
}
