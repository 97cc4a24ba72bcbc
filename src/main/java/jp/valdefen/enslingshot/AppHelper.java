/*
 * Static bridge between the game's Unity side and the Android StartActivity: it shows dialogs,
 * opens store, browser and settings screens, shares text through messaging apps, and turns the
 * install referrer into promotion codes. init must be called first to store the activity that
 * almost every other method uses, and setConfig must come before the Config getters. Dialogs are
 * built inside runOnUiThread, so callers may be on another thread. Static flags keep the quit and
 * invitation dialogs to one at a time. Several methods return 0/1 ints or "true"/"false" strings
 * instead of booleans.
 */
package jp.valdefen.enslingshot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.widget.FacebookDialog;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import jp.valdefen.util.TrackingUUID;

public class AppHelper {

  /**
   * Set only by setConfig; getScreenLockMode, isAdsRemoved and getApplicationBootTime read it
   * without a null check.
   */
  static private Config config;
  static public boolean isBootBrowserNow = false;
  /**
   * Read back through getSoundResume; nothing in this class assigns it.
   */
  static public int soundResume;

  public static void setConfig(Config aConfig) {
    config = aConfig;
  }

  public static String getScreenLockMode() {
    // Returned as the text "true" or "false" rather than a boolean.
    return config.getScreenLockMode() ? "true" : "false";
  }

  /**
   * @return 0:no-adremove, 1:adremoved
   */
  public static int isAdsRemoved() {
    // Inverted from the config flag: ads shown gives 0, ads hidden gives 1.
    return (config.getEnableAdView() ? 0 : 1);
  }

  /**
   * @return 0:disabled, 1:enabled
   */
  public static int isDailyPresentEnable() {
    // Reads a static flag on HttpHelper, so the result is whatever was last stored there.
    return (HttpHelper.dailyPresentEnable ? 1 : 0);
  }

  public static String getApplicationBootTime() {
    return config.getLastBootTime(false);
  }

  public static void showIncentiveInfo() {
    // Only logs; nothing is shown to the user.
    Log.i(null, "Incentive Dialog Request from Unity");
    // FIXME: showIncentiveInfo from Unity
  }

  /**
   * Set before the dialog is posted to the UI thread, so a second quit call made before the dialog
   * appears is ignored too; the cancel button and the back key both reset it.
   */
  public static boolean isQuitDialogOpened = false;

