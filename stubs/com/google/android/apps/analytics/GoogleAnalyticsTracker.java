package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics v1 tracker, which no registry serves. Page views queue up in
 * the session; dispatch hands them on by logging them under the tag "GoogleAnalyticsTracker" (no
 * analytics server can be had) and empties the queue. After stopSession nothing is tracked.
 */
public class GoogleAnalyticsTracker {
  private static final String TAG = "GoogleAnalyticsTracker";
  private static GoogleAnalyticsTracker instance;

  private final List<String> pageViews = new ArrayList<String>();
  private String accountId;
  private String referrer;

  public static synchronized GoogleAnalyticsTracker getInstance() {
    if (instance == null) {
      instance = new GoogleAnalyticsTracker();
    }
    return instance;
  }

  public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    // dispatchPeriod and context are ignored: the v1 tracker dispatches on its own every
    // dispatchPeriod seconds, but here page views wait for an explicit dispatch call.
    this.accountId = accountId;
    pageViews.clear();
  }

  public boolean setCustomVar(int index, String name, String value) {
    return accountId != null;
  }

  public boolean setReferrer(String referrer) {
    this.referrer = referrer;
    return accountId != null;
  }

  public void trackPageView(String pageUrl) {
    if (accountId != null) {
      pageViews.add(pageUrl);
    }
  }

  public boolean dispatch() {
    if (accountId == null) {
      return false;
    }
    for (String pageView : pageViews) {
      Log.i(TAG, accountId + " " + pageView + (referrer == null ? "" : " referrer=" + referrer));
    }
    pageViews.clear();
    return true;
  }

  public void stopSession() {
    accountId = null;
    pageViews.clear();
  }
}
