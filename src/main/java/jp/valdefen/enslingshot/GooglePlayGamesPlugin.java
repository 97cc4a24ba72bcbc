/*
 * Static entry points that forward Google Play Games sign-in, connection, achievement and gift
 * calls to StartActivity, plus a check that Google Play services can be used.
 */
package jp.valdefen.enslingshot;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayGamesPlugin
{
	public static void signin(StartActivity activity)
	{
		activity.signin();
	}

	public static void connect(StartActivity activity)
	{
		activity.connect();
	}

	public static void showAchievementsList(StartActivity activity)
	{
		activity.showAchievementsList();
	}

	public static void showGiftUI(StartActivity activity, String msg)
	{
		activity.showGiftUI(msg);
	}

	public static boolean isGooglePlayServicesAvailable(Activity activity)
	{
		boolean ret = false;

		// The Activity is cast to StartActivity, so callers have to pass one.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable((StartActivity)activity);

		if (status == ConnectionResult.SUCCESS) {
			ret = true;
		}
		else {
			// A recoverable status shows the platform's resolution dialog with request code 0;
			// otherwise a toast is shown. Both paths return false.
			if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
				Dialog d = GooglePlayServicesUtil.getErrorDialog(status, activity, 0);
				if (d != null) {
					d.show();
				}
			}
			else {
				Toast.makeText(activity, "Google Play Services is not available.", Toast.LENGTH_LONG).show();
			}
		}
		return ret;
	}

	public static boolean isConnected(StartActivity activity)
	{
		return activity.isConnected();
	}

	public static void unlockAchievement(StartActivity activity, String id)
	{
		activity.unlockAchievement(id);
	}

	private static void debug(String msg)
	{
		Log.d(GooglePlayGamesPlugin.class.getName(), msg);
	}
}
