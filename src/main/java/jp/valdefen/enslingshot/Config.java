/*
 * Adds the game's keys to the parent's "config" preferences file, so one instance also answers the
 * referrer calls. Reads fall back to defaults: screen lock off, ad view on. The boolean local
 * selects one of two keys, so local and server boot times are stored apart and never overwrite
 * each other.
 */
package jp.valdefen.enslingshot;

import android.content.Context;

/**
 * The game's settings: screen lock, ad view and the last boot times (local and from the time
 * server). Boot times are "" until one is stored.
 */
public class Config extends jp.valdefen.config.Config {
  private static final String KEY_SCREEN_LOCK_MODE = "screenLockMode";
  private static final String KEY_ENABLE_AD_VIEW = "enableAdView";
  private static final String KEY_LAST_BOOT_TIME_LOCAL = "lastBootTimeLocal";
  private static final String KEY_LAST_BOOT_TIME_SERVER = "lastBootTimeServer";

  public Config(Context context) {
    super(context);
  }

  public boolean getScreenLockMode() {
    return preferences.getBoolean(KEY_SCREEN_LOCK_MODE, false);
  }

  public boolean getEnableAdView() {
    return preferences.getBoolean(KEY_ENABLE_AD_VIEW, true);
  }

  /**
   * @param local true for the device's boot time, false for the time server's
   */
  public String getLastBootTime(boolean local) {
    return preferences.getString(local ? KEY_LAST_BOOT_TIME_LOCAL : KEY_LAST_BOOT_TIME_SERVER, "");
  }

  public void setLastBootTime(boolean local, String time) {
    // commit writes synchronously on the calling thread, so the time is on disk when this returns.
    preferences.edit().putString(local ? KEY_LAST_BOOT_TIME_LOCAL : KEY_LAST_BOOT_TIME_SERVER, time).commit();
  }
}
