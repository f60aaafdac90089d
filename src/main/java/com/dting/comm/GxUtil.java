package com.dting.comm;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import org.guixian.wxpay.Util;

// Account unregistration: the handler that hears of it and the call that tells the backend.
public class GxUtil {
	public static String OID = "";
	private static Handler unregHandler;
	private static Activity unregActivity;

	public static void SetUnregHandler(Handler handler, Activity activity) {
		unregHandler = handler;
		unregActivity = activity;
	}

	// posts the unregistration off the UI thread
	public static void DoUnReg(String url, String openId, String pkg, String[] pkgs, String comp, final String key) {
		final String unregUrl = url;
		final String query = "Action=unreg&openId=" + openId + "&pkg=" + pkg + "&pkgs=" + TextUtils.join(",", pkgs) + "&comp=" + comp;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = Util.postSigned(unregUrl, query, key);
				Util.LogInfo("GxUtil.DoUnReg.ret:" + (buf == null ? null : new String(buf)));
			}
		}).start();
	}
}
