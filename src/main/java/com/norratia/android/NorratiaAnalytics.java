package com.norratia.android;

import android.provider.Settings;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Lazily created singleton holding a device hash and one rate per analytics type.
 */
public class NorratiaAnalytics
{
  private static NorratiaAnalytics instance = null;
  private int deviceHash;
  private int recordingRate;
  private int viewingRate;
  private int uiActionRate;
  private int sharingRate;
  private Calendar calendar;

  NorratiaAnalytics()
  {
    // The hash comes from ANDROID_ID. Default rates are recording 1000, viewing 1000, UI actions
    // 10 and sharing 1.
    this.deviceHash = NorratiaAnalytics.getAndroidId().hashCode();
    this.recordingRate = 1000;
    this.viewingRate = 1000;
    this.uiActionRate = 10;
    this.sharingRate = 1;
    Locale localLocale = Locale.US;
    Calendar localCalendar1 = Calendar.getInstance(localLocale);
    this.calendar = localCalendar1;
    Calendar localCalendar2 = this.calendar;
    TimeZone localTimeZone = TimeZone.getTimeZone("GMT");
    localCalendar2.setTimeZone(localTimeZone);
    Calendar localCalendar3 = this.calendar;
    // Field 5 is DAY_OF_MONTH, so the calendar is set to one day before now, in GMT.
    localCalendar3.add(5, -1);
  }

  static String getAndroidId()
  {
    return Settings.Secure.getString(Norratia.getContext().getContentResolver(), "android_id");
  }

  public static void resetCounts()
  {
    sharedInstance();
    sharedInstance();
    sharedInstance();
    sharedInstance();
    sharedInstance();
  }

  /**
   * A non-positive argument keeps the current rate. For example, setRates(0, 500, -1, 2) changes
   * only viewing to 500 and sharing to 2.
   */
  public static void setRates(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    NorratiaAnalytics localNorratiaAnalytics1 = sharedInstance();
    if (paramInt1 > 0)
    {
      localNorratiaAnalytics1.recordingRate = paramInt1;
    }
    int j = localNorratiaAnalytics1.deviceHash;
    int k = localNorratiaAnalytics1.recordingRate;
    NorratiaAnalytics localNorratiaAnalytics2 = sharedInstance();
    if (paramInt2 > 0)
    {
      localNorratiaAnalytics2.viewingRate = paramInt2;
    }
    int n = localNorratiaAnalytics2.deviceHash;
    int i1 = localNorratiaAnalytics2.viewingRate;
    NorratiaAnalytics localNorratiaAnalytics3 = sharedInstance();
    if (paramInt3 > 0)
    {
      localNorratiaAnalytics3.uiActionRate = paramInt3;
    }
    int i3 = localNorratiaAnalytics3.deviceHash;
    int i4 = localNorratiaAnalytics3.uiActionRate;
    NorratiaAnalytics localNorratiaAnalytics4 = sharedInstance();
    if (paramInt4 > 0)
    {
      localNorratiaAnalytics4.sharingRate = paramInt4;
    }
    int i6 = localNorratiaAnalytics4.deviceHash;
    int i7 = localNorratiaAnalytics4.sharingRate;
  }

  /**
   * Created on first call; every later call returns the same object.
   */
  public static NorratiaAnalytics sharedInstance()
  {
    NorratiaAnalytics localNorratiaAnalytics1;
    if (instance == null)
    {
      localNorratiaAnalytics1 = new NorratiaAnalytics();
      instance = localNorratiaAnalytics1;
    }
    return instance;
  }

  public enum KC_ANALYTICS_TYPE
  {
    KC_ANALYTICS_RECORDING, KC_ANALYTICS_VIEWING, KC_ANALYTICS_UI_ACTIONS, KC_ANALYTICS_SHARING;
  }

  public void track(String paramString, JSONObject paramJSONObject, KC_ANALYTICS_TYPE paramKC_ANALYTICS_TYPE)
  {
  }
}
