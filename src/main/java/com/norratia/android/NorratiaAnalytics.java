/*
 * Keeps one shared analytics object holding a hash of the device's Android ID, a GMT calendar and
 * a rate for each event type. sharedInstance creates it on first use, and setRates replaces only
 * the rates given as positive numbers.
 */
package com.norratia.android;

import android.provider.Settings;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class NorratiaAnalytics
{
  private static NorratiaAnalytics instance = null;
  private int deviceHash;
  private int recordingRate;
  private int viewingRate;
  private int uiActionRate;
  private int sharingRate;
  private Calendar calendar;

  /**
   * Defaults are 1000 for recording and viewing, 10 for UI actions and 1 for sharing.
   */
  NorratiaAnalytics()
  {
    this.deviceHash = NorratiaAnalytics.getAndroidId().hashCode();
    this.recordingRate = 1000;
    this.viewingRate = 1000;
    this.uiActionRate = 10;
    this.sharingRate = 1;
    this.calendar = Calendar.getInstance(Locale.US);
    this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    // The calendar is set to one day before now, in GMT.
    this.calendar.add(Calendar.DAY_OF_MONTH, -1);
  }

  static String getAndroidId()
  {
    return Settings.Secure.getString(Norratia.getContext().getContentResolver(), "android_id");
  }

  /**
   * Its only effect is creating the shared instance if it does not exist yet.
   */
  public static void resetCounts()
  {
    sharedInstance();
    sharedInstance();
    sharedInstance();
    sharedInstance();
    sharedInstance();
  }

  /**
   * Example: setRates(0, 500, -1, 0) changes only the viewing rate, to 500; zero and negative
   * values keep the current rate.
   */
  public static void setRates(int recordingRate, int viewingRate, int uiActionRate, int sharingRate)
  {
    NorratiaAnalytics analytics = sharedInstance();
    if (recordingRate > 0)
    {
      analytics.recordingRate = recordingRate;
    }
    if (viewingRate > 0)
    {
      analytics.viewingRate = viewingRate;
    }
    if (uiActionRate > 0)
    {
      analytics.uiActionRate = uiActionRate;
    }
    if (sharingRate > 0)
    {
      analytics.sharingRate = sharingRate;
    }
  }

  public static NorratiaAnalytics sharedInstance()
  {
    if (instance == null)
    {
      instance = new NorratiaAnalytics();
    }
    return instance;
  }

  public enum KC_ANALYTICS_TYPE
  {
    KC_ANALYTICS_RECORDING, KC_ANALYTICS_VIEWING, KC_ANALYTICS_UI_ACTIONS, KC_ANALYTICS_SHARING;
  }

  public void track(String event, JSONObject properties, KC_ANALYTICS_TYPE type)
  {
  }
}
