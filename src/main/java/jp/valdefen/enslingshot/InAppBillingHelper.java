/*
 * Links Unity's shop to the billing helper and StartActivity. init stores the IabHelper and the
 * activity. requestMarket records the product and asks the activity to start the purchase, and
 * restorePurchasedItem hands the restore to the activity. The product id is kept both in a static
 * field and in shared storage through NetworkHelper; getProductId rereads the stored copy. Price
 * details for each id in AppConsts.itemCodeId go to the Unity object ShopReceiver as
 * {"ItemList":[...]}, built from a given Inventory or from an async query.
 */
package jp.valdefen.enslingshot;

import android.os.Handler;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import jp.valdefen.iab.IabException;
import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingHelper
{
	
    private static final String TAG = "InAppBillingHelper";

    public static IabHelper mHelper;

    private static String productId;

    public static String productName;

    public static String currentUrl;

    public static String paymentReturnUrl;

    public static StartActivity activity;

    private static Handler handler;

    public static void init(IabHelper helper, StartActivity ac)
    {
        mHelper = helper;
        // Debug出力
        mHelper.enableDebugLogging(false);
        activity = ac;
        // Logs "true" when init was given a null activity.
        Log.d(TAG, "  " + (activity == null));
    }

    // 購入本体
    public static void requestMarket(String productName,String productId, String currentUrl)
    {
        Log.i(TAG, "productName:"+productName + ", productId: " + productId + ", currentUrl: " + currentUrl);
        //productNameのセット
        InAppBillingHelper.productName = AppConsts.getProductNameById(productId, activity);
        // The id is stored before the purchase starts, so getProductId returns it during the flow.
        setProductId(productId);
        InAppBillingHelper.currentUrl = currentUrl;
        activity.inappbillingStart(InAppBillingHelper.productId);
    }

    // 購入済みアイテムのリストア
    public static void restorePurchasedItem(boolean showErrorDialog)
    {
        activity.restoreInventory(showErrorDialog);
    }

    // 商品IDを保存
    public static void setProductId(String productId)
    {
        InAppBillingHelper.productId = productId;
        NetworkHelper.setSharedString("productId", productId);
    }

    // 保存した商品IDを取得
    public static String getProductId()
    {

        // This overwrites the static field with the stored value before returning it.
        productId = NetworkHelper.getSharedString("productId");
        return productId;
    }
    
    /**
     * Entries follow the order of AppConsts.itemCodeId. An id without SkuDetails becomes an empty
     * object, so positions line up with the ids; with three ids and the second missing, the result
     * is [{...},{},{...}].
     */
    public static void sendInventoryToUnity(Inventory inventory) {
        JSONArray jArray = new JSONArray();
        for (int i = 0; i < AppConsts.itemCodeId.length; i++) {
            String currentSku = AppConsts.itemCodeId[i];
            SkuDetails skudetails = inventory.getSkuDetails(currentSku);
            JSONObject jObject = new JSONObject();
            
            if(skudetails != null){
	            try {
	                jObject.put("sku", skudetails.getSku());
	                jObject.put("price", skudetails.getPrice());
	                jObject.put("title", skudetails.getTitle());
	                jObject.put("description", skudetails.getDescription());
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }
            }
            jArray.put(jObject);
        }
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("ItemList", jArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String data = jObject.toString();
        UnityPlayer.UnitySendMessage("ShopReceiver","ReceiveItemPriceData",data);
    }

    /**
     * itemCodeIdからSkuDetailsを取得してUnityへJsonをわたす
     * 
     * @throws IabException 
     */
    public static void getSkuDetails() throws IabException {
        List<String> allSkuList = Arrays.asList(AppConsts.itemCodeId);
        // true asks for SKU details of allSkuList along with the owned items; the listener runs
        // when the query completes.
        mHelper.queryInventoryAsync(true, allSkuList,
                new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result,
                            Inventory inventory) {
                        // A failed query sends nothing to Unity.
                        if (result.isFailure()) {
                            return;
                        }
                        // Builds the same JSON as sendInventoryToUnity, with an empty object for
                        // each id that has no details.
                        JSONArray jArray = new JSONArray();

                        for (int i = 0; i < AppConsts.itemCodeId.length; i++) {
                            String currentSku = AppConsts.itemCodeId[i];
                            SkuDetails skudetails = inventory
                                    .getSkuDetails(currentSku);
                            JSONObject jObject = new JSONObject();
                            
                            if(skudetails != null){
	                            try {
	                                jObject.put("sku", skudetails.getSku());
	                                jObject.put("price", skudetails.getPrice());
	                                jObject.put("title", skudetails.getTitle());
	                                jObject.put("description",
	                                        skudetails.getDescription());
	                            } catch (JSONException e) {
	                                e.printStackTrace();
	                            }
                            }
                            jArray.put(jObject);
                        }
                        JSONObject jObject = new JSONObject();
                        try {
                            jObject.put("ItemList", jArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String data = jObject.toString();
                        // The same Unity target and method as sendInventoryToUnity, so Unity
                        // handles both sources alike.
                        UnityPlayer.UnitySendMessage("ShopReceiver",
                                "ReceiveItemPriceData", data);
                    }
                });

    }
}
