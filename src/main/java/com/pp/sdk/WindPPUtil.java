/*
 * Holds the package name and a cached privacy-consent flag read from CommPay's preferences through
 * AppActivity._activity.
 */
package com.pp.sdk;

import android.content.Context;

import org.cocos2dx.javascript.AppActivity;
import org.guixian.wxpay.CommPay;

public class WindPPUtil {
	public static String pkgname = "";
	private static boolean isYinsiCheckInit = false;
	private static boolean receiveYinsi = false;

	public static String getUMengName(Context context) {
		// The package name is also kept in the public pkgname as a side effect.
		pkgname = context.getPackageName();
		return pkgname;
	}

	// privacy consent: read from the app's preferences once, and again after setIsYinsiCheckInit(false)
	public static boolean isReceiveYinsi() {
		if (!isYinsiCheckInit) {
			// This needs AppActivity._activity to be set, and it reads "0" when nothing is stored,
			// so any value other than "1" means no consent.
			receiveYinsi = "1".equals(CommPay.GetData(AppActivity._activity, PrivUtil.YINSI_KEY, "0"));
			isYinsiCheckInit = true;
		}
		return receiveYinsi;
	}

	public static void setIsYinsiCheckInit(boolean isInit) {
		isYinsiCheckInit = isInit;
	}
}
