/*
 * Hosts the Unity player as the whole content view, with a splash image laid over it. onCreate
 * wires the shared Config into the helpers the game calls, then sets up billing; once setup
 * succeeds it queries owned items and the listed products. After that the game drives the activity
 * through public methods: removing the splash, location updates, Play Games actions and purchases.
 * Activity results go first to the billing helper, then to an active Facebook session. Purchased
 * and restored items are consumed and then reported to the Unity object ShopReceiver as JSON.
 */
package jp.valdefen.enslingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.facebook.Session;
import com.google.android.gms.games.GamesClient;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;

import org.json.JSONObject;

/**
 * The launcher: holds the Unity player, shows the splash over it until the game removes it, and
 * starts every helper that the game's scripts call.
 */
public class StartActivity extends Activity {
  /**
   * The billing helper claims activity results by this code, so it must differ from the Play Games
   * codes below.
   */
  static final int PURCHASE_REQUEST_CODE = 10001;

  public UnityPlayer mUnityPlayer;
  public GPLocationManager mGPLocationManager;
  private ImageView mSplashView;
  private IabHelper mIabHelper;
  private boolean mPaused = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before anything else, since NetworkHelper reads its preferences through this static
    // context.
    AppConsts.appContext = getApplicationContext();

    mUnityPlayer = new UnityPlayer(this);
    setContentView(mUnityPlayer);
    mSplashView = new ImageView(this);
    mSplashView.setImageResource(R.drawable.splash);
    mSplashView.setScaleType(ImageView.ScaleType.FIT_XY);
    // The splash is a child of the player view, so it covers the game until RemoveSplashView takes
    // it off.
    mUnityPlayer.addView(mSplashView);

    Config config = ((ValdefenApplication) getApplication()).getConfig();
    AppHelper.init(this);
    AppHelper.setConfig(config);
    AnalyticsHelper.init(this);
    HttpHelper.init(this, config);
    HttpHelper.runDailyPresentChecker();
    mGPLocationManager = new GPLocationManager(this);
    GPLocationHelper.init(this);

    mIabHelper = new IabHelper(this, AppConsts.getAppLicenseKey());
    InAppBillingHelper.init(mIabHelper, this);
    // Setup binds to the billing service asynchronously. The inventory query runs only after a
    // successful bind, because it needs the bound service.
    mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        if (result.isSuccess()) {
          // true asks for the store details of the configured item ids as well as the owned
          // purchases.
          mIabHelper.queryInventoryAsync(true, Arrays.asList(AppConsts.itemCodeId),
              new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                  if (result.isSuccess()) {
                    InAppBillingHelper.sendInventoryToUnity(inventory);
                  }
                }
              });
        }
      }
    });
  }

  /** Called by the game (AppHelper.removeSplash) once its first scene shows. */
  public void RemoveSplashView() {
    // Views may be changed only on the UI thread, so the removal is posted there. The null check
    // makes any later call do nothing.
    runOnUiThread(new Runnable() {
      public void run() {
        if (mSplashView != null) {
          mUnityPlayer.removeView(mSplashView);
          mSplashView = null;
        }
      }
    });
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Records that a pause has happened. soundResume therefore stays 0 on the first start and
    // becomes 1 on every resume that follows a pause.
    mPaused = true;
    AppHelper.soundResume = 0;
    mUnityPlayer.pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mPaused) {
      AppHelper.soundResume = 1;
    }
    mUnityPlayer.resume();
  }

  @Override
  protected void onDestroy() {
    AnalyticsHelper.stopSession();
    // Unbinds the billing service and shuts down the helper's worker thread.
    mIabHelper.dispose();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Purchase results are claimed first. Any other result may belong to a Facebook login, and the
    // platform handler still runs last.
    if (mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
      return;
    }
    Session session = Session.getActiveSession();
    if (session != null) {
      session.onActivityResult(this, requestCode, resultCode, data);
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Makes getIntent return the newest launch intent instead of the one that created the
    // activity.
    setIntent(intent);
  }

  public void startLocationUpdate() {
    mGPLocationManager.requestLocationUpdates();
  }

  public void stopLocationUpdate() {
    mGPLocationManager.removeLocationUpdates();
  }

  // Google Play Games

  static final int ACHIEVEMENTS_REQUEST_CODE = 10002;
  static final int GIFT_REQUEST_CODE = 10003;
  private final GamesClient mGamesClient = new GamesClient();

  public void signin() {
    mGamesClient.connect();
  }

  public void connect() {
    mGamesClient.connect();
  }

  public boolean isConnected() {
    return mGamesClient.isConnected();
  }

  public void showAchievementsList() {
    // Each Play Games action silently does nothing while not connected; the game gets no message.
    if (isConnected()) {
      startActivityForResult(mGamesClient.getAchievementsIntent(), ACHIEVEMENTS_REQUEST_CODE);
    }
  }

  public void showGiftUI(String message) {
    if (isConnected()) {
      startActivityForResult(mGamesClient.getSendGiftIntent(message), GIFT_REQUEST_CODE);
    }
  }

  public void unlockAchievement(String id) {
    if (isConnected()) {
      mGamesClient.unlockAchievement(id);
    }
  }

  // In-app billing

  /** Tells the game a consumed purchase, or the failure. */
  private final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
      new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
          // A failure is reported as a JSON object holding only the error, with no purchase data.
          if (result.isFailure()) {
            sendPurchaseError(result);
            return;
          }
          String sku = purchase.getSku();
          // JSONObject.quote escapes and wraps each string, so a sku such as gem_100 arrives as
          // "gem_100", and quotes inside names cannot break the JSON.
          UnityPlayer.UnitySendMessage("ShopReceiver", "ReceivePurchaseData",
              "{\"productId\":" + JSONObject.quote(sku) + ",\"productName\":"
                  + JSONObject.quote(AppConsts.getProductNameById(sku, StartActivity.this))
                  + ",\"orderId\":" + JSONObject.quote(purchase.getOrderId()) + "}");
        }
      };

  private void sendPurchaseError(IabResult result) {
    UnityPlayer.UnitySendMessage("ShopReceiver", "ReceivePurchaseData",
        "{\"error\" : " + JSONObject.quote(result.getMessage()) + "}");
  }

  /** Starts the purchase of one item; the result reaches the game's ShopReceiver. */
  public void inappbillingStart(String productId) {
    mIabHelper.launchPurchaseFlow(this, productId, PURCHASE_REQUEST_CODE,
        new IabHelper.OnIabPurchaseFinishedListener() {
          public void onIabPurchaseFinished(IabResult result, Purchase info) {
            if (result.isFailure()) {
              sendPurchaseError(result);
            } else {
              // A successful purchase is consumed at once. The game hears of it only after
              // consumption, through mConsumeFinishedListener.
              mIabHelper.consumeAsync(info, mConsumeFinishedListener);
            }
          }
        });
  }

  /** Delivers the owned purchases to the game again. */
  public void restoreInventory(final boolean showErrorDialog) {
    // false skips the store details, so the null sku list is never read.
    mIabHelper.queryInventoryAsync(false, null, new IabHelper.QueryInventoryFinishedListener() {
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if (result.isFailure()) {
          if (showErrorDialog) {
            new AlertDialog.Builder(StartActivity.this).setMessage(result.getMessage())
                .setPositiveButton(android.R.string.ok, null).show();
          }
          return;
        }
        // Each owned purchase is consumed and reported through the same listener as a new
        // purchase, so the game gets one message per item.
        for (Purchase p : inventory.getAllPurchases()) {
          mIabHelper.consumeAsync(p, mConsumeFinishedListener);
        }
      }
    });
  }
}
