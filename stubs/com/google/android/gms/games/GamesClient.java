package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for Google Play Games' client (a sign-in service, not served here): connecting signs
 * the player in on the main thread, unlocked achievements are kept, and it gives the intents of
 * the achievements screen and of sending a gift request.
 */
public class GamesClient {
  public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.ACHIEVEMENTS";
  public static final String ACTION_SEND_GIFT = "com.google.android.gms.games.SEND_GIFT";
  public static final String EXTRA_UNLOCKED = "unlocked";
  public static final String EXTRA_MESSAGE = "message";

  private final ArrayList<String> unlocked = new ArrayList<String>();
  private volatile boolean connected;

  public void connect() {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        connected = true;
      }
    });
  }

  public boolean isConnected() {
    return connected;
  }

  public void unlockAchievement(String id) {
    // Unlocks are kept even before connect has run, while Google Play Games' client throws
    // IllegalStateException when it is not connected.
    if (!unlocked.contains(id)) {
      unlocked.add(id);
    }
  }

  public Intent getAchievementsIntent() {
    return new Intent(ACTION_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED,
        new ArrayList<String>(unlocked));
  }

  public Intent getSendGiftIntent(String message) {
    return new Intent(ACTION_SEND_GIFT).putExtra(EXTRA_MESSAGE, message);
  }
}
