/*
 * Bridges Unity game code to the Facebook Android SDK. Each public method starts a login, logout,
 * request dialog, deletion or FQL query, and its result goes back asynchronously to the Unity
 * object named by Receiver through UnitySendMessage as a small JSON string. Queries and deletions
 * share one path: executeRequestAsync finds an open session, falling back to the token cache, and
 * runs the request on the UI thread. Unity receives {}, {"data" : ...}, {"query":...} or {"error"
 * : ...}. Queries and deletions report "not logged in yet" unless login has opened a session
 * first.
 */
package jp.valdefen.enslingshot;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.widget.WebDialog;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class FacebookHelper {

  /*【自分宛APPリクエスト取得関数】*/
  public static void getAppRequests(final Activity activity, final int limit, String tag)
  {
      // Selects the current user's incoming requests for this app whose data field equals tag,
      // newest first; for example, limit 5 becomes "LIMIT 0,5", the first five rows.
      String fql =
    "SELECT request_id,sender_uid,created_time,message,data" +
      String.format(" FROM apprequest WHERE app_id = %s and recipient_uid = me() and data = \"%s\"", getFacebookAppId(activity), tag) +
      String.format(" ORDER BY created_time DESC LIMIT 0,%d", limit);
      // The rows reach Unity as OnGetAppRequestsCompleted, either wrapped by dataJson or as an
      // error JSON.
      executeFqlRequestAsync(activity, fql, createFqlReqestCallback("OnGetAppRequestsCompleted"));
  }

  /*【Facebookへのアプリ起動通知】*/
  public static boolean activateApp()
  {
      // Returns whatever AppHelper reports.
      return AppHelper.publishInstallToFacebook();
  }



//■ログイン
//Facebookログインを促す関数。FacebookSessionを取得する。
  public static void login(Activity activity, String permissions)
  {
    // getActiveSession may reopen a session from the token cache, so a user who logged in earlier
    // skips the login UI.
    Session curSession = getActiveSession(activity);
    if (curSession != null && curSession.isOpened()) {
      // With a session already open, success is reported at once with "{}" and the permissions
      // argument is not requested again.
      UnityPlayer.UnitySendMessage(Receiver, "OnLoginCompleted", "{}");
    } else {
      // Passing true lets the SDK show its login UI; the status callback sends OnLoginCompleted
      // once the session opens or fails.
      Session.openActiveSession(activity, true, getPermissions(permissions), getStatusChangedCallback(activity));
    }
  }

//■ログアウト
//Facebookログアウトを行う関数。
  public static void logout(Activity activity)
  {
    Session session = Session.getActiveSession();
    if (session != null)
    {
      // Clearing the token information as well stops getActiveSession from reopening this session
      // from the cache on a later call.
      session.closeAndClearTokenInformation();
      Session.setActiveSession(null);
    }
    // This is sent even when no session existed, so Unity gets OnLogoutCompleted on every call.
    UnityPlayer.UnitySendMessage(Receiver, "OnLogoutCompleted", "{}");
  }

//■ APPリクエスト
//APPリクエストのダイアログを表示し、結果をUnityへ返す関数。
  public static void appRequests(final Activity activity, final String message, final String title, final String action_type, final String data, final String object_id,
    final String filters, final String exclude_ids, final int max_recipients)
  {
    final Bundle params = new Bundle();
    params.putString("message", message);
    params.putString("title", title);
    params.putString("filters", filters);
    params.putString("exclude_ids", exclude_ids);
    // The count is sent as a decimal string, so 50 becomes "50".
    params.putString("max_recipients", String.format("%d", max_recipients));
    // object_id is only sent together with action_type, and data only when it is non-null.
    if (action_type != null)
    {
      params.putString("action_type", action_type);
      params.putString("object_id", object_id);
    }
    if (data != null)
    {
      params.putString("data", data);
    }

    // The dialog is built and shown on the UI thread; params is final so the Runnable can capture
    // it.
    activity.runOnUiThread(new Runnable() {
      public void run()
      {
        WebDialog requestsDialog = new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params)
        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
          public void onComplete(Bundle values, FacebookException error)
          {
            String res;
            // An error becomes {"error" : "message"}; otherwise createQueryString flattens the
            // returned bundle into a query string inside JSON.
            if (error != null) {
              res = errorJson(error.getMessage()); 
            } else {
              res = createQueryString(values); 
            }
            UnityPlayer.UnitySendMessage(Receiver, "OpenAppRequestDialogCompleted", res);
          }
        })
        .build();
        requestsDialog.show();
      }

    });

  }
  
  
