package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view, which runs the game. It draws nothing; each message
 * sent to the game is logged under the tag "Unity" as "object.method message", so a run can read
 * what reached the game.
 */
public class UnityPlayer extends FrameLayout {
  public static final String TAG = "Unity";

  public UnityPlayer(Context context) {
    super(context);
  }

  public static void UnitySendMessage(String gameObject, String method, String message) {
    Log.i(TAG, gameObject + "." + method + " " + message);
  }

  public void pause() {
    // Only logs, while Unity's player pauses the running game here.
    Log.i(TAG, "pause");
  }

  public void resume() {
    Log.i(TAG, "resume");
  }
}