  public static void quit() {
    if (isQuitDialogOpened == false) {
      isQuitDialogOpened = true;
      activity.runOnUiThread(new Runnable() {
        public void run() {
          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
          alertBuilder.setTitle(activity.getString(R.string.dialog_title_quit_fullname));
          alertBuilder.setMessage(activity.getString(R.string.dialog_message_quit));

          alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_quit),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  isQuitDialogOpened = false;
                  // Ends the process at once; the activity is not finished first.
                  android.os.Process.killProcess(android.os.Process.myPid());
                }
              });
          alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_cancel),
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  Log.i(null, "Cancel");
                  isQuitDialogOpened = false;
                }

              });
          alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              Log.i(null, "Back key Cancel");
              isQuitDialogOpened = false;
            }
          });

          AlertDialog alertDialog = alertBuilder.create();
          alertDialog.show();
        }
      });
    }
  }

  /**
   * Show UserCode Dialog
   */
  static boolean isShowingDialog;

  public static void ShowInvitationCodeView(String Title, String Description, final String ShowText) {

    // Same one-dialog guard as quit; each of the three buttons and the back key clear the flag.
    if (isShowingDialog == false) {
      isShowingDialog = true;
      activity.runOnUiThread(new Runnable() {
        @SuppressLint("NewApi")
        public void run() {
          EditText editText = new EditText(activity);
          editText.setText(ShowText);
          // Removing the key listener stops typing into the field, so it only displays ShowText.
          editText.setKeyListener(null);

          AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
          alertBuilder.setTitle(Title);
          alertBuilder.setMessage(Description);
          alertBuilder.setView(editText);

          alertBuilder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              isShowingDialog = false;
            }
          });

          alertBuilder.setNeutralButton(R.string.dialog_button_copy, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(DialogInterface dialog, int which) {
              // From API 11 the android.content ClipboardManager with ClipData is used; older
              // devices fall back to the text-only android.text version.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
                    .getSystemService(Activity.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("InvitationCode", ShowText);
                clipboard.setPrimaryClip(clip);
              } else {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
                    .getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboard.setText(ShowText);
              }
              isShowingDialog = false;
              Toast.makeText(activity.getApplicationContext(), R.string.copy_to_clipboard, Toast.LENGTH_SHORT).show();
            }
          });

          alertBuilder.setPositiveButton(R.string.invite_mail_button, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
              emailIntent.setType("plain/text");
              emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.invite_mail_title));
              // The invitation code fills the format argument of the mail body string resource.
              String mailBody = String.format(activity.getString(R.string.invite_mail_body), ShowText);
              emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailBody);
              activity.startActivity(Intent.createChooser(emailIntent, "Mail"));
              // The flag is cleared after the chooser starts; the dialog closes because a button
              // was pressed.
              isShowingDialog = false;
            }
          });
          alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              isShowingDialog = false;
            }
          });

          AlertDialog alertDialog = alertBuilder.create();
          // Touching outside does not close the dialog; it ends through a button or the back key,
          // and each clears isShowingDialog.
          alertDialog.setCanceledOnTouchOutside(false);
          alertDialog.show();
        }
      });
    }
  }

  public static void init(Activity activitiy) {
    // The cast requires a StartActivity, whose mUnityPlayer, splash and location methods the other
    // helpers call.
    activity = (StartActivity) activitiy;
    version = "";
    try {
      // If the package lookup fails, version stays empty.
      version = activitiy.getPackageManager().getPackageInfo(activitiy.getPackageName(), PackageManager.GET_META_DATA).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    // The Handler binds to the looper of the thread that called init.
    handler = new Handler();
  }

  public static int getSoundResume() {
    return soundResume;
  }

  public static void PrepareKillProcess() {
    // Only notifies the Unity object PlayerStatus; the process keeps running until
    // ProcessKillCommit.
    activity.mUnityPlayer.UnitySendMessage("PlayerStatus", "ApplicationTerminate", "");
  }

  public static void ProcessKillCommit() {
    activity.finish();
    // finish is requested first, then the process is killed without waiting for the activity to
    // close.
    android.os.Process.killProcess(android.os.Process.myPid());
  }

  // If true, store page is opened in shop
  static private boolean shopMode = false;

  public static void setShopMode(boolean ShopMode) {
    // Only stored here, for getShopMode to read back.
    shopMode = ShopMode;
  }

  public static boolean getShopMode() {
    return shopMode;
  }

  public static void removeSplash() {
    // Delegates to StartActivity, so init must already have stored it.
    activity.RemoveSplashView();
  }

  public static void unloackOrientation() {
    // Lets the system choose the orientation again instead of a fixed one.
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
  }

  public static void goReview() {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(activity.getString(R.string.dialog_title_review));
        alertBuilder.setMessage(activity.getString(R.string.dialog_message_review));

        alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_review),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Opens this app's own store page through the market: scheme, then records
                // "/special_review" with the version suffix AnalyticsHelper appends.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + activity.getPackageName()));
                activity.startActivity(browserIntent);
                AnalyticsHelper.trackPageView("/special_review");
              }
            });
        alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Log.i(null, "Cancel");
              }
            });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
      }
    });
  }

  public static void goDeveloperSite() {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(activity.getString(R.string.dialog_title_site));
        alertBuilder.setMessage(activity.getString(R.string.dialog_message_site));

        alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_site),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity
                	.getString(R.string.url_developer_site)));
                activity.startActivity(browserIntent);
              }
            });
        alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Log.i(null, "Cancel");
              }
            });

        // Tracked when the dialog is shown, whether or not the user goes on to open the site.
        AnalyticsHelper.trackPageView("/more_games");
        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
      }
    });
  }

  /**
   * Unlike goDeveloperSite there is no dialog and no tracking; the URL opens directly from the
   * calling thread.
   */
  public static void GoGooglePlayMyself() {
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity
    	.getString(R.string.url_developer_site)));
    activity.startActivity(browserIntent);
  }

  public static void goGooglePlayKTB() {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setTitle(activity.getString(R.string.dialog_title_KTB));
        alertBuilder.setMessage(activity.getString(R.string.dialog_message_KTB));

        alertBuilder.setPositiveButton(activity.getString(R.string.dialog_button_KTB),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Opens the fixed store page of another package, not this app's.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.valdefen.ktbnews"));
                activity.startActivity(browserIntent);
              }
            });
        alertBuilder.setNegativeButton(activity.getString(R.string.dialog_button_cancel),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                Log.i(null, "Cancel");
              }
            });

        AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();
      }
    });
  }

  static private Handler handler = null;
  static private String version = "";
  public static StartActivity activity;

  public static String getLocale() {
    // Country part of the current locale: "JP" for a ja_JP locale, and an empty string when the
    // locale has no country.
    String CountryCode = activity.getResources().getConfiguration().locale.getCountry();
    Log.d("CLIENT LOCALE", CountryCode);
    return CountryCode;
  }

  public static String GetInstallReferrerAtInstall() {
    // Reads the install referrer from the application's own config, not the Config passed to
    // setConfig. The application context must be a ValdefenApplication.
    jp.valdefen.config.Config config = ((ValdefenApplication) activity.getApplicationContext()).getConfig();
    return config.getReferrerAtInstalled();
  }

  /**
   * Parses the install referrer, passes its promotion codes to Unity and
   * opens the affiliate browser for c codes 4000-4999.
   */
  public static boolean CheckReferrerSendToAppBrowser() {

    // Each code stays empty when its key is absent, e.g. a referrer of "p=5" yields ":5:".
    String aAPromotionCode = "";
    String pPromotionCode = "";
    String cPromotionCode = "";

    String aReferrer = AppHelper.GetInstallReferrerAtInstall();
    Log.d("REFERRER - CHECKSTATE : ", aReferrer);

    // Example: "a=12&p=34&c=4100" gives a="12", p="34" and c="4100", which are sent as
    // "12:34:4100"; because 4100 lies in 4000-4999, the affiliate browser is then opened.
    String[] referrers = aReferrer.split("&");
    for (String ref : referrers) {
      // Only the first two pieces count, so "a=x=y" keeps "x"; a later repeat of the same key
      // overwrites the earlier value.
      String[] refs = ref.split("=");
      try {
        String boundKey = java.net.URLDecoder.decode(refs[0], "UTF-8");
        String boundValue = "";
        if (refs.length > 1) {
          boundValue = java.net.URLDecoder.decode(refs[1], "UTF-8");

          try {
            Integer.valueOf(boundValue).intValue();
          } catch (NumberFormatException e) {
          }
        }
        if (boundKey.equals("a")) {
          aAPromotionCode = boundValue;
        } else if (boundKey.equals("p")) {
          pPromotionCode = boundValue;
        } else if (boundKey.equals("c")) {
          cPromotionCode = boundValue;
        }
      } catch (UnsupportedEncodingException e) {
      }
    }

    // The codes are always joined in the fixed order a:p:c, with empty slots kept.
    String PromotionCodes = aAPromotionCode + ":" + pPromotionCode + ":" + cPromotionCode;
    Log.i("LoginManager", "SetPromotionCode " + PromotionCodes);
    activity.mUnityPlayer.UnitySendMessage("LoginManager", "SetPromotionCode", PromotionCodes);

    try {
      // An empty or non-numeric c code throws here, is caught, and the method returns false.
      int intaCPromotionCode = Integer.valueOf(cPromotionCode).intValue();
      if (4000 <= intaCPromotionCode && intaCPromotionCode <= 4999) {
        return BootAffiliateBrowser();
      }
    } catch (NumberFormatException e) {
    }
    
    return false;
  }

  private static final String KEY_REFERRER_SENT = "ALREADY_REFERRER_SENT";

  public static boolean BootAffiliateBrowser() {

    boolean referrerSent = false;
    // The flag lives in default shared preferences, so it survives restarts until the app data is
    // cleared.
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
    referrerSent = sp.getBoolean(KEY_REFERRER_SENT, false);

    //referrer is sent only once after install.
    if (referrerSent == false) {
      String aReferrer = AppHelper.GetInstallReferrerAtInstall();

      String encodedReferrer = "";
      try {
        // The whole referrer is encoded as one query value, so its & and = become %26 and %3D.
        encodedReferrer = URLEncoder.encode(aReferrer, "utf-8");
      } catch (UnsupportedEncodingException e) {
      }
      
      String openUrl = "http://referrer.example/ad/cnt_slingshotus.php?referrer=" + encodedReferrer;
      if (openUrl != null) {
        // commit writes the flag synchronously before the browser starts, so every later call
        // returns false without opening it again.
        sp.edit().putBoolean(KEY_REFERRER_SENT, true).commit();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
        // NEW_TASK starts the browser in a task separate from the game's activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(intent, 556677);
        return true;
      }
    }
    return false;
  }

  public static void BootBrowserIntent(String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    activity.startActivity(intent);
  }

  /**
   * @return 1 if the package is installed, otherwise 0
   */
  public static int checkInstallPackage(String package_name) {
    // Scans every installed application for an exact package name match and stops at the first
    // hit.
    int isInstall = 0;
    PackageManager packageManager = activity.getPackageManager();
    List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

    for (Iterator<ApplicationInfo> i = appList.iterator(); i.hasNext();) {
      ApplicationInfo app = i.next();

      if (package_name.equals(app.packageName)) {
        isInstall = 1;
        break;
      }
    }

    return isInstall;
  }

  public static void openURL(String url) {
    // Any failure to parse or launch is caught and printed, so callers get no error back.
    try {
      Uri uri = Uri.parse(url);
      Intent i = new Intent(Intent.ACTION_VIEW, uri);
      activity.startActivity(i);
    } catch (Exception ex) {
      Log.i(null, "OpenURL");
      ex.printStackTrace();
    }
  }

  public static String getSdCardPath() {
    // Root path of the primary external storage.
    return Environment.getExternalStorageDirectory().getPath();
  }

  public static void startLocationUpdate() {
    activity.startLocationUpdate();
  }

  public static void stopLocationUpdate() {
    activity.stopLocationUpdate();
  }

  public static void OpenLocationSetting() {
    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    activity.startActivity(intent);
  }

  /**
   * These four methods only forward to TrackingUUID, passing the stored activity where a context
   * is needed.
   */
  public static String GetGeneratedUUID() {
    return TrackingUUID.getGeneratedUUID(activity);
  }

  public static boolean GenerateOptOutTrackingUUID() {
    return TrackingUUID.generateOptOutTrackingUUID();
  }

  public static void DeleteOptOutTrackingUUID() {
    TrackingUUID.deleteOptOutTrackingUUID();
  }

  public static String GetOptOutText() {
    return TrackingUUID.getOptOutText();
  }

  public static int getPurchaseType() {
    // Always 0, so the purchase-type check in publishInstallToFacebook always passes.
    return 0;
  }

  public static boolean publishInstallToFacebook() {
    boolean isPublished = false;
	// Exact package match: a build under another package ID logs a skip and returns false without
	// calling Facebook.
	if (activity.getPackageName().equals("jp.valdefen.enslingshot")) {
      if (getPurchaseType() == 0) {
        // Reports an app activation to Facebook App Events under the app id from the string
        // resources.
        AppEventsLogger.activateApp(activity, activity.getString(R.string.facebook_app_id));
        isPublished = true;
      }
    } else {
      Log.d("AppHelper", "SKIP, package name is not jp.valdefen.enslingshot");
    }
    return isPublished;
  }

  static String WHATSAPP_APP_NAME = "WhatsApp Messenger";
  static String WHATSAPP_BUNDLE_ID = "com.whatsapp";

  /**
   * WhatsApp and Hangouts share postExternalMessageApp and differ only in the package they target.
   */
  public static void postWhatsApp(Activity activity, String message) {
    postExternalMessageApp(activity, message, WHATSAPP_APP_NAME, WHATSAPP_BUNDLE_ID);
  }

  static String FBMESSENGER_APP_NAME = "Facebook Messenger";
  static String FBMESSENGER_BUNDLE_ID = "com.facebook.orca";

  public static void postFacebookMessager(Activity activity, String linkURL, String name, String caption,
      String pictureURL, String description) {

    FacebookDialog.MessageDialogBuilder builder = new FacebookDialog.MessageDialogBuilder(activity);
    builder = builder.setLink(linkURL);
    builder = builder.setName(name);
    builder = builder.setCaption(caption);
    builder = builder.setPicture(pictureURL);
    builder = builder.setDescription(description);

    // When the Messenger dialog can't be presented, the user gets a toast and nothing is sent.
    if (!builder.canPresent()) {
      Log.d("AppHelper", "Facebook Messenger isn't installed.");
      Toast.makeText(activity, "Facebook Messenger App can't be launched.", Toast.LENGTH_SHORT).show();
      return;
    }

    FacebookDialog dialog = builder.build();
    dialog.present();
  }

  static String GOOGLE_HANGOUT_APP_NAME = "Google Hangouts";
  static String GOOGLE_HANGOUT_BUNDLE_ID = "com.google.android.talk";

  public static void postHangouts(Activity activity, String message) {
    postExternalMessageApp(activity, message, GOOGLE_HANGOUT_APP_NAME, GOOGLE_HANGOUT_BUNDLE_ID);
  }

  static void postExternalMessageApp(Activity activity, String message, String applicationName, String bundleId) {
    Intent waIntent = new Intent(Intent.ACTION_SEND);
    waIntent.setType("text/plain");
    // setPackage limits the send intent to the named app, so no chooser appears.
    waIntent.setPackage(bundleId);

    if (waIntent != null) {
      waIntent.putExtra(Intent.EXTRA_TEXT, message);
      activity.startActivity(waIntent);
    } else {
      Toast.makeText(activity, applicationName + " is not Installed.", Toast.LENGTH_SHORT).show();
    }
  }
}
