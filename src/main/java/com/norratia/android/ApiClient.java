/*
 * Builds the SDK's calls to the server: page URLs for web views and POST requests, either
 * form-encoded or JSON, each carrying the credentials that withCredentials adds. Two static tables
 * drive it. One maps page keys to paths below API_URL. The other maps, per endpoint, each error
 * code to a group and a localized-string key, and getErrorGroup and getErrorMessage read it for
 * callers that receive an error_code.
 */
package com.norratia.android;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Norratia API: its pages, shown in web views, and its POST requests. Every call carries the
 * game's developer key and, when signed in, the profile's token.
 */
public class ApiClient {
    static final String API_URL = "https://www.uploadservice.example/api/";

    /**
     * Page key to path below API_URL; for example, "following" loads API_URL +
     * "follow/followinglist/?" followed by the query.
     */
    private static final Map<String, String> PAGES = new HashMap<String, String>();
    /** Per endpoint, each error code's group (the field it concerns, or login) and message. */
    private static final Map<String, Map<String, String[]>> ERRORS = new HashMap<String, Map<String, String[]>>();

    static {
        PAGES.put("watch", "watch/");
        PAGES.put("profile", "profile/");
        PAGES.put("following", "follow/followinglist/");
        PAGES.put("followers", "follow/followerlist/");
        PAGES.put("intermediateBottom", "intermediate/bottom/");

        // Each array alternates an error code with a localized-string key, so its length must be
        // even; several endpoints share the same arrays.
        String[] usernameErrors = {"100", "norratiaUsernameMinCharacters", "101", "norratiaUsernameMaxCharacters",
                "102", "norratiaUsernameIllegalCharacters", "103", "norratiaUsernameInUse"};
        String[] passwordErrors = {"110", "norratiaPasswordMinCharacters", "111", "norratiaPasswordMaxCharacters",
                "112", "norratiaIncorrectPassword"};
        String[] emailErrors = {"120", "norratiaEmailInvalid", "121", "norratiaEmailMaxCharacters",
                "122", "norratiaEmailInUse"};
        String[] loginErrors = {"130", "norratiaNoAccountFound", "131", "norratiaIncorrectPassword"};
        String[] resetErrors = {"140", "norratiaSorryMatchingAccounts", "141", "norratiaEmailNotSent",
                "142", "norratiaAnotherPasswordReset"};
        addErrors("createUser", "username", usernameErrors);
        addErrors("createUser", "password", passwordErrors);
        addErrors("createUser", "email", emailErrors);
        addErrors("validateUsernameUser", "username", usernameErrors);
        addErrors("validateEmailUser", "email", emailErrors);
        addErrors("loginUser", "login", loginErrors);
        addErrors("resetPasswordUser", "email", resetErrors);
        addErrors("changePasswordUser", "password", passwordErrors);
        addErrors("changeEmailUser", "password", passwordErrors);
        // changeEmailUser gets both the password and the email codes; they differ (11x and 12x),
        // so neither set overwrites the other.
        addErrors("changeEmailUser", "email", emailErrors);
    }

    /**
     * Creates the endpoint's table on first use, then stores one entry per pair as code to {group,
     * key}. For example, ("loginUser", "login", {"130", "norratiaNoAccountFound", ...}) stores
     * "130" to {"login", "norratiaNoAccountFound"}. A code repeated for the same endpoint replaces
     * the earlier entry.
     */
    private static void addErrors(String endpoint, String group, String[] codesAndMessages) {
        Map<String, String[]> table = ERRORS.get(endpoint);
        if (table == null) {
            table = new HashMap<String, String[]>();
            ERRORS.put(endpoint, table);
        }
        for (int i = 0; i < codesAndMessages.length; i += 2) {
            table.put(codesAndMessages[i], new String[] {group, codesAndMessages[i + 1]});
        }
    }

    private static String[] error(String endpoint, String code) {
        Map<String, String[]> table = ERRORS.get(endpoint);
        // Null for an unknown endpoint as well as for an unknown code.
        return table == null ? null : table.get(code);
    }

    /** The error's group, or null for a code the endpoint does not give. */
    public static String getErrorGroup(String endpoint, String code) {
        String[] error = error(endpoint, code);
        return error == null ? null : error[0];
    }

    /** The error's message; an unknown code gives the generic profile error. */
    public static String getErrorMessage(String endpoint, String code) {
        String[] error = error(endpoint, code);
        // The table holds string keys, not text; for example, "loginUser" with "131" is looked up
        // as "norratiaIncorrectPassword".
        return Norratia.getLocalizedString(error == null ? "norratiaProfileErrorMessage" : error[1]);
    }

    /**
     * Copies params into a new list, leaving the caller's list unchanged, then appends
     * developer_key and, only when a profileUserToken is stored, user_token.
     */
    private static List<NameValuePair> withCredentials(List<? extends NameValuePair> params) {
        List<NameValuePair> all = new ArrayList<NameValuePair>(params);
        all.add(new BasicNameValuePair("developer_key", Norratia.getDeveloperKey()));
        String token = Norratia.getPreferences().getString("profileUserToken", null);
        if (token != null) {
            all.add(new BasicNameValuePair("user_token", token));
        }
        return all;
    }

    public static void load(WebView webView, String key) {
        load(webView, key, new ArrayList<NameValuePair>());
    }

    /** Opens the page for key in the web view. */
    public static void load(WebView webView, String key, List<? extends NameValuePair> params) {
        WaitingProgressBarMarshal.insertInto(webView);
        // The query string is the UTF-8 form encoding of the params plus the credentials, appended
        // after "?".
        webView.loadUrl(API_URL + PAGES.get(key) + "?" + URLEncodedUtils.format(withCredentials(params), "UTF-8"));
    }

    public static HttpPost createPostRequest(String name, List<? extends NameValuePair> params) {
        HttpPost post = new HttpPost(API_URL + name + "/");
        try {
            // If encoding fails, the failure is logged and the request is returned without a body.
            post.setEntity(new UrlEncodedFormEntity(withCredentials(params), "UTF-8"));
        } catch (Exception e) {
            Norratia.NorratiaLog.error("Could not encode the " + name + " request.");
        }
        return post;
    }

    public static HttpPost createPostRequest(String name, JSONObject json) throws JSONException {
        // The round trip through toString builds a separate object, so the caller's json never
        // gets the credential keys; put replaces any same-named key the caller set.
        JSONObject body = new JSONObject(json.toString());
        for (NameValuePair pair : withCredentials(new ArrayList<NameValuePair>())) {
            body.put(pair.getName(), pair.getValue());
        }
        HttpPost post = new HttpPost(API_URL + name + "/");
        post.setHeader("Content-Type", "application/json");
        post.setEntity(new StringEntity(body.toString(), "UTF-8"));
        return post;
    }
}
