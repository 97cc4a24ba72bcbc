package jp.valdefen.enslingshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
  @Test
  public void startShowsTheUnityPlayerWithTheSplashUntilTheGameRemovesIt() {
    StartActivity activity = Robolectric.setupActivity(StartActivity.class);
    assertTrue(activity.mUnityPlayer.getParent() != null);
    assertEquals(1, activity.mUnityPlayer.getChildCount());
    ImageView splash = (ImageView) activity.mUnityPlayer.getChildAt(0);
    assertEquals(R.drawable.splash, shadowOf(splash.getDrawable()).getCreatedFromResId());
    AppHelper.removeSplash();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(0, activity.mUnityPlayer.getChildCount());
  }
}
