/*
 * Keeps two ids. A random tracking UUID lives in the default SharedPreferences and is made once,
 * then reused. An opt-out marker file sits in the root of external storage, and its presence and
 * content record the opt-out. The file's path comes from Environment, so writing, reading and
 * deleting it need no Context. Reading gives "" when the file is absent or cannot be read.
 */
package jp.valdefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * The app's tracking id, and the user's opt-out from tracking. The opt-out is a UUID of its own in
 * a file on external storage, where the context-free calls reach it.
 */
public class TrackingUUID {
  private static final String TAG = "TrackingUUID";
  private static final String KEY_GENERATED_UUID = "generatedUUID";
  private static final String OPT_OUT_FILE_NAME = ".jp.valdefen.optout";

  /** A random UUID made on the first call, then the same one on every later call. */
  public static String getGeneratedUUID(Context context) {
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    String uuid = sp.getString(KEY_GENERATED_UUID, "");
    // An absent key reads as "", which is the sign that no UUID has been made yet.
    if (uuid.equals("")) {
      uuid = UUID.randomUUID().toString();
      // commit stores the new UUID before it is returned, so later calls get the same one.
      sp.edit().putString(KEY_GENERATED_UUID, uuid).commit();
    }
    return uuid;
  }

  /** Records the opt-out; true when it was written. */
  public static boolean generateOptOutTrackingUUID() {
    try {
      // Creates or truncates the file, so each call replaces the previous opt-out UUID.
      FileOutputStream out = new FileOutputStream(optOutFile());
      try {
        out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
      } finally {
        out.close();
      }
      return true;
    } catch (IOException e) {
      Log.w(TAG, "opt-out not written: " + e);
      return false;
    }
  }

  /** The opt-out's UUID, "" when there is none. */
  public static String getOptOutText() {
    File file = optOutFile();
    if (!file.exists()) {
      return "";
    }
    try {
      FileInputStream in = new FileInputStream(file);
      try {
        byte[] data = new byte[(int) file.length()];
        int length = in.read(data);
        return length <= 0 ? "" : new String(data, 0, length, "UTF-8");
      } finally {
        in.close();
      }
    } catch (IOException e) {
      Log.w(TAG, "opt-out not read: " + e);
      return "";
    }
  }

  public static void deleteOptOutTrackingUUID() {
    // The result of delete is ignored, so a missing file is not an error.
    optOutFile().delete();
  }

  private static File optOutFile() {
    return new File(Environment.getExternalStorageDirectory(), OPT_OUT_FILE_NAME);
  }
}
