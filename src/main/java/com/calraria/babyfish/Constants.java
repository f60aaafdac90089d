/*
 * Holds the WeChat app ID, merchant and product settings for in-app payment, and two values set at
 * runtime: the app secret and payment key, which msgPkeyToNative fills in, and an isNative flag
 * with its getter and setter. Most fields are static and shared process-wide. ShowMsgActivity only
 * groups three string keys.
 */
package com.calraria.babyfish;

public class Constants {
    public final static String APP_ID = "YOUR_WECHAT_APP_ID";
    /*************请根据情况进行调整*****************/
    public static String APP_secret ="";
    private static final String[] channelNames = {"touch", "miz", "songbei"};
    /**
     * Picks the first channel name, so comp_name is "touch"; it is sent as the comp field in the
     * login data.
     */
    public static final String comp_name = channelNames[0];
    public static String pay_key = "";    //interface MD5 key/////这里地方需要替换
    public static final String pay_key_touch = "";
    public static final String[] wx_pay_pkg = {"sxsw"};// 购买礼品的标识，商户自拟
    public static final String pay_partnerid = "YOUR_PARTNER_ID";
    public static final String pay_partnerid_touch = "YOUR_PARTNER_ID";
    public static final float[] wx_pay_price = {19.9f};

    public static final String[] wx_pay_desc = {"学数字-数学思维"};

	/*************请根据情况进行调整*****************/
	public static final int PERMISSIONS_REQUEST_STORAGE = 1;
    private static boolean isNative = false;
    public static boolean getIsNative() {
        return isNative;
    }

    /**
     * APP_secret is assigned before key2 is trimmed, so a null key2 still updates the secret while
     * pay_key keeps its old value and the exception is only printed.
     */
    public static void msgPkeyToNative(String key, String key2) {
	    try {
            APP_secret = key;
            pay_key = key2.trim();
	    } catch (Exception e) {
	        e.printStackTrace();
        }
    }

    public static void setIsNative(boolean isNative) {
        Constants.isNative = isNative;
    }

    public static class ShowMsgActivity {
		public static final String STitle = "showmsg_title";
		public static final String SMessage = "showmsg_message";
		public static final String BAThumbData = "showmsg_thumb_data";
	}
}
