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

/**
 * Web view login for a share network. The arguments choose an OAuth 1 or OAuth 2 client.
 */
public class LoginFragment extends WebFragment
{
  private Activity activity;
  private OAuthService oauthService;

  /**
   * Reports the credential step as failed with reason "Closed webview", then tells the OAuth
   * service the login failed. A failed JSON put is swallowed, so tracking still runs with whatever
   * keys were set.
   */
  final void onLoginCancelled()
  {
    JSONObject value = new JSONObject();
    try
    {
      JSONObject localJSONObject1 = value;
      String key = "Shared on " + oauthService.getNetworkName();
      localJSONObject1.put(key, "Yes");
      JSONObject localJSONObject2 = value;
      localJSONObject2.put("Success", "No");
      JSONObject localJSONObject3 = value;
      localJSONObject3.put("Reason", "Closed webview");
    }
    catch (Exception localException)
    {
    }

    NorratiaAnalytics.KC_ANALYTICS_TYPE localKC_ANALYTICS_TYPE = NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_UI_ACTIONS;
    Norratia.track("ShareCredentialsCompleted", value, localKC_ANALYTICS_TYPE);
    if (oauthService != null)
    {
      oauthService.notifyFailure();
      return;
    }
  }

  public void onAttach(Activity paramActivity)
  {
    super.onAttach(paramActivity);
    // Kept for the web view clients, which are built later in onCreateView.
    this.activity = paramActivity;
  }

