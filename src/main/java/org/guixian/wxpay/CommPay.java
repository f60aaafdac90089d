package org.guixian.wxpay;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.calraria.babyfish.R;
import com.pp.sdk.WindPPUtil;

import java.util.UUID;

public class CommPay {
	// the maker's backend; a placeholder until the build or a run sets it
	public static String WEB_HOST = "https://YOUR_WEB_HOST/";
	public static final String OPENID_KEY = "WX_OPENID";
	private static final String PREFS_NAME = "gxpay";
	private static Context context;
	private static D_VERSION deviceVersion = D_VERSION.DV_DEVICEID;

	public enum D_VERSION {
		DV_DEVICEID
	}

	public static void setContext(Context ctx) {
		context = ctx.getApplicationContext();
	}

	public static void setDeviceVersion(D_VERSION version) {
		deviceVersion = version;
	}

	// a stable id of this install, made once and kept under the name of its kind
	public static String getDeviceID() {
		String id = GetData(context, deviceVersion.name(), "");
		if (id.length() < 1) {
			id = UUID.randomUUID().toString().replace("-", "");
			SaveData(context, deviceVersion.name(), id);
		}
		return id;
	}

	public static boolean getLoginBeforePay() {
		return true;
	}

	public static boolean isLoginOut() {
		return getStorageOpenid().length() < 1;
	}

	public static String getStorageOpenid() {
		return GetData(context, OPENID_KEY, "");
	}

	public static boolean checkSdkPermission() {
		return WindPPUtil.isReceiveYinsi();
	}

	public static void ShowLogingMsg() {
		Toast.makeText(context, R.string.login_first, Toast.LENGTH_LONG).show();
	}

	// keeps the openid as the login and posts the user to the backend; its answer ("1": a member), or null
	public static String loginCallBackVI(String userInfo, String openId, String pkg, String[] pkgs, String key) {
		SaveData(context, OPENID_KEY, openId);
		String query = "Action=loginVI&openId=" + openId + "&pkg=" + pkg + "&pkgs=" + TextUtils.join(",", pkgs)
				+ "&deviceid=" + getDeviceID() + "&userinfo=" + Uri.encode(userInfo);
		byte[] buf = Util.postSigned(WEB_HOST + "miz_login.jsp", query, key);
		return buf == null ? null : new String(buf);
	}

	public static String GetData(Context ctx, String key, String defValue) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void SaveData(Context ctx, String key, String value) {
		ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}
}
