/*
 * Turns each incoming GCM push into a status-bar notification that opens StartActivity when
 * tapped. The "message" extra is URL-decoded as UTF-8 and parsed as JSON, and its subject, message
 * and url fields feed sendNotification. The registration and error callbacks do nothing. Any
 * failure while decoding or parsing is logged and the push is dropped.
 */
package jp.valdefen.enslingshot;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
    public static final int NOTIFICATION_REQUEST_CODE = 100;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    public void onRegistered(final Context context, final String registrationId) {
    }

    @Override
    protected void onUnregistered(final Context context,
            final String registrationId) {
    }

    @Override
    public void onError(final Context context, final String errorId) {
    }

    @Override
    protected void onMessage(final Context context, final Intent intent) {
        try {
            String message = null;
            try {
                // If the message extra is missing, decode throws; the outer catch logs it.
                message = URLDecoder.decode(
                        intent.getStringExtra("message"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (message != null) {
                JSONObject json = new JSONObject(message);

                String subject = "";
                // A missing subject or message leaves an empty string, and optString returns ""
                // for a missing url.
                if (json.has("subject")) {
                    subject = json.optString("subject");
                }
                String body = "";
                if (json.has("message")) {
                    body = json.optString("message");
                }
                String url = json.optString("url");
                sendNotification(subject, body, url);
            }
        } catch (Exception e) {
            // Invalid JSON ends here: the push is logged and no notification is shown.
            Log.w(null, String.valueOf(e.getMessage()));
        }
    }

    private void sendNotification(final String subject, final String body,
              final String url) {
        final long when = System.currentTimeMillis();

        // PendingIntent作成
        final Intent intent = new Intent();
        // The explicit component makes a tap open StartActivity. The url travels as GCMString and
        // the scene value 1 as GCMSceneString.
        intent.setClassName("jp.valdefen.enslingshot", "jp.valdefen.enslingshot.StartActivity");
        intent.putExtra("notification_id", R.string.app_name);
        intent.putExtra("GCMString", url);
        intent.putExtra("GCMSceneString", 1); // GCMイベントが発生したシーンを設定する場合
        // With request code 0 and FLAG_UPDATE_CURRENT, a new push replaces the extras of an
        // existing pending intent instead of creating a second one.
        final PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 通知表示
        final Notification notification = new Notification(R.drawable.icon, subject, when);
        notification.setLatestEventInfo(this, this.getResources().getString(R.string.notification_title), body, pending);

        final NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Auto-cancel removes the notification once it is tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The app_name resource id serves as the notification id, so each push replaces the
        // previous one and at most one is shown.
        manager.cancel(R.string.app_name);
        manager.notify(R.string.app_name, notification);
    }

}