  @SuppressLint({"SetJavaScriptEnabled"})
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    View localView1 = super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
    Bundle localBundle1 = getArguments();
    // Without "loginUrl" in the arguments nothing is set up, and the base view is returned
    // unchanged.
    if (localBundle1 != null)
    {
      Bundle localBundle2 = localBundle1;
      boolean bool1 = localBundle2.containsKey("loginUrl");
      if (bool1)
      {
        Bundle localBundle3 = localBundle1;
        String str1 = "oauth";
        String str2 = localBundle3.getString(str1);
        if (str2 != null)
        {
          // "oauth" equal to "2" builds an OAuth 2 service with a scope. Any other non-null value
          // builds OAuth 1 without a scope and passes the token from "token". With "oauth" absent,
          // no client is set, but the URL is still loaded.
          if (str2.equals("2"))
          {
            ServiceBuilder localOAuth2ServiceBuilder = new ServiceBuilder();
            Bundle localBundle4 = localBundle1;
            String str3 = "class";
            Object localObject1 = localBundle4.getSerializable(str3);
            Class localClass = (Class)localObject1;
            ServiceBuilder localOAuth2ApiServiceBuilder = localOAuth2ServiceBuilder.provider(localClass);
            Bundle localBundle5 = localBundle1;
            String str4 = "apiKey";
            String str5 = localBundle5.getString(str4);
            ServiceBuilder localOAuth2ApiServiceBuilder1 = localOAuth2ApiServiceBuilder.apiKey(str5);
            Bundle localBundle6 = localBundle1;
            String str6 = "apiSecret";
            String str7 = localBundle6.getString(str6);
            ServiceBuilder localOAuth2ApiServiceBuilder2 = localOAuth2ApiServiceBuilder1.apiSecret(str7);
            Bundle localBundle7 = localBundle1;
            String str8 = "scope";
            String str9 = localBundle7.getString(str8);
            ServiceBuilder localOAuth2ApiServiceBuilder3 = localOAuth2ApiServiceBuilder2.scope(str9);
            Bundle localBundle8 = localBundle1;
            String str10 = "callback";
            String str11 = localBundle8.getString(str10);
            ServiceBuilder localOAuth2ApiServiceBuilder4 = localOAuth2ApiServiceBuilder3.callback(str11);
            OAuthService localOAuth2Service = localOAuth2ApiServiceBuilder4.build();
            oauthService = localOAuth2Service;

            OAuth2WebViewClient localOAuth2WebViewClient = new OAuth2WebViewClient(localBundle1.getString("callback"), oauthService, activity);
            webView.setWebViewClient(localOAuth2WebViewClient);
          }
          else
          {
            ServiceBuilder localOAuth1ServiceBuilder = new ServiceBuilder();
            Bundle localBundle11 = localBundle1;
            String str21 = "class";
            Object localObject2 = localBundle11.getSerializable(str21);
            Class localClass2 = (Class)localObject2;
            ServiceBuilder localOAuth1ApiServiceBuilder = localOAuth1ServiceBuilder.provider(localClass2);
            Bundle localBundle12 = localBundle1;
            String str22 = "apiKey";
            String str23 = localBundle12.getString(str22);
            ServiceBuilder localOAuth1ApiServiceBuilder1 = localOAuth1ApiServiceBuilder.apiKey(str23);
            Bundle localBundle13 = localBundle1;
            String str24 = "apiSecret";
            String str25 = localBundle13.getString(str24);
            ServiceBuilder localOAuth1ApiServiceBuilder2 = localOAuth1ApiServiceBuilder1.apiSecret(str25);
            Bundle localBundle14 = localBundle1;
            String str26 = "callback";
            String str27 = localBundle14.getString(str26);
            ServiceBuilder localOAuth1ApiServiceBuilder3 = localOAuth1ApiServiceBuilder2.callback(str27);
            OAuthService localOAuth1Service = localOAuth1ApiServiceBuilder3.build();
            oauthService = localOAuth1Service;
            Bundle localBundle15 = localBundle1;
            String str28 = "token";
            Object localObject3 = localBundle15.getSerializable(str28);
            Token localToken = (Token)localObject3;

            OAuth1WebViewClient localOAuth1WebViewClient = new OAuth1WebViewClient(localBundle1.getString("callback"), oauthService, localToken, activity);
            webView.setWebViewClient(localOAuth1WebViewClient);
          }
        }
        // When offline, it shows the dialog and reports cancellation, so the service hears of the
        // failure at once. It then returns without loading anything.
        boolean bool2 = Connectivity.isConnected(getActivity());
        if (!(bool2))
        {
          NoConnectionDialog localNoConnectionDialog = new NoConnectionDialog();
          android.app.FragmentManager localFragmentManager = getActivity().getFragmentManager();
          String fragmentTag = null;
          localNoConnectionDialog.show(localFragmentManager, fragmentTag);
          onLoginCancelled();
          return localView1;
        }
        else
        {
          // The progress bar goes in before loading starts; each client's onPageFinished removes
          // it.
          WaitingProgressBarMarshal.insertInto(webView);

          Bundle localBundle17 = localBundle1;
          String str29 = "loginUrl";
          String str30 = localBundle17.getString(str29);
          webView.loadUrl(str30);
        }
      }
    }
    return localView1;
  }

  final class OAuth2WebViewClient extends OAuth2LoginClient
  {
    OAuth2WebViewClient(String paramString, OAuthService paramOAuthService, Activity paramActivity)
    {
      super(paramString, paramOAuthService, paramActivity);
    }

    public final void onPageFinished(WebView paramWebView, String paramString)
    {
      // Base page-finished handling runs first; then the progress bar is removed.
      super.onPageFinished(paramWebView, paramString);
      WaitingProgressBarMarshal.removeFrom(paramWebView);
    }
  }

  final class OAuth1WebViewClient extends OAuth1LoginClient
  {
    OAuth1WebViewClient(String paramString, OAuthService paramOAuthService, Token paramToken, Activity paramActivity)
    {
      super(paramString, paramOAuthService, paramToken, paramActivity);
    }

    public final void onPageFinished(WebView paramWebView, String paramString)
    {
      super.onPageFinished(paramWebView, paramString);
      WaitingProgressBarMarshal.removeFrom(paramWebView);
    }
  }
}
