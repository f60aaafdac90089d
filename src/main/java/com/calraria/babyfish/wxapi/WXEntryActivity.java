/*
 * Receives WeChat callbacks and, for a login (SendAuth) response, runs a chain of OAuth calls on a
 * static handler. The chain swaps the code for tokens, checks the token, refreshes it if it was
 * rejected, then fetches the user profile. The final result is handed to JavaScript through GxPay
 * as a JS object literal string with a status of '1' or '0'. Any failure along the main path
 * reports "0". Token state and the handler live in static fields, so the chain keeps running after
 * the activity has finished itself.
 */
package com.calraria.babyfish.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pp.sdk.PPLogUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessWebview;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calraria.babyfish.Constants;
import com.calraria.babyfish.R;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.NetworkUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private final static String logTag="MicroMsg.WXEntryActivity";
	private IWXAPI wxApi;
	/**
	 * Written by the token and refresh steps and read by later steps of the chain. They are
	 * static, so every instance and every handler message shares them.
	 */
	private static String openId = null;
	private static String accessToken = null;
	private static String refreshToken = null;
	private static MyHandler handler=null;

	// Returns the first charset in which the text survives an encode/decode round trip
	private static String detectCharset(String text)
	{
		// Order matters because the first charset that round-trips wins; for example, plain ASCII
		// such as "Tom" stops at GB2312 and UTF-8 is never tried.
		String charsets[]={"GB2312","ISO-8859-1","UTF-8","GBK","Big5","UTF-16LE","Shift_JIS","EUC-JP"};
		for (int i=0;i<charsets.length;i++) {
			try {
				// A charset the runtime does not support throws, and the empty catch just moves on
				// to the next name.
				if (text.equals(new String(text.getBytes(charsets[i]),charsets[i]))) {
					return charsets[i];
				}
			}
			catch (Exception e) {
				
			}
		}
		// Reached only when no listed charset reproduces the text.
		return "";
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String jsQuote(String text)
	{
		// A null value becomes the four letters "null" and ends up as the literal text 'null' in
		// the generated object.
		if (text == null) {
			return String.valueOf(text);
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Backslash and both quote kinds get a leading backslash; for example, it's becomes
			// it\'s.
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Expects the message's media object to be a WXAppExtendObject, because the cast throws for
	 * any other type. It logs the description, extInfo and filePath on separate lines.
	 */
	private void logShowMessage(ShowMessageFromWX.Req req) {
		WXMediaMessage msg = req.message;
		WXAppExtendObject appInfo = (WXAppExtendObject) msg.mediaObject;

		StringBuffer msgBuffer = new StringBuffer();
		msgBuffer.append("description: ");
		msgBuffer.append(msg.description);
		msgBuffer.append("\n");
		msgBuffer.append("extInfo: ");
		msgBuffer.append(appInfo.extInfo);
		msgBuffer.append("\n");
		msgBuffer.append("filePath: ");
		msgBuffer.append(appInfo.filePath);
		PPLogUtil.i(msgBuffer.toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPLogUtil.i("WxEnt.oncreate");
		// The false argument turns off signature checking. handleIntent parses the intent and
		// calls back into onReq or onResp on this object.
		wxApi = WXAPIFactory.createWXAPI(this, Constants.APP_ID , false);
		// Created here on the calling thread's looper and replaced on every onCreate; the network
		// calls below post their results to whatever handler is current.
		handler=new MyHandler();
		try {
			Intent intent = getIntent();
			wxApi.handleIntent(intent, this);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Storing the new intent first means a later getIntent returns it rather than the
		// launching one.
		setIntent(intent);
	    wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
			PPLogUtil.i("WxEnt.onReq.COMMAND_GETMESSAGE_FROM_WX");
			handleGetMessage();
			break;
			 
		case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
			PPLogUtil.i("WxEnt.onReq.COMMAND_SHOWMESSAGE_FROM_WX");
			logShowMessage((ShowMessageFromWX.Req) req);
			break;
		default:
			break;
		}
		
		// Finishes after any request type, including ones it ignores.
		finish();
	}
	
	private void handleGetMessage() {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Maps the error code to a string resource ID; the ID is only logged, never shown.
		int result = 0;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			result = R.string.errcode_unsupported;
			break;
		default:
			result = R.string.errcode_unknown;
			break;
		}
		PPLogUtil.i("WxEnt.onResp.result:" + result);

		
		PPLogUtil.i("WxEnt.onResp.resp.getType() code:" + resp.getType());
		
		if (resp.getType() == ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE)
		{
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE");
			SubscribeMessage.Resp subscribeResp = (SubscribeMessage.Resp)resp;
			@SuppressWarnings("unused")
			String logMsg = String.format("openid=%s\ntemplate_id=%s\nscene=%d\naction=%s\nreserved=%s",
					subscribeResp.openId,subscribeResp.templateID,subscribeResp.scene,subscribeResp.action,subscribeResp.reserved);
		}
		if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM)
		{
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM");
			WXLaunchMiniProgram.Resp launchResp = (WXLaunchMiniProgram.Resp)resp;
			@SuppressWarnings("unused")
			String logMsg=String.format("openid=%s\nextMsg=%s\nerrStr=%s",launchResp.openId,launchResp.extMsg,launchResp.errStr);	
		}
		if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW)
		{
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_OPEN_BUSINESS_VIEW");
			WXOpenBusinessView.Resp businessViewResp = (WXOpenBusinessView.Resp)resp;
			@SuppressWarnings("unused")
			String logMsg=String.format("openid=%s\nextMsg=%s\nerrStr=%s\nbusinessType=%s",businessViewResp.openId,businessViewResp.extMsg,businessViewResp.errStr,businessViewResp.businessType);	
		}
		if (resp.getType() == ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW)
		{
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_OPEN_BUSINESS_WEBVIEW");
			WXOpenBusinessWebview.Resp businessWebviewResp = (WXOpenBusinessWebview.Resp)resp;
			@SuppressWarnings("unused")
			String logMsg=String.format("businessType=%d\nresultInfo=%s\nret=%d",businessWebviewResp.businessType,businessWebviewResp.resultInfo,businessWebviewResp.errCode);	
		}
		
		
		if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH)
		{
			PPLogUtil.i("WxEnt.onResp.resp.getType(): ConstantsAPI.COMMAND_SENDAUTH");
			SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;
			final String code = sendAuthResp.code;
			
			// A cancelled or denied login tells JavaScript "0" straight away and sends no network
			// request.
			if (sendAuthResp.errCode != BaseResp.ErrCode.ERR_OK) {
				GxPay.DoUserBackJs("0");
			} else {
				// Swaps the one-time code plus app ID and secret for tokens; task ID 1 matches the
				// GET_TOKEN case of MyHandler.
				NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/oauth2/access_token?" + "appid=%s&secret=%s&code=%s&grant_type=authorization_code", Constants.APP_ID, Constants.APP_secret, code), 1);
			}
		}

		// Runs for every response type. For a login, the network chain keeps running on the static
		// handler after this.
		finish();
	}

	private static class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int taskId = msg.what;
			Bundle data = msg.getData();
			switch (taskId) {
			// openid, access_token, refresh_token and scope must all be present, or the
			// JSONException path reports "0". It then checks the new token with task 2.
			case 1: { // get token
				PPLogUtil.i("WxEnt.hand:GET_TOKEN");
				try {
					JSONObject json = new JSONObject(data.getString("result"));
					
					openId = json.getString("openid");
					accessToken = json.getString("access_token");
					refreshToken = json.getString("refresh_token");
					String scope = json.getString("scope");

					PPLogUtil.i(" GET_TOKEN.openId=" + openId);
					
					NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/auth?" + "access_token=%s&" + "openid=%s", accessToken, openId), 2);
				} catch(JSONException e) {
					Log.e(logTag, e.getMessage());
					GxPay.DoUserBackJs("0");
				}
				break;
			}
			case 2: { // check token
				PPLogUtil.i("WxEnt.hand:CHECK_TOKEN");
				try {
					JSONObject json = new JSONObject(data.getString("result"));
					PPLogUtil.i(" CHECK_TOKEN.result=" + data.getString("result"));
					// An errcode of 0 means the token is valid and goes straight to the profile
					// fetch (task 4); any other code asks for a refresh (task 3) using the stored
					// refresh token.
					if (json.getInt("errcode") == 0) {
						NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/userinfo?" + "access_token=%s&openid=%s", accessToken, openId), 4);
					} else {
						NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", Constants.APP_ID, refreshToken), 3);
					}
				} catch(JSONException e) {
					Log.e(logTag, e.getMessage());
				}
				break;
			}
			case 3: { // refresh token
				PPLogUtil.i("WxEnt.hand:REFRESH_TOKEN");
				try {
					JSONObject json = new JSONObject(data.getString("result"));
					// Overwrites the shared token fields with the refreshed ones before fetching
					// the profile with them.
					openId = json.getString("openid");
					accessToken = json.getString("access_token");
					refreshToken = json.getString("refresh_token");
					String scope = json.getString("scope");
					NetworkUtil.sendWxAPI(handler, String.format("https://api.weixin.qq.com/sns/userinfo?" + "access_token=%s&openid=%s", accessToken, openId), 4);
				} catch(JSONException e) {
					Log.e(logTag, e.getMessage());
					GxPay.DoUserBackJs("0");
				}
				break;
			}
			case 4: { // get user info
				PPLogUtil.i("WxEnt.hand:GET_INFO");
				try {
					JSONObject json = new JSONObject(data.getString("result"));
					PPLogUtil.i(" GET_INFO.result=" + data.getString("result"));
					String headimgurl = json.getString("headimgurl");
					String nickNameCharset = detectCharset(json.getString("nickname"));
					// Encodes the nickname in the detected charset and decodes those bytes as
					// UTF-8. An encoding exception here is only logged, and no result reaches
					// JavaScript.
					final String nickName = new String(json.getString("nickname").getBytes(nickNameCharset), "utf-8");
					String sex = "sex: " + json.getString("sex");
					String province = "province: " + json.getString("province");
					String city = "city: " + json.getString("city");
					String country = "country: " + json.getString("country");
					
					String unionid = "";
					// unionid is optional: if it is absent, getString throws inside this inner try
					// and uid stays an empty string.
					try
					{
						unionid	= json.getString("unionid");
						PPLogUtil.i(" GET_INFO.unionid=" + unionid);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					final String deviceid=CommPay.getDeviceID();
					
					// Builds an unclosed JS object literal with single-quoted, escaped values.
					// comp and status are appended later, and only the status step adds the
					// closing brace.
					final String userInfo="{ uid:'"+jsQuote(unionid)+"'"+" ,deviceid:'"+jsQuote(deviceid)+"'"
							+" ,gender:'"+jsQuote(json.getString("sex"))+"'"+" ,openId:'"+jsQuote(openId)+"'"+" ,nickname:'"
							+jsQuote(nickName)+"'"+" ,headimg:'"+jsQuote(headimgurl)+"'";
					// The login callback runs on a new thread, and that thread also delivers the
					// JavaScript callback and saves the user info.
					new Thread()
					{
						public void run()
						{
							String retJson= CommPay.loginCallBackVI(userInfo+" ,comp:'"+Constants.comp_name+"'",openId,GxPay.getPackage(),Constants.wx_pay_pkg,Constants.pay_key);
							if(retJson==null)
							{
								retJson="";
							}
							// Only a reply that trims to "1" gives status '1'; for example, " 1\n"
							// yields '1', while null (turned into "") or "0" yields '0'.
							if("1".equals(retJson.trim()))
							{
								retJson=userInfo+" ,status:'1'}";
							}
							else
							{
								retJson=userInfo+" ,status:'0'}";
							}
							// JavaScript gets the finished object first, then the same string is
							// saved together with the nickname, avatar URL and openId.
							GxPay.DoUserBackJs(retJson);
							GxPay.saveUserInfo(retJson, nickName, headimgurl, openId);
						}
					}.start();
				} catch(JSONException e) {
					Log.e(logTag, e.getMessage());
					GxPay.DoUserBackJs("0");
				} catch(UnsupportedEncodingException e) {
					Log.e(logTag, e.getMessage());
				}
			}
			}
		}
	}
}
