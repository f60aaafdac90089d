package org.guixian.wxpay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {
	private static final String WX_API_PREFIX = "https://api.weixin.qq.com/";
	// WeChat's web API; a run may point it elsewhere
	public static String WX_API_HOST = WX_API_PREFIX;

	// fetches the URL off the UI thread and hands the body, read as ISO-8859-1 bytes (WXEntryActivity
	// decodes the nickname from them), to the handler as message what with "result" in its data
	public static void sendWxAPI(final Handler handler, final String url, final int what) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String target = url.startsWith(WX_API_PREFIX) ? WX_API_HOST + url.substring(WX_API_PREFIX.length()) : url;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					Bundle data = new Bundle();
					data.putString("result", new String(Util.readAll(conn.getInputStream()), "ISO-8859-1"));
					Message msg = handler.obtainMessage(what);
					msg.setData(data);
					msg.sendToTarget();
				} catch (Exception e) {
					Log.e("NetworkUtil", "get " + target + " failed: " + e.getMessage());
				}
			}
		}).start();
	}
}
