/*
 * Drives AppHelper's static dialog and intent calls against a StartActivity built by Robolectric,
 * idling the main looper after each call so that posted dialogs appear. The dialog tests check the
 * title, message and button texts. They also check that a repeated call while a dialog is open
 * returns the same dialog, and that closing it by a button or by back lets a new one open. The
 * link tests follow each started activity's action and data. The share tests check the target
 * package and the plain text type.
 */
package jp.valdefen.enslingshot;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppHelperDialogsTest {
  private StartActivity a;

  @Before
  public void start() {
    // These flags are static and outlive each test's activity, so they are reset before a new
    // activity starts.
    AppHelper.isQuitDialogOpened = false;
    AppHelper.isShowingDialog = false;
    a = Robolectric.setupActivity(StartActivity.class);
  }

  private AlertDialog shown() {
    // Runs whatever the helper posted to the main thread, then returns the newest dialog, which
    // may be the same one as before.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private AlertDialog invite() {
    AppHelper.ShowInvitationCodeView("Invite", "Your code", "AB12");
    return shown();
  }

  private String texts(AlertDialog d) {
    // Joins the title, the message and the three button texts with |; an unused button shows as an
    // empty field, as in "Quit|Cancel|".
    return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage() + "|" + d.getButton(BUTTON_POSITIVE).getText()
        + "|" + d.getButton(BUTTON_NEGATIVE).getText() + "|" + d.getButton(BUTTON_NEUTRAL).getText();
  }

  private void click(AlertDialog d, int which) {
    d.getButton(which).performClick();
    shown();
  }

  private Intent next(String action, String data) {
    // Each call takes the next started intent off the queue, so the assertions must follow the
    // order in which the calls started them.
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(action, i.getAction());
    assertEquals(data, i.getDataString());
    return i;
  }

  @Test
  public void quitAsksOnceAndQuitEndsTheProcessWhileCancelOrBackLetItAskAgain() {
    AppHelper.quit();
    AlertDialog d = shown();
    assertEquals("Quit EN Slingshot|Do you want to quit the game?|Quit|Cancel|", texts(d));
    AppHelper.quit();
    // assertSame proves that the second quit opened no other dialog.
    assertSame(d, shown());
    click(d, BUTTON_NEGATIVE);
    AppHelper.quit();
    // d is reassigned inside the assertion, so the steps that follow act on the new dialog.
    assertNotSame(d, d = shown());
    d.onBackPressed();
    shown();
    AppHelper.quit();
    assertNotSame(d, d = shown());
    click(d, BUTTON_POSITIVE);
    // The Quit button kills the app's own process, which the shadow records instead of dying.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void invitationCodeShowsOnceReadOnlyAndCopiesOrMailsItAndBackLetsItShowAgain() {
    AlertDialog d = invite();
    assertEquals("Invite|Your code|Mail|Cancel|Copy", texts(d));
    EditText code = (EditText) shadowOf(d).getView();
    assertEquals("AB12", code.getText().toString());
    // A null key listener means the code field cannot be edited.
    assertNull(code.getKeyListener());
    assertSame(d, invite());
    click(d, BUTTON_NEUTRAL);
    ClipboardManager cm = a.getSystemService(ClipboardManager.class);
    assertEquals("AB12", cm.getPrimaryClip().getItemAt(0).getText());
    assertEquals("Copied to the clipboard.", ShadowToast.getTextOfLatestToast());
    assertNotSame(d, d = invite());
    click(d, BUTTON_POSITIVE);
    // The mail button opens a chooser that wraps the ACTION_SEND intent, so the real intent is
    // read from EXTRA_INTENT.
    Intent mail = next(Intent.ACTION_CHOOSER, null).getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("Join me in EN Slingshot", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Play EN Slingshot with me! Enter my invitation code: AB12", mail.getStringExtra(Intent.EXTRA_TEXT));
    assertNotSame(d, d = invite());
    click(d, BUTTON_NEGATIVE);
    // Cancel must clear isShowingDialog, which the next invite relies on.
    assertFalse(AppHelper.isShowingDialog);
    (d = invite()).onBackPressed();
    shown();
    assertNotSame(d, invite());
  }

  @Test
  public void linksOpenTheStoreTheSiteAndSettings() {
    String v = Intent.ACTION_VIEW, site = "http://developer.example/";
    AppHelper.goReview();
    AlertDialog d = shown();
    assertEquals("Review|Would you rate this game on Google Play?|Review|Cancel|", texts(d));
    click(d, BUTTON_POSITIVE);
    next(v, "market://details?id=jp.valdefen.enslingshot");
    AppHelper.goDeveloperSite();
    assertEquals("More games|Visit our site for more games?|Visit|Cancel|", texts(d = shown()));
    click(d, BUTTON_POSITIVE);
    next(v, site);
    AppHelper.goGooglePlayKTB();
    assertEquals("KTB News|Open KTB News on Google Play?|Open|Cancel|", texts(d = shown()));
    click(d, BUTTON_POSITIVE);
    next(v, "market://details?id=jp.valdefen.ktbnews");
    // Page views go out only on dispatch, so the log is checked after it. The plain link calls
    // below open no dialog.
    AnalyticsHelper.dispatch();
    String views = ShadowLog.getLogsForTag("GoogleAnalyticsTracker").toString();
    assertTrue(views, views.contains("/special_review/a/1.0.0") && views.contains("/more_games/a/1.0.0"));
    AppHelper.GoGooglePlayMyself();
    next(v, site);
    AppHelper.BootBrowserIntent("http://b.example/");
    next(v, "http://b.example/");
    AppHelper.openURL("http://o.example/");
    next(v, "http://o.example/");
    AppHelper.OpenLocationSetting();
    next(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
    // From here, startActivity throws for an intent that no activity handles, so openURL must
    // absorb the error and start nothing.
    shadowOf(a.getApplication()).checkActivities(true);
    AppHelper.openURL("nothing:here");
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test
  public void checkInstallPackageAnswersOneOnlyOnceInstalled() {
    // Answers 0 before the package is installed on the shadow package manager and 1 after.
    assertEquals(0, AppHelper.checkInstallPackage("com.whatsapp"));
    PackageInfo p = new PackageInfo();
    p.packageName = "com.whatsapp";
    shadowOf(a.getPackageManager()).installPackage(p);
    assertEquals(1, AppHelper.checkInstallPackage("com.whatsapp"));
  }

  private String shared() {
    Intent i = next(Intent.ACTION_SEND, null);
    // Package, text and MIME type are joined with |, so each share needs one comparison.
    return i.getPackage() + "|" + i.getStringExtra(Intent.EXTRA_TEXT) + "|" + i.getType();
  }

  @Test
  public void sharesPlainTextToWhatsAppOrHangoutsOnly() {
    AppHelper.postWhatsApp(a, "hi");
    assertEquals("com.whatsapp|hi|text/plain", shared());
    AppHelper.postHangouts(a, "yo");
    assertEquals("com.google.android.talk|yo|text/plain", shared());
  }
}
