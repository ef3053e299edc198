/*
 * Shows an OAuth login page in the inherited web view and connects it to an OAuth 1 or OAuth 2
 * client chosen from the fragment arguments. onCreateView builds the OAuthService with a
 * ServiceBuilder from the argument values, passes it and the attached activity to a web view
 * client, and loads the "loginUrl" page. A progress bar is put into the web view before loading,
 * and each client's onPageFinished takes it out. When the device is offline, or the login is
 * abandoned, onLoginCancelled records a failed share event and tells the service about the
 * failure.
 */
package com.norratia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratia.org.scribe.builder.ServiceBuilder;
import com.norratia.org.scribe.model.Token;
import com.norratia.org.scribe.oauth.OAuthService;

import org.json.JSONObject;

public class LoginFragment extends WebFragment
{
  /**
   * Set in onAttach, which the fragment lifecycle runs before onCreateView, so it is ready when
   * the web view clients are built.
   */
  private Activity activity;
  private OAuthService oauthService;

  /**
   * Builds the analytics properties, sends them with the UI-actions type, then calls notifyFailure
   * on the service. An exception from put is swallowed, so tracking still runs with whatever
   * properties were already added.
   */
  final void onLoginCancelled()
  {
    JSONObject value = new JSONObject();
    try
    {
      value.put("Shared on " + oauthService.getNetworkName(), "Yes");
      value.put("Success", "No");
      value.put("Reason", "Closed webview");
    }
    catch (Exception e)
    {
    }

    Norratia.track("ShareCredentialsCompleted", value, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS);
    if (oauthService != null)
    {
      oauthService.notifyFailure();
      return;
    }
  }

  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    this.activity = activity;
  }

  @SuppressLint({"SetJavaScriptEnabled"})
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    Bundle arguments = getArguments();
    if (arguments != null)
    {
      if (arguments.containsKey("loginUrl"))
      {
        // Only the value "2" selects OAuth 2 with a scope. Any other non-null value takes the
        // OAuth 1 path, which also reads a serialized request Token under "token". With no "oauth"
        // value no client is installed, but the URL still loads when online.
        String oauthVersion = arguments.getString("oauth");
        if (oauthVersion != null)
        {
          if (oauthVersion.equals("2"))
          {
            oauthService = new ServiceBuilder()
                .provider((Class) arguments.getSerializable("class"))
                .apiKey(arguments.getString("apiKey"))
                .apiSecret(arguments.getString("apiSecret"))
                .scope(arguments.getString("scope"))
                .callback(arguments.getString("callback"))
                .build();

            OAuth2WebViewClient oauth2WebViewClient = new OAuth2WebViewClient(arguments.getString("callback"), oauthService, activity);
            webView.setWebViewClient(oauth2WebViewClient);
          }
          else
          {
            oauthService = new ServiceBuilder()
                .provider((Class) arguments.getSerializable("class"))
                .apiKey(arguments.getString("apiKey"))
                .apiSecret(arguments.getString("apiSecret"))
                .callback(arguments.getString("callback"))
                .build();
            Token requestToken = (Token) arguments.getSerializable("token");

            OAuth1WebViewClient oauth1WebViewClient = new OAuth1WebViewClient(arguments.getString("callback"), oauthService, requestToken, activity);
            webView.setWebViewClient(oauth1WebViewClient);
          }
        }
        // When offline the page is never loaded; the dialog is shown and the login counts as
        // cancelled.
        if (!Connectivity.isConnected(getActivity()))
        {
          NoConnectionDialog noConnectionDialog = new NoConnectionDialog();
          noConnectionDialog.show(getActivity().getFragmentManager(), null);
          onLoginCancelled();
          return view;
        }
        else
        {
          WaitingProgressBarMarshal.insertInto(webView);

          webView.loadUrl(arguments.getString("loginUrl"));
        }
      }
    }
    return view;
  }

  final class OAuth2WebViewClient extends OAuth2LoginClient
  {
    OAuth2WebViewClient(String callback, OAuthService service, Activity activity)
    {
      super(callback, service, activity);
    }

    /**
     * Removes the progress bar that onCreateView inserted before loading.
     */
    public final void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      WaitingProgressBarMarshal.removeFrom(view);
    }
  }

  final class OAuth1WebViewClient extends OAuth1LoginClient
  {
    OAuth1WebViewClient(String callback, OAuthService service, Token requestToken, Activity activity)
    {
      super(callback, service, requestToken, activity);
    }

    public final void onPageFinished(WebView view, String url)
    {
      super.onPageFinished(view, url);
      WaitingProgressBarMarshal.removeFrom(view);
    }
  }
}
