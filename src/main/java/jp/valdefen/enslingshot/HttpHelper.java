/*
 * Decides whether the daily present is available by comparing the Date header of an HTTP response
 * with the server time saved at the last successful check. init loads the saved times from Config
 * and must run before runDailyPresentChecker, which makes the request on a new thread. That thread
 * writes the volatile flag dailyPresentEnable, which other threads read. The flag becomes true on
 * the first check, when no server time has been saved, or when more than a day has passed.
 */
package jp.valdefen.enslingshot;

import android.app.Activity;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper
{
    /**
     * Only the response headers are used. The system property daily.present.url points it
     * elsewhere (a server on this machine in tests and runs).
     */
    private final static String url = "https://www.google.com";

    private static final String TAG = HttpHelper.class.getName();

    /**
     * Written by the checker thread and read elsewhere; volatile makes the write visible to other
     * threads.
     */
    public volatile static boolean dailyPresentEnable;

    public volatile static String lastBootTimeLocal;

    public volatile static String lastBootTimeServer;

    private static Activity activity;

    private static Config config;

    /**
     * One day in milliseconds, which is 86,400,000.
     */
    private static long checkSpan;

    // 初期化
    public static void init(Activity activity, Config config)
    {
        HttpHelper.activity = activity;
        HttpHelper.config = config;
        HttpHelper.dailyPresentEnable = false;

        lastBootTimeLocal = config.getLastBootTime(true);
        lastBootTimeServer = config.getLastBootTime(false);
        checkSpan = DateUtils.DAY_IN_MILLIS; // 24時間

        // An empty saved server time means no check has succeeded yet, so the present is available
        // before any network reply.
        if (lastBootTimeServer.equals("")) {
            dailyPresentEnable = true;
        }
    }

    // 現在日時をインターネットから取得して、デイリープレゼントが取得できるかを判定する
    public static void runDailyPresentChecker()
    {
        new Thread(new Runnable() {
            public void run()
            {
                // Only the response headers are read; the body is ignored.
                HttpGet request = new HttpGet(System.getProperty("daily.present.url", HttpHelper.url));
                DefaultHttpClient httpClient = new DefaultHttpClient();

                try {
                    String result = httpClient.execute(request,
                            new ResponseHandler<String>() {

                                @Override
                                public String handleResponse(HttpResponse response)
                                     throws ClientProtocolException, IOException
                                {
                                    String result = "Failed";
                                    // Only a 200 response that has a Date header yields a time.
                                    // Any other status, or a 200 without Date, gives "Failed".
                                    switch (response.getStatusLine().getStatusCode())
                                    {
                                        case HttpStatus.SC_OK:

                                            Header[] headers = response.getAllHeaders();
                                            for (Header h : headers) {
                                                if (h.getName().equals("Date")) {
                                                    result = h.getValue();
                                                    break;
                                                }
                                            }
                                            break;

                                        case HttpStatus.SC_NOT_FOUND:

                                        default:

                                            result = "Failed";
                                            break;
                                    }

                                    return result;
                                }
                            });

                    // After every successful fetch the new time is saved, whether or not the
                    // present was enabled, so the next 24-hour window counts from this check.
                    if (!result.equals("Failed")) {

                        // まだ一回もインターネットから日時を取得できていないならば、デイリープが取得できる。
                        if (HttpHelper.lastBootTimeServer.equals("")) {
                            HttpHelper.dailyPresentEnable = true;
                        } else {

                            //日時文字列をDateへ変換
                            Date date = new Date(result);
                            // diff is in milliseconds. A check 25 hours later gives 90,000,000 >
                            // 86,400,000 and enables the present; after 23 hours the flag keeps
                            // its previous value.
                            Date lastBootTime = new Date(HttpHelper.lastBootTimeServer);
                            long diff = date.getTime() - lastBootTime.getTime();

                            // 前回起動時より24時間経っているかを確認
                            if (diff > HttpHelper.checkSpan) {
                                HttpHelper.dailyPresentEnable = true;
                            }
                        }

                        // 最新の起動日時を保存
                        HttpHelper.config.setLastBootTime(false, result);

                    } else {
                        // A "Failed" reply forces the flag to false, even if init had set it to
                        // true.
                        HttpHelper.dailyPresentEnable = false;
                    }
                } catch (ClientProtocolException e) {
                    // On network errors the flag is left as it was and nothing is saved.
                    Log.i(HttpHelper.TAG, e.getMessage());
                } catch (IOException e) {
                    Log.i(HttpHelper.TAG, e.getMessage());
                } finally {
                    // Running in finally releases the client's connections on every path.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }
}
