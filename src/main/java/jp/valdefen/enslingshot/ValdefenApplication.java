/*
 * Creates the single Config in onCreate, which runs before any activity or receiver, and hands it
 * out to them.
 */
package jp.valdefen.enslingshot;

import android.app.Application;

/**
 * The application: holds the app's one Config.
 */
public class ValdefenApplication extends Application {
  private Config config;

  @Override
  public void onCreate() {
    super.onCreate();
    config = new Config(this);
  }

  public Config getConfig() {
    return config;
  }
}
