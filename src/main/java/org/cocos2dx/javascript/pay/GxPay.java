/*
 * Bridges a Cocos2d-x JavaScript game to WeChat login, sharing and payment, and reports results
 * back to script through Cocos2dxJavascriptJavaBridge.evalString on the GL thread. DoInit has to
 * run first: it stores the shared static appActivity, and it creates wxApi once privacy consent is
 * recorded. Later entry points call it again, and isInit keeps registration to one time. DoPay
 * checks login and membership on the server through getUserStatus, then startPay fetches prepay
 * parameters and either opens a QR screen or sends a signed PayReq. QR results come back as
 * payHandler messages 6001 to 6003, which drive the status polling in processQrPayResult and end
 * in DoPayBackJs.
 */
package org.cocos2dx.javascript.pay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dting.comm.GxUtil;
import com.pp.sdk.MtUInfoActivity;
import com.pp.sdk.PPLogUtil;
import com.pp.sdk.PrivActivity;
import com.pp.sdk.PrivUtil;
import com.pp.sdk.WindPPUtil;
import com.pp.sdk.XieYiActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.calraria.babyfish.Constants;
import com.calraria.babyfish.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.guixian.wxpay.AgreeActivity;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.QrActivity;
import org.guixian.wxpay.Util;
import org.json.JSONObject;

public class GxPay {
	/**
	 * Set only on the first DoInit call; nearly every other method dereferences it, so DoInit must
	 * have run before them.
	 */
	private static AppActivity appActivity;
	
