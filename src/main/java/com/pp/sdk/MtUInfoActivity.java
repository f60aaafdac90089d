/*
 * Writes four user fields into the shared "gxpay" preferences through CommPay, and on
 * unregistration empties them and resets a member flag.
 */
package com.pp.sdk;

import android.app.Activity;

import org.guixian.wxpay.CommPay;

// Keeps the logged-in WeChat user; its openid is the stored login of CommPay.
public class MtUInfoActivity {
	private static final String[] USER_KEYS = {"USER_JSON", "USER_NICKNAME", "USER_ICON", CommPay.OPENID_KEY};

	public static void saveUserInfo(Activity activity, String json, String nickname, String icon, String openid) {
		// The order must match USER_KEYS, because the loop reads both arrays with one index.
		String[] values = {json, nickname, icon, openid};
		for (int i = 0; i < USER_KEYS.length; i++) {
			CommPay.SaveData(activity, USER_KEYS[i], values[i]);
		}
	}

	public static void unRegClear(Activity activity) {
		for (String key : USER_KEYS) {
			CommPay.SaveData(activity, key, "");
		}
		// The member flag goes to "0" rather than empty like the user keys.
		CommPay.SaveData(activity, "IS_HUIYUAN_STR", "0");
	}
}
