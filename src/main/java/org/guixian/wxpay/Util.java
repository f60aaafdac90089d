/*
 * Helpers for the backend calls. postSigned appends an MD5 sign of the query plus key, posts the
 * result as a form, and returns the response bytes or null. sendWxPrePost and sendGetToPostVI turn
 * a GET-style URL into such a post, readAll drains a stream, and LogInfo writes only while
 * isLogDebug is set.
 */
package org.guixian.wxpay;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.javascript.pay.GxPay;

public class Util {
	public static boolean isLogDebug = false;

	public static void LogInfo(String msg) {
		if (isLogDebug) Log.i("GxUtil", msg);
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The PNG bytes are written out before recycling, so the caller must not use bmp
		// afterward.
		if (needRecycle) bmp.recycle();
		return out.toByteArray();
	}

	public static byte[] sendWxPrePost(Context context, String url, String key) {
		// The URL must contain '?': "h/a.jsp?x=1" posts "x=1" to "h/a.jsp".
		int q = url.indexOf('?');
		return postSigned(url.substring(0, q), url.substring(q + 1), key);
	}

	// the same call with the query's Action replaced by the given one
	public static byte[] sendGetToPostVI(Context context, String url, String action, String key) {
		// Only the first Action value is replaced: "…?Action=pay&id=7" with "getstatusVI" becomes
		// "…?Action=getstatusVI&id=7", and a query with no Action is posted unchanged.
		return sendWxPrePost(context, url.replaceFirst("Action=[^&]*", "Action=" + action), key);
	}

	// posts the query to the backend, signed with MD5(query&key=KEY) in upper case; the body's bytes, or null
	public static byte[] postSigned(String url, String query, String key) {
		String body = query + "&sign=" + GxPay.getMessageDigest(query + "&key=" + key).toUpperCase();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// Any status other than 200 returns null, the same as a network failure, so callers
			// cannot tell the two apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			return readAll(conn.getInputStream());
		} catch (Exception e) {
			// The exception is logged and swallowed, so callers see only null.
			Log.e("GxUtil", "post " + url + " failed: " + e.getMessage());
			return null;
		}
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// The loop stops when read returns -1 at end of stream; with a 4096-byte buffer, read
		// never returns 0.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
