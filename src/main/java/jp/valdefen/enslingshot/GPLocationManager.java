package jp.valdefen.enslingshot;

/**
 * StartActivity's location updates. (Unfinished.)
 */
public class GPLocationManager {
  private final StartActivity activity;

  public GPLocationManager(StartActivity activity) {
    this.activity = activity;
  }

  public boolean isGooglePlayServicesAvailable() {
    return false;
  }

  public void requestLocationUpdates() {
  }

  public void removeLocationUpdates() {
  }
}
