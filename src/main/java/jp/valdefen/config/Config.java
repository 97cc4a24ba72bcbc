/*
 * Wraps the private SharedPreferences file named "config" and exposes it as a protected field, so
 * a subclass adds its own keys to the same file. The install referrer is stored here and read back
 * with an empty default.
 */
package jp.valdefen.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences. jp.valdefen.enslingshot.Config extends this one,
 * so both names stand for the one object that ValdefenApplication holds.
 */
public class Config {
  private static final String KEY_REFERRER_AT_INSTALLED = "referrerAtInstalled";

  protected final SharedPreferences preferences;

  public Config(Context context) {
    preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
  }

  public String getReferrerAtInstalled() {
    return preferences.getString(KEY_REFERRER_AT_INSTALLED, "");
  }

  public void setReferrerAtInstalled(String referrer) {
    preferences.edit().putString(KEY_REFERRER_AT_INSTALLED, referrer).commit();
  }
}
