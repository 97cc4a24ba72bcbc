/*
 * Wraps one static Google Analytics tracker: init starts its session, records a first-run install
 * page and date, and caches the app version that trackPageView appends to every path. init must
 * run before any other method, because the tracker field stays null until then.
 */
package jp.valdefen.enslingshot;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnalyticsHelper {
	private static GoogleAnalyticsTracker tracker;
	private static final String uacode = "UA-00000000-0";
	private static final String appid = "jp.valdefen.enslingshot";
	private static final String SETTING_KEY_INSTALL_DATE = "install";
	private static String version;

	public static void init(Activity ac) {
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(uacode, 300, ac);
		version = "";
		try {
			version = ac.getPackageManager().getPackageInfo(appid,
					PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		// initialize
		try {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(ac.getApplicationContext());
			String install_date = pref.getString(SETTING_KEY_INSTALL_DATE, "");
			if (install_date == "") {
				// On a first run the install page is sent and dispatched at once, then today's
				// date (two digits each for year, month and day) is saved so later runs skip this
				// block.
				trackPageView("/install");
				dispatch();
				SimpleDateFormat df = new SimpleDateFormat("yyMMdd", Locale.JAPAN);
				install_date = df.format(new Date());
				pref.edit().putString(SETTING_KEY_INSTALL_DATE, install_date)
						.commit();
			}
			// cvar1にインストール時の日付をセットする
			tracker.setCustomVar(1, "installDate", install_date);
		} catch (Exception er) {
		}
	}

	public static void SetReferrer(String aReferrer) {
		tracker.setReferrer(aReferrer);
	}

	public static void trackPageView(String p) {
		try {
			// "/install" with version "1.2" becomes "/install/a/1.2"; an empty version gives
			// "/install/a/".
			tracker.trackPageView(p + "/a/" + version);
		} catch (Exception error) {
			Log.d("Analytics", error.toString());
		}
	}

	public static void dispatch() {
		tracker.dispatch();
	}

	public static void stopSession() {
		tracker.stopSession();
	}
}
