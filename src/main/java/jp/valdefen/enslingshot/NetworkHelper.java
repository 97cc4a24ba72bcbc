/*
 * Stores and reads strings in the default SharedPreferences of AppConsts.appContext; a missing key
 * reads as "". StartActivity.onCreate must have set that context before any call.
 */
package jp.valdefen.enslingshot;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Small strings that outlive the process, in the app's SharedPreferences (through
 * AppConsts.appContext, which StartActivity sets).
 */
public class NetworkHelper {
  private static SharedPreferences preferences() {
    return PreferenceManager.getDefaultSharedPreferences(AppConsts.appContext);
  }

  public static void setSharedString(String key, String value) {
    preferences().edit().putString(key, value).commit();
  }

  public static String getSharedString(String key) {
    return preferences().getString(key, "");
  }
}