	public static int loginResult = -1;
	/**
	 * Last non-empty package suffix given to DoPay or startPay; findPkgIndex uses it to pick the
	 * price and description, DoPayBackJs echoes it to script, and processQrPayResult polls status
	 * with it.
	 */
	public static String pkgEndFix = "";
	public static String playerInfo = "";
	/**
	 * Becomes true once wxApi has been created and is never reset in this class, so the WeChat API
	 * is registered once per process.
	 */
	public static boolean isInit=false;
	private static IWXAPI wxApi;
	/**
	 * Bound to the main looper so that activity launches and toasts requested from worker threads
	 * run on the UI thread; it is also handed to QrActivity so the QR screen can post its results
	 * here.
	 */
	private static Handler payHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				PPLogUtil.i("gxpay.aHandler...msg.what:" + msg.what);
				switch (msg.what) {
					case 1000:
						//callback to start privacy agree
						appActivity.startActivity(new Intent(appActivity, PrivActivity.class));
						break;
					case 1002:
						//用户协议
						appActivity.startActivity(new Intent(appActivity, XieYiActivity.class));
						break;
					case 2000:
						//privacy and service if receive label
						if (AgreeActivity.isReceiveXieYi) {
							XieYiActivity.saveYH_Xieyi(appActivity, "1");
							PrivUtil.receiveXieyi(appActivity);
						}
						checkPremissionBack();
						break;
					case 3000:
						CommPay.ShowLogingMsg();
						break;
					case 6001:
						//pay:first query succ result call java
						payRetries = 2;
						processQrPayResult(true);
						break;
					case 6002:
						//pay:first query fail result call java
						processQrPayResult(false);
						break;
					case 6003:
						// Posted by processQrPayResult itself after its sleep, continuing with
						// whatever payRetries remains.
						processQrPayResult(true);
						break;
					case 6006:
						//学习平板不支持登录
						Toast.makeText(appActivity, "学习平板暂不支持登录,如有其他疑问，请首页右下角联系客服！", Toast.LENGTH_LONG).show();
						break;
					case 6007:
						//已经是会员
						Toast.makeText(appActivity, "您已经是会员，不能重复支付，请返回首页刷新状态！", Toast.LENGTH_LONG).show();
						break;
					case 7001:
						Toast.makeText(appActivity, "您设备未安装微信，不能完成本次操作！", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
			} catch (Exception ee) {
				PPLogUtil.e("Gxpay.err:" + ee.getMessage());
			}
		}
	};

	/**
	 * Countdown shared by the handler and the polling threads; only message 6001 sets it.
	 */
	private static int payRetries = 0;
	
	/**
	 * The activity is captured only on the first call, while the device version and key checks run
	 * on every call before consent is tested.
	 */
	public static void DoInit(AppActivity activity) {
		try {
			PPLogUtil.i("gxPay.DoInit");
			Util.isLogDebug=PPLogUtil.isIsdebug();
			if (appActivity == null) {
				appActivity = activity;
				CommPay.setContext(activity);
				XieYiActivity.getYH_XY_sts(activity);
			}
			PrivActivity.PRIV_SDK_TYPE = "WX";
			CommPay.setDeviceVersion(CommPay.D_VERSION.DV_DEVICEID);
			checkFacParams();
			// Without privacy consent nothing is registered and isInit stays false, so a later
			// call can still finish initialization.
			if(!WindPPUtil.isReceiveYinsi()) {
                PPLogUtil.i("GxPay.DoInit return .isReceiveYinsi false");
				return;
			}

			if(isInit){
				return;
			}
			isInit=true;
			wxApi = WXAPIFactory.createWXAPI(activity, Constants.APP_ID, true);
			wxApi.registerApp(Constants.APP_ID);
			
			//init unreg handler
	        GxUtil.SetUnregHandler(unregHandler, appActivity);
			PPLogUtil.i("GxPay.DoInit .init over>>");
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
	}
	
	/**
	 * isOperationAllowed always returns true here, so this goes straight to startLogin.
	 */
	public static void DoLogin(AppActivity activity) {
		try {
			if (!isOperationAllowed(AgreeActivity.ENUM_OPER_TYPE.OP_LOGIN.getNumVal())) {
				return;
			}
			startLogin(activity);
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
	}
	
	/**
	 * Does blocking network calls through getUserStatus and startPay; checkPremissionBack
	 * therefore runs it on its own thread.
	 */
	public static void DoPay(AppActivity activity, String pkgEndFix) {
		try {
			if (CommPay.getLoginBeforePay()) {
				String openId = CommPay.getStorageOpenid();
				PPLogUtil.i("getLoginBeforePay:  openid == " + openId);

				// When login is required before paying, a logged-out state or an openid that is
				// null or shorter than 5 characters shows a login prompt through message 3000
				// instead.
				if (CommPay.isLoginOut() || openId == null || openId.length() < 5) {
					Message mesage = payHandler.obtainMessage();
					mesage.what = 3000;
					mesage.sendToTarget();
					PPLogUtil.i("getLoginBeforePay:  showTips ");
					return;
				}
			}

			//先检查状态
			String str = getUserStatus(pkgEndFix);
			PPLogUtil.i("processQrResult.getUserStatus:" + str);
			// getUserStatus answers "<suffix>,1" for an existing member, for example "a,1" for
			// suffix "a", and the pay is refused with a toast.
			if (str.endsWith(",1")) {
				//已经是会员
				Message mesage = payHandler.obtainMessage();
				mesage.what = 6007;
				mesage.sendToTarget();
				PPLogUtil.i("aready vip ");
				return;
			}

			// Only a non-empty suffix is remembered, so an empty call such as the one from
			// checkPremissionBack reuses the previous suffix.
			if(pkgEndFix!=null && pkgEndFix.length()>0) GxPay.pkgEndFix = pkgEndFix;

			if (isOperationAllowed(AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal())) {
				startPay(activity, pkgEndFix);
			}
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
	}
	
	/**
	 * Status "1" caches membership locally before script is told; suffix "a" with status "1" gives
	 * the call cc.onPayBack({pkg:'a',sts:'1'});.
	 */
	public static void DoPayBackJs(String str) {
		try {
			if ("1".equals(str)) {
				 saveHuiyuan(true);
			}
			final String data = "{pkg:'" + pkgEndFix + "',sts:'" + str + "'}";
			final String jsCallStr = String.format("cc.onPayBack(" + data + ");");
			PPLogUtil.i("gxpay.DoPayBackJs..jsCallStr:" + jsCallStr);
			// The script call is posted to the GL thread, where the Cocos2d-x script engine runs,
			// rather than evaluated on the caller's thread.
			appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					PPLogUtil.i("runOnGLThread: jsCallStr == " + jsCallStr);
					Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
				}
			});
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
	}
	
	/**
	 * Always 0.
	 */
	public static int getIsHw() {
		return 0;
	}
	
	/**
	 * Resets a WindPPUtil flag and reinitializes so wxApi can be created, then stops, with a
	 * toast, if WeChat is not installed.
	 */
	public static void DoShare() {

		PPLogUtil.i("doShare...");
		try{
			WindPPUtil.setIsYinsiCheckInit(false);
			DoInit(appActivity);

			if(!checkWxInstalled(true)) return;
		}
		catch (Exception ee) {
			ee.printStackTrace();
			return;
		}

		//start share
		try{
			WXWebpageObject mpgObj = new WXWebpageObject();
   			mpgObj.webpageUrl = "https://sj.qq.com/myapp/detail.htm?apkName=com.calraria.babyshuzi";
			WXMediaMessage msg = new WXMediaMessage(mpgObj);
			msg.title = "学数字、算术（加减乘除）、数学思维训练，这里都有！";
			msg.description = "学数字、算术（加减乘除）、数学思维训练，这里都有！";
			Bitmap thumb = BitmapFactory.decodeResource(appActivity.getResources(), R.drawable.icon);
			// The icon is scaled to 150x150, and the full-size bitmap is recycled as soon as the
			// scaled copy exists.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 150, 150, true);
			thumb.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
			SendMessageToWX.Req req=new SendMessageToWX.Req();
			// "webpage" followed by the current milliseconds, so each request gets a distinct
			// transaction id.
			req.transaction = buildTransactionId("webpage");
			req.message = msg;
			// Shares to the timeline scene rather than to a chat.
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			wxApi.sendReq(req);
		}
		catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
	}
	
	/**
	 * retJson is inserted verbatim as the script argument, so it must already be a valid
	 * JavaScript literal; checkPremissionBack passes "0".
	 */
	public static void DoUserBackJs(String retJson) {
		try {
			final String jsCallStr = "cc.onUserBack(" + retJson + ");";
			PPLogUtil.i("gxpay.DoUserBackJs..jsCallStr:" + jsCallStr);
			appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					PPLogUtil.i("runOnGLThread: jsCallStr == " + jsCallStr);
					Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
				}
			});
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
	}
	
	/**
	 * Only sends the SendAuth request; no login result is returned here.
	 */
	private static void startLogin(AppActivity activity) {
		try {
			DoInit(appActivity);
			if(!checkWxInstalled(true)) return;
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact"; 
			req.state = "none";
			wxApi.sendReq(req);
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
	}
	
	/**
	 * Unlike DoPay, this does not check membership; it builds the prepay request from the suffix
	 * index n, for example n=0 when the suffix is unknown.
	 */
	private static void startPay(AppActivity activity, String pkgEndFix) {
		DoInit(appActivity);

		if(pkgEndFix!=null && pkgEndFix.length()>0) GxPay.pkgEndFix = pkgEndFix;
		int n = findPkgIndex(GxPay.pkgEndFix);
		String orderDesc;
		PPLogUtil.i("DoPay pay begin.......");
		orderDesc = Constants.wx_pay_desc[n];
		
		// Without WeChat installed, the app is switched to native mode so the server returns a QR
		// code URL instead of in-app pay data.
		if(!checkWxInstalled(false)) Constants.setIsNative(true);
		
		final String tradeType=Constants.getIsNative() ? "&trade_type=NATIVE":"";
		// orderNum joins the device id and the current time in seconds with "-", so orders from
		// one device differ by time.
		String url = CommPay.WEB_HOST + "wx_do.jsp?Action=wxprepayiii&totalPrice=" + Constants.wx_pay_price[n]+tradeType + "&orderNum="
				+ CommPay.getDeviceID() + "-" + System.currentTimeMillis() / 1000 + "&description=" + orderDesc
				+ "&partnerid=YOUR_WX_PARTNER_ID&pkg=" + getPackage() + "." + GxPay.pkgEndFix+"&comp="+Constants.comp_name+"&appid=" + Constants.APP_ID;
		PPLogUtil.i("pre pay url:", url);

		PPLogUtil.i("DoPay  获取订单中...");
		try {
			byte[] buf =  Util.sendWxPrePost(activity, url, Constants.pay_key);
			if (buf != null && buf.length > 0) {
				String content = new String(buf);
				// A leading ':' in the response is dropped before JSON parsing.
				if(content.startsWith(":")) content=content.substring(1);
				PPLogUtil.i("get server pay params=" + content);
				
				JSONObject json = new JSONObject(content);
				PPLogUtil.i("get server pay json=" + json);
				PPLogUtil.i("get server pay stateCode=" + json.getString("stateCode"));
				PPLogUtil.i("get json.has(\"stateCode\")=" + json.has("stateCode"));
				
				if(json.has("stateCode")){
					String qrUrl=json.getString("desc");
					PPLogUtil.i("code_url=" + qrUrl);
					
					// A "weixin" code URL means the QR flow: QrActivity receives the URL and
					// payHandler and later reports through messages 6001 or 6002.
					if(qrUrl!=null && qrUrl.startsWith("weixin")){
						QrActivity.InitQr(qrUrl, payHandler);
						Intent intent = new Intent();
						intent.setClass(activity, QrActivity.class);
						appActivity.startActivity(intent);
					}
					else{
						// Otherwise an in-app PayReq is built; the timestamp is made locally in
						// seconds, and the sign covers the six listed fields under lowercase keys.
						PayReq request = new PayReq();
						JSONObject json_data = json.getJSONObject("data");
						request.appId = json_data.getString("appId");
						request.partnerId = json_data.getString("partnerId");
						request.prepayId = json_data.getString("prepayId");
						request.nonceStr = json_data.getString("nonceStr");
						request.timeStamp = ""+System.currentTimeMillis() / 1000;
						request.packageValue = json_data.getString("packageValue");
						SortedMap<String, Object> signParams = new TreeMap<String, Object>();
						signParams.put("appid", request.appId);
						signParams.put("partnerid", request.partnerId);
						signParams.put("prepayid", request.prepayId);
						signParams.put("package", request.packageValue);
						signParams.put("noncestr", request.nonceStr);
						signParams.put("timestamp", request.timeStamp);
						String sign = createSign(signParams);
						PPLogUtil.i("DoPay  request.sign=" + request.sign);
						request.sign = sign;
						PPLogUtil.i("DoPay  req.checkArgs():" + request.checkArgs());
						PPLogUtil.i("DoPay  正常调起支付...");
						wxApi.sendReq(request);
					}
				}else{
					PPLogUtil.i("DoPay  返回错误...");
					PPLogUtil.d("PAY_GET", "返回错误" + json.getString("desc"));
				}
			} else {
				PPLogUtil.d("PAY_GET", "服务器请求错误");
			}
		} catch (Exception e) {
			e.printStackTrace();
			PPLogUtil.e("PAY_GET", "异常：" + e.getMessage());
		}
	}

	/**
	 * Consumes the pending OPER_TYPE by setting it back to OP_NULL before acting, so one consent
	 * result resumes at most one operation; returns true when a pending pay or login was handled.
	 */
	public static boolean checkPremissionBack() {
		try {
			PPLogUtil.i("gxpay.checkPremissionBack...................AgreeActivity.OPER_TYPE:" + AgreeActivity.OPER_TYPE);
			if (AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal() == AgreeActivity.OPER_TYPE) {
				AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_NULL.getNumVal();
				
				if (isPermissionAgreed()) {
					// Pay runs on a new thread because DoPay makes network calls and this is
					// reached from the main-looper handler.
					new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        DoPay(appActivity, "");
	                    }
	                }).start();
				} else {
	        		DoPayBackJs("0");
				}
				return true;
			}

			if (AgreeActivity.ENUM_OPER_TYPE.OP_LOGIN.getNumVal() == AgreeActivity.OPER_TYPE) {
				AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_NULL.getNumVal();
				if (isPermissionAgreed()) {
					DoLogin(appActivity);
				} else {
					DoUserBackJs("0");
				}
				return true;
			}
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
		return false;
	}

	//生成微信api调用签名
	public static String createSign(SortedMap<String, Object> params) {

		StringBuffer sb = new StringBuffer();
		Set<Map.Entry<String, Object>> es = params.entrySet();
		Iterator<Map.Entry<String, Object>> it = es.iterator();

		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			String k = entry.getKey();
			Object v = entry.getValue();

			if (null != v && !"".equals(v) && !"sign".equals(k)
					&& !"key".equals(k)) {
				sb.append(k + "=" + v + "&");
			}
		}
		sb.append("key=" + Constants.pay_key);
		return getMessageDigest(sb.toString()).toUpperCase();
	}

	//MD5计算
	public static final String getMessageDigest(String buffer) {
		char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(buffer.getBytes());
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte b = md[i];
				str[k++] = hexDigits[b >>> 4 & 0xf];
				str[k++] = hexDigits[b & 0xf];
			}
			return new String(str);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Fills WindPPUtil.pkgname lazily when it is empty; may still return null or empty if that
	 * lookup fails.
	 */
	public static String getPackage() {
		String pkgname=WindPPUtil.pkgname;
		try {
			if(pkgname==null || pkgname.length()<1){
				WindPPUtil.getUMengName(appActivity);
				pkgname=WindPPUtil.pkgname;
			}
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
		return pkgname;
	}
	
	/**
	 * Answers "<pfix>,1" or "<pfix>,0"; without SDK permission it answers ",0" with no request
	 * made, and any exception also gives ",0". pkg "p" with pfix "a" queries "p.a".
	 */
	public static String getUserStatus(String pfix) {
		try {
			if (!CommPay.checkSdkPermission()) {
				PPLogUtil.i(" GxPay.getUserStatus.CommPay.checkSdkPermission()=false");
				return pfix + ",0";
			}

			String deviceId = CommPay.getDeviceID();
			final String pkg = getPackage();

			String openid = CommPay.getStorageOpenid();

			String fullPkg;
			if (pfix != null && pfix.length() > 0) fullPkg = pkg + "." + pfix;
			else fullPkg = pkg;

			String url = CommPay.WEB_HOST + "miz_login.jsp?Action=getstatus&pkg=" + fullPkg + "&deviceid=" + deviceId + "&openId=" + openid + "&deviceidnew=";
			PPLogUtil.i(" GxPay.getUserStatus.url=", url);
			byte[] buf = Util.sendGetToPostVI(appActivity, url + "&comp=" + Constants.comp_name, "getstatusVI", Constants.pay_key);
			if (buf != null && buf.length > 0) {
				String res = new String(buf);
				PPLogUtil.i(" GxPay.getUserStatus.ret=" + res);
				// Only a body of exactly "1" counts as membership, which is then cached through
				// saveHuiyuan.
				if ("1".equals(res)) {
					saveHuiyuan(true);
					return pfix + ",1";
				}
			}
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
		return pfix + ",0";
	}

	/**
	 * Ignores data and always returns "1".
	 */
	public static String vipUserCheck(String data){
		return "1";
	}

	private static String buildTransactionId(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	private static boolean isOperationAllowed(int opType) {
		return true;
	}

	/**
	 * Both SDK permission and the agreement flag are required; an exception counts as not agreed.
	 */
	private static boolean isPermissionAgreed() {
		try {
			if (CommPay.checkSdkPermission() && XieYiActivity.receiveXieYi) return true;
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
		return false;
	}
	
	/**
	 * Reads the cached flag; saveHuiyuan only ever writes "1", so this class never turns it back
	 * to false.
	 */
	public static boolean isHuiyuan(){
		String str = CommPay.GetData(appActivity, "IS_HUIYUAN_STR", "0");
		if("1".equals(str)) return true;
		return false;
	}
	
	/**
	 * If either APP_secret or pay_key is shorter than 2 characters, script is asked through
	 * cc.onNotePkey to supply them.
	 */
	private static void checkFacParams(){
		try {
			if (Constants.APP_secret.length() > 1&&Constants.pay_key.length() > 1) {
				PPLogUtil.i("GxPay.checkFacParm length >1 break;");
				return;
			}
			final String jsCallStr = "cc.onNotePkey();";
			PPLogUtil.i("gxpay.checkFacParm..jsCallStr:" + jsCallStr);
			appActivity.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					PPLogUtil.i("runOnGLThread: jsCallStr == " + jsCallStr);
					Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
				}
			});
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay checkFacParm.err:" + ee.getMessage());
		}
	}
	
	/**
	 * istip false, as used by startPay, returns false silently so the caller can fall back to
	 * native pay.
	 */
	private static boolean checkWxInstalled(boolean istip){
		if(!wxApi.isWXAppInstalled()){
			if(istip){
				Message mesage = payHandler.obtainMessage();
				mesage.what = 7001;
				mesage.sendToTarget();
			}
			
			return false;
		}
		return true;
	}
	
	/**
	 * A suffix that matches no entry falls back to index 0; a null suffix throws inside the loop,
	 * is caught, and also gives 0, so the first price and description are used.
	 */
	private static int findPkgIndex(String pfix){
		try {
			for (int i = 0; i < Constants.wx_pay_pkg.length; i++) {
				if (pfix.equals(Constants.wx_pay_pkg[i])) return i;
			}
		} catch (Exception ee) {
			PPLogUtil.e("Gxpay.err:" + ee.getMessage());
		}
		return 0;
	}

	/**
	 * Prefers GxUtil.OID and falls back to the stored openid; "-1" means no account, and nothing
	 * is sent.
	 */
	private static void sendUnregMsg() {
		  String openId=GxUtil.OID;
		  if (openId == null || openId.length()<1) openId=CommPay.getStorageOpenid();
          if("-1".equals(openId)){
              Util.LogInfo("GxUtil.sendUnRegMsg.OID IS -1:RETURN");
              return;
          }
		  String url=CommPay.WEB_HOST + "test/unreg/accunregii.jsp";

		  String pkg=WindPPUtil.pkgname;
		  if (pkg == null || pkg.length() < 1) {
	      	WindPPUtil.getUMengName(appActivity);
	      	pkg=WindPPUtil.pkgname;
    	  }
		  GxUtil.DoUnReg(url,openId, pkg, Constants.wx_pay_pkg,Constants.comp_name,Constants.pay_key);
	  }

	/**
	 * Reached through unregHandler; the unregistration request is sent first, then the GL thread
	 * clears stored user info and notifies script.
	 */
	protected static void unRegSucc() {
		  try {
			  sendUnregMsg();
			  final String jsCallStr = "cc.onUnregAccBack();";
			  Util.LogInfo("GxUtil.unRegSucc..jsCallStr:" + jsCallStr);
			  appActivity.runOnGLThread(new Runnable() {
				  @Override
				  public void run() {
					  Util.LogInfo("runOnGLThread: jsCallStr == " + jsCallStr);
					  MtUInfoActivity.unRegClear(appActivity);
					  Cocos2dxJavascriptJavaBridge.evalString(jsCallStr);
				  }
			  });
		  }catch (Exception ee){Util.LogInfo("GxUtil.err:" + ee.getMessage());}
	  }
	
	/**
	 * Uses AppActivity._activity rather than appActivity and clears the stored user info on the UI
	 * thread.
	 */
	public static void nativeLoginout(){
		  try {
			  final Activity activity=AppActivity._activity;
			  activity.runOnUiThread(new Runnable() {
				  public void run() {
					  MtUInfoActivity.unRegClear(activity);
				  }
			  });
		  }catch (Exception ee){PPLogUtil.e("Gxpay nativeLoginout.err:" + ee.getMessage());}
	  }
	
	/**
	 * Polls on a fresh thread because getUserStatus blocks on the network and the retry sleeps 4
	 * seconds; a positive check always reports "1", whatever the retry count.
	 */
	public static void processQrPayResult(final boolean isFirst) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						PPLogUtil.i("processQrResult.times:" + payRetries);

						String str = getUserStatus(pkgEndFix);
						PPLogUtil.i("processQrResult.getUserStatus:" + str);

						if (str.endsWith(",1")) {
							PPLogUtil.i("processQrResult.get status ok");
							DoPayBackJs("1");
						} else {
							if (!isFirst) {
								DoPayBackJs("0");
							} else {
								payRetries--;
								if (payRetries == 0) {
									PPLogUtil.i("processQrResult.get status failed");
									DoPayBackJs("0");
								} else {
									// retry after 4 seconds
									Thread.sleep(4000);
									
									Message mesage = payHandler.obtainMessage();
									mesage.what = 6003;
									mesage.sendToTarget();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * false is ignored, so this can only set membership, never clear it.
	 */
	public static void saveHuiyuan(boolean isHuiyuan) {
		if(!isHuiyuan) return;
		CommPay.SaveData(appActivity, "IS_HUIYUAN_STR", "1");
	}
	
	/**
	 * Null arguments become empty strings before being posted to the UI thread.
	 */
	public static void saveUserInfo(String json,String nickname,String icon,String openid){
		try {
			PPLogUtil.i("gxpay.saveUserInfo("+json+","+nickname+")");
            final Activity activity=AppActivity._activity;
			final String strJson=json==null ? "":json;
			final String strNname=nickname==null ? "":nickname;
			final String strIcon=icon==null ? "":icon;
			final String strOid=openid==null ? "":openid;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                        MtUInfoActivity.saveUserInfo(activity, strJson, strNname, strIcon, strOid);
                    }
                });
            }catch (Exception ee) {
			PPLogUtil.e("Gxpay saveUserInfo.err:" + ee.getMessage());
			}
	  }
	
	/**
	 * Only message 1, a successful unregistration, is acted on; other codes are logged and
	 * ignored.
	 */
	public static Handler unregHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                PPLogUtil.i("gxpay.unregHandler...msg.what:" + msg.what);
                switch (msg.what) {
                    case 1://account unreg succ.
                        unRegSucc();
                        break;
                    default:
                        break;
                        }
                    }catch (Exception ee) {PPLogUtil.e("Gxpay.err:" + ee.getMessage());}
                }
            };
}
