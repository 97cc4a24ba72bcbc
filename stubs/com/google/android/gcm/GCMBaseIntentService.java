package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the GCM client library's base service, which no registry serves: it hands GCM's
 * intents on, a message to onMessage and a registration to onRegistered, onUnregistered or onError.
 */
public abstract class GCMBaseIntentService extends IntentService {
  public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

  protected GCMBaseIntentService(String... senderIds) {
    super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
  }

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onError(Context context, String errorId);

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  @Override
  protected final void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    if (ACTION_RECEIVE.equals(intent.getAction())) {
      // Every RECEIVE intent reaches onMessage, even one whose message_type extra is
      // deleted_messages, which the GCM library hands to onDeletedMessages instead.
      onMessage(context, intent);
    } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
      String error = intent.getStringExtra("error");
      String unregistered = intent.getStringExtra("unregistered");
      if (error != null) {
        onError(context, error);
      } else if (unregistered != null) {
        onUnregistered(context, unregistered);
      } else {
        onRegistered(context, intent.getStringExtra("registration_id"));
      }
    }
  }
}
