/*
 * Registers this listener with the platform LocationManager for each listed provider the device
 * has. It forwards every fix to the Unity object LocationReceiver as a small JSON string with
 * latitude and longitude. StartActivity builds it and calls requestLocationUpdates and
 * removeLocationUpdates. Both providers feed the same listener, so the game gets fixes from either
 * one, interleaved. The Play services check is a separate call and is not consulted here.
 */
package jp.valdefen.enslingshot;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.unity3d.player.UnityPlayer;

/**
 * StartActivity's location updates, from the network and GPS providers (Play services' fused
 * provider needs the Play services app); each fix goes to the game's LocationReceiver.
 */
public class GPLocationManager implements LocationListener {
  private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

  private final StartActivity activity;
  private final LocationManager locationManager;

  public GPLocationManager(StartActivity activity) {
    this.activity = activity;
    locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
  }

  public boolean isGooglePlayServicesAvailable() {
    return GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
  }

  public void requestLocationUpdates() {
    // A device may lack a provider (no network provider without Play services); the game's thread
    // has no looper, so fixes come on the main one.
    for (String provider : PROVIDERS) {
      if (locationManager.getAllProviders().contains(provider)) {
        // A minimum time and distance of zero ask for every fix the provider gives.
        locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
      }
    }
  }

  public void removeLocationUpdates() {
    // One call drops this listener from every provider it was registered with.
    locationManager.removeUpdates(this);
  }

  public void onLocationChanged(Location location) {
    // The doubles are joined with Java's default formatting, so a value such as 35.68 lands as a
    // bare JSON number.
    UnityPlayer.UnitySendMessage("LocationReceiver", "OnLocationChanged",
        "{\"latitude\":" + location.getLatitude() + ",\"longitude\":" + location.getLongitude() + "}");
  }

  // Abstract before Android 11 (API 30).
  public void onStatusChanged(String provider, int status, Bundle extras) {
  }

  public void onProviderEnabled(String provider) {
  }

  public void onProviderDisabled(String provider) {
  }
}
