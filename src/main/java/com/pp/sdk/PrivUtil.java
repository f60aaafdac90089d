/*
 * Stores privacy consent as "1" and drops WindPPUtil's cached flag, so the next isReceiveYinsi
 * call reads it again.
 */
package com.pp.sdk;

import android.content.Context;

import org.guixian.wxpay.CommPay;

public class PrivUtil {
	static final String YINSI_KEY = "RECEIVE_YINSI";

	public static void receiveXieyi(Context context) {
		CommPay.SaveData(context, YINSI_KEY, "1");
		WindPPUtil.setIsYinsiCheckInit(false);
	}
}
