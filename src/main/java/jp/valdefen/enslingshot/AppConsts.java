/*
 * Holds the store item IDs and their display-name resources in two parallel arrays, plus a license
 * key lookup backed by native code. Loading the class loads the "appconsts" native library, which
 * getAppLicenseKey needs. getProductNameById walks the ID array and uses the matching index into
 * the name array, so both arrays must keep the same order and length (17 entries each).
 */
package jp.valdefen.enslingshot;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class AppConsts {
  public static Context appContext = null;
  public static String versionName = "";

  static {
	// Runs once, when the class is first used; if the library can't be loaded, an
	// UnsatisfiedLinkError is thrown and the class can't be used.
	System.loadLibrary("appconsts");
  }

  /**
   * Implemented in the native library loaded above.
   */
  public static native String getAppLicenseKey();
  public static final String GATrackingID = "UA-00000000-0";

  // purchase item count
  public static final int PURCHASE_ITEM_COUNT = 11;
  /**
   * Common prefix shared by every item ID below.
   */
  public static final String SHOPITEM_PREFIX = "jp.valdefen.enslingshot.";

  // ITEM ID MUST be changed for your application
  public static final String ITEM_ID_GEM1 = "jp.valdefen.enslingshot.gem_1";
  public static final String ITEM_ID_GEM5 = "jp.valdefen.enslingshot.gem_5";
  public static final String ITEM_ID_GEM10 = "jp.valdefen.enslingshot.gem_10";
  public static final String ITEM_ID_GEM25 = "jp.valdefen.enslingshot.gem_25";
  public static final String ITEM_ID_GEM50 = "jp.valdefen.enslingshot.gem_50";
  public static final String ITEM_ID_GEM75 = "jp.valdefen.enslingshot.gem_75";

  public static final String ITEM_ID_D_GEM5 = "jp.valdefen.enslingshot.d_gem_5";
  public static final String ITEM_ID_D_GEM10 = "jp.valdefen.enslingshot.d_gem_10";
  public static final String ITEM_ID_D_GEM25 = "jp.valdefen.enslingshot.d_gem_25";
  public static final String ITEM_ID_D_GEM50 = "jp.valdefen.enslingshot.d_gem_50";
  public static final String ITEM_ID_D_GEM75 = "jp.valdefen.enslingshot.d_gem_75";

  public static final String ITEM_ID_8_GEM1 = "jp.valdefen.enslingshot.8_gem_1";
  public static final String ITEM_ID_8_GEM5 = "jp.valdefen.enslingshot.8_gem_5";
  public static final String ITEM_ID_8_GEM10 = "jp.valdefen.enslingshot.8_gem_10";
  public static final String ITEM_ID_8_GEM25 = "jp.valdefen.enslingshot.8_gem_25";
  public static final String ITEM_ID_8_GEM50 = "jp.valdefen.enslingshot.8_gem_50";
  public static final String ITEM_ID_8_GEM75 = "jp.valdefen.enslingshot.8_gem_75";

  /**
   * Index i names the item whose ID is itemCodeId[i]: entries 0-5 are the plain gem items, 6-10
   * the d_ items and 11-16 the 8_ items.
   */
  public static final int[] itemNameId = {
  //@formatter:off
	R.string.item_name_gem_1, 
	R.string.item_name_gem_5,
	R.string.item_name_gem_10, 
	R.string.item_name_gem_25, 
	R.string.item_name_gem_50,
	R.string.item_name_gem_75,
	R.string.item_name_d_gem_5,
	R.string.item_name_d_gem_10, 
	R.string.item_name_d_gem_25, 
	R.string.item_name_d_gem_50,
	R.string.item_name_d_gem_75,
	R.string.item_name_8_gem_1,
	R.string.item_name_8_gem_5, 
	R.string.item_name_8_gem_10,  
	R.string.item_name_8_gem_25, 
	R.string.item_name_8_gem_50,
	R.string.item_name_8_gem_75
	//@formatter:on
  };

  public static final String[] itemCodeId= {
    // @formatter:off
      ITEM_ID_GEM1,
      ITEM_ID_GEM5, 
      ITEM_ID_GEM10,  
      ITEM_ID_GEM25, 
      ITEM_ID_GEM50, 
      ITEM_ID_GEM75, 
      ITEM_ID_D_GEM5, 
      ITEM_ID_D_GEM10,  
      ITEM_ID_D_GEM25, 
      ITEM_ID_D_GEM50, 
      ITEM_ID_D_GEM75,
          
      ITEM_ID_8_GEM1, 
      ITEM_ID_8_GEM5, 
      ITEM_ID_8_GEM10,  
      ITEM_ID_8_GEM25, 
      ITEM_ID_8_GEM50, 
      ITEM_ID_8_GEM75
      // @formatter:on
    };
  
  /**
   * Matches by substring, and the first ID that contains productId wins. "gem_5" first matches
   * ITEM_ID_GEM5 at index 1, ahead of gem_50 and d_gem_5, and returns the string for
   * itemNameId[1]. An empty productId matches index 0, and an ID found nowhere returns "".
   */
  public static String getProductNameById(String productId,Activity activity) {
    for (int i = 0; i < itemCodeId.length; ++i) {
      if (itemCodeId[i].contains(productId)) {
        Log.d(null, "" + (activity==null) +"  "+ productId);
        return activity.getResources().getString(itemNameId[i]);
      }
    }
    return "";
  }
}
