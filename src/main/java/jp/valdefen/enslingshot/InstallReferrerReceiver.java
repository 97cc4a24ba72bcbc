/*
 * Reads the referrer extra from the install broadcast, logs it and saves it through the Config
 * that ValdefenApplication creates in its onCreate.
 */
package jp.valdefen.enslingshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Google Play's install broadcast (com.android.vending.INSTALL_REFERRER): stores its referrer in
 * the application's Config, where AppHelper.GetInstallReferrerAtInstall reads it.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String referrer = intent.getStringExtra("referrer");
    Log.d("InstallReferrerReceiver", "referrer: " + referrer);
    // A broadcast without the extra leaves any referrer stored earlier untouched.
    if (referrer != null) {
      ((ValdefenApplication) context.getApplicationContext()).getConfig().setReferrerAtInstalled(referrer);
    }
  }
}
