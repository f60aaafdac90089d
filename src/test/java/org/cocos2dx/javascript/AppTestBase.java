package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calraria.babyfish.Constants;
import com.calraria.babyfish.wxapi.WXEntryActivity;
import com.pp.sdk.PrivUtil;
import com.pp.sdk.WindPPUtil;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.function.BooleanSupplier;

import org.cocos2dx.javascript.pay.GxPay;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.NetworkUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

// What the tests share: the stand-in server, a fresh start of the program and the game script's side.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String PAY_KEY = "test-pay-key";
	StandInServer server;

	@Before
	public void freshProgram() throws Exception {
		server = new StandInServer(PAY_KEY);
		CommPay.WEB_HOST = server.url();
		NetworkUtil.WX_API_HOST = server.url();
		// the program's statics outlive a test here; a new process starts without them
		ReflectionHelpers.setStaticField(GxPay.class, "appActivity", null);
		GxPay.isInit = false;
		WindPPUtil.setIsYinsiCheckInit(false);
		Constants.APP_secret = "";
		Constants.pay_key = "";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** A start after consent was given, with the script answering cc.onNotePkey(). */
	AppActivity start() throws Exception {
		PrivUtil.receiveXieyi(RuntimeEnvironment.getApplication());
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		if (script("cc.onNotePkey();") != null) Constants.msgPkeyToNative("test-secret", PAY_KEY);
		return app;
	}

	/** WeChat's answer to a login request, played as the SDK hands it to the program. */
	WXEntryActivity loginCallback(int errCode, String code) {
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		entry.onResp(resp);
		return entry;
	}

	/** Logs the user in through WeChat's callback; what the game was told. */
	String login(String openid, String nickname) throws Exception {
		server.addUser("code-" + openid, openid, nickname);
		loginCallback(0, "code-" + openid);
		String back = script("cc.onUserBack(");
		idleUntil(() -> nickname.equals(CommPay.GetData(AppActivity._activity, "USER_NICKNAME", "")));
		return back;
	}

	/** GxPay.DoPay as the script calls it, off the UI thread. */
	static void pay(AppActivity app) throws Exception {
		Thread script = new Thread(() -> GxPay.DoPay(app, "sxsw"));
		script.start();
		script.join();
		idleUntil(() -> true);
	}

	/** Runs the UI thread until the condition holds, 15 s at most. */
	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	/** The last script that reached the bridge and starts with the prefix, waiting for one. */
	static String script(String prefix) throws InterruptedException {
		idleUntil(() -> heard(prefix) != null);
		return heard(prefix);
	}

	/** The last script so far that starts with the prefix, or null. */
	static String heard(String prefix) {
		String found = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
			if (item.msg.startsWith(prefix)) found = item.msg;
		}
		return found;
	}
}