//■ APPリクエスト削除
//リクエストIDをもとにAPPリクエストを削除する関数。
  public static void deleteAppRequest(final Activity activity, final String request_id)
  {
    // The request id itself is the Graph path, sent with HTTP DELETE and no parameters.
    executeRequestAsync(activity, request_id, null, HttpMethod.DELETE, new FBCallback() {
      public void onCompleted(Response response, FacebookRequestError error)
      {
        // Both outcomes use the same Unity method, so Unity tells them apart by the presence of
        // the "error" key.
        if (error == null) {
          UnityPlayer.UnitySendMessage(Receiver, "OnDeleteAppRequestCompleted", "{}");
        }
        else {
          UnityPlayer.UnitySendMessage(Receiver, "OnDeleteAppRequestCompleted", errorJson(error.toString())); 
        }
      }
    });
  }



//■ HTTPリクエスト
//FQLリクエストをベースにFacebookからのレスポンスを受け取る関数。
  private static void executeFqlRequestAsync(Activity activity, String fql, FBCallback callback)
  {
    // FQL goes through the Graph "fql" path, with the query text as parameter q.
    final Bundle params = new Bundle();
    params.putString("q", fql);
    executeRequestAsync(activity, "fql", params, HttpMethod.GET, callback);
  }
  
  
//■ 指定したユーザの情報リストを取得
//指定したユーザの情報リストを取得する関数。FQLをもとにJSONデータとしてレスポンスを返す。
//【引数】
//fbReqIDs：情報を取得ための条件となるFBのユーザID
  public static void getFriendInfoList(Activity activity, String fbReqIDs)
  {
	  // fbReqIDs is placed verbatim inside IN (...), so it has to be a comma-separated id list
	  // such as "123,456".
	  String fql =
			    "SELECT uid, name, first_name, last_name, is_app_user, pic FROM user" +
			      String.format(" WHERE uid IN (%s)", fbReqIDs);
			      executeFqlRequestAsync(activity, fql, createFqlReqestCallback("OnGetFriendInfoCompleted"));
  }
  
//■ ログインしたユーザ情報を取得
//ログインしたユーザ情報を取得する関数。FQLをもとにJSONデータとしてレスポンスを返す。
  public static void getMe(Activity activity)
  {
    String fql =
        "SELECT uid, name, first_name, last_name, is_app_user, pic FROM user" +
          " WHERE uid = me()";
   executeFqlRequestAsync(activity, fql, createFqlReqestCallback("OnGetMeCompleted"));
  }

//■ ログインしたユーザの友達リストを取得
//ログインしたユーザの友達リストをアプリのインストール有無で絞り込んで取得する関数。FQLをもとにJSONデータとしてレスポンスを返す。
//【引数】
//inAppOnly：アプリインストール済みの友達のみ
//offset：取得開始位置, schunk：取得最大件数
  public static void getFriendsAppUser(Activity activity, boolean inAppOnly, boolean requestMe, int offset, int schunk)
  {
    // inAppOnly false selects friends with is_app_user = 0, not every friend. offset and schunk
    // become "LIMIT offset, count", so offset 20 and schunk 10 return rows 20 to 29.
    String fql =
      "SELECT uid, name, first_name, last_name, is_app_user, pic FROM user WHERE is_app_user = " +
      (inAppOnly ? "1" : "0") + 
      " and uid in (SELECT uid2 FROM friend where uid1 = me())" +
      String.format(" LIMIT %d, %d", offset, schunk);

      executeFqlRequestAsync(activity, fql, createFqlReqestCallback("OnGetFriendsCompleted"));
  }
  
//■ ログインイベント
//ログイン後のイベントに呼び出す処理
  public static Session.StatusCallback getStatusChangedCallback(Activity activity)
  {
    return new Session.StatusCallback()
    {
      public void call(Session session, SessionState state, Exception exception)
      {
        String param;
        // An exception is reported as an error whatever the state is.
        if (exception != null) {
          param = errorJson(exception.toString());
        } else {
          switch (state) {
          case OPENED:
            param = "{}";
            // Making the opened session active lets later calls find it through
            // Session.getActiveSession.
            Session.setActiveSession(session);
            break;
          default:
            // Every other state returns without messaging Unity, so intermediate states stay
            // silent.
            return;
          } 
        }
        UnityPlayer.UnitySendMessage(Receiver, "OnLoginCompleted", param);
      }
    };
  }

