package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's receiver, which GCM's broadcasts reach: it hands each one
 * to the app's GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    Intent service = new Intent(intent);
    service.setClassName(context, context.getPackageName() + ".GCMIntentService");
    // Starts the service without taking the wake lock that the GCM library's receiver holds for
    // it.
    context.startService(service);
  }
}