//■ HTTP共通処理
// リクエストを非同期で実行する関数。
  private static void executeRequestAsync(final Activity activity, final String graphPath, final Bundle params, final HttpMethod httpMethod, final FBCallback callback)
  {
    // The request is created without a session, which is attached just before execution. The SDK's
    // single-argument callback is adapted to FBCallback by passing response.getError() separately.
    final Request request = new Request(null, graphPath, params, httpMethod, new Request.Callback() {
      public void onCompleted(Response response) {
        callback.onCompleted(response, response.getError());
      }
    });
    Session activeSession = getActiveSession(activity);
    if (activeSession != null && activeSession.isOpened()) {
      executeRequestWithActiveSessionAsync(activity, activeSession, request);
    } else {
      // Without an open session, the callback runs right away on the caller's thread with a null
      // response and error code 0.
      callback.onCompleted(null, new FacebookRequestError(0, "not logged in yet", "not logged in yet"));
    } 
  }
  
  private static void executeRequestWithActiveSessionAsync(Activity activity, final Session activeSession, final Request request)
  {
    // setSession and executeAsync both run on the UI thread.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        request.setSession(activeSession);
        request.executeAsync();
      }
    });
  }

  private static Session getActiveSession(Activity activity)
  {
    Session curSession = Session.getActiveSession();
    if (curSession == null)
    {
      // This can yield null when nothing is cached, which is why callers check for null.
      return Session.openActiveSessionFromCache(activity);
    }
    return curSession;
  }

  // The defaults, then each further permission of the comma-separated list that login is given.
  private static ArrayList<String> getPermissions(String permissions)
  {
    ArrayList<String> ret = new ArrayList<String>();
    ret.add("public_profile");
    ret.add("user_friends");
    // For example, " email, ,user_friends" adds only "email": entries are trimmed, and blank or
    // duplicate entries are skipped. A null argument leaves just the two defaults.
    for (String permission : (permissions == null ? "" : permissions).split(",")) {
      if (permission.trim().length() > 0 && !ret.contains(permission.trim())) ret.add(permission.trim());
    }
    return ret;
  }

  /**
   * error is non-null on failure, and response is null when the request was never executed.
   */
  public static interface FBCallback {
    void onCompleted(Response response, FacebookRequestError error);
  }

  private static FBCallback createFqlReqestCallback(final String unityCallbackMethodName)
  {
    return new FBCallback()
    {
      public void onCompleted(Response response, FacebookRequestError error)
      {
        String json;
        if (error == null) {
          if (response != null) {
            try {
              // The FQL rows are the "data" member of the response and are embedded unquoted as
              // JSON text. A missing graph object or data key lands in the catch and is reported
              // as an error.
              String data = response.getGraphObject().getInnerJSONObject().getString("data");
              json = dataJson(data);
            } catch (Exception e) {
              json = errorJson(e.getMessage());
            }
          } else {
            json = errorJson("no response");
          }
        } else {
          json = errorJson(error.toString()); 
        }
        UnityPlayer.UnitySendMessage(Receiver, unityCallbackMethodName, json);
      }
    };
  }

  /**
   * For example, a bundle holding request=123 and to[0]=456 becomes
   * {"query":"request=123&to[0]=456"}, with the keys in keySet order. An empty bundle gives
   * {"query":""}, and a null bundle gives an empty string rather than JSON.
   */
  private static String createQueryString(Bundle bundle)
  {
    String query = "";

    if (bundle == null) {
      query = "";
    } else {
      for (String key : bundle.keySet()) {
        query = query + key + "=" + bundle.getString(key) + "&";
      }
      if (query.length() > 0) {
        int end = query.length() - 1;
        query = query.substring(0, end);
      }
      else {
        query = "";
      }
      query = String.format("{\"query\":\"%s\"}", query);
    }

    return query;
  }

  private static String getFacebookAppId(Activity activity)
  {
    return Utility.getMetadataApplicationId(activity);
  }

  private static String dataJson(String jsonData)
  {
    // jsonData is inserted without quotes, so it has to be valid JSON already.
    return String.format("{\"data\" : %s}", jsonData);
  }

  private static String errorJson(String error)
  {
    return String.format("{\"error\" : \"%s\"}", error);
  }

	private static final String Tag = "FacebookHelper";
	/**
	 * Every message in this class goes to the Unity GameObject with this name.
	 */
	private static final String Receiver = "FacebookReceiver";
}
