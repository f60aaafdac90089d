/*
 * Robolectric tests of the account paths: sharing without WeChat, unregistration, logout, and
 * WeChat entry callbacks that are neither login nor pay. Each test starts the app with consent
 * given and checks the bridge log, the server's requests and the stored openid.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calraria.babyfish.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
	@Test
	public void shareWithoutWeChatSaysSo() throws Exception {
		start();
		GxPay.DoShare();
		// The toast may come from a posted task, so the UI looper is idled until one appears.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您设备未安装微信，不能完成本次操作！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unregistrationTellsBackendAndGameAndClearsTheLogin() throws Exception {
		start();
		login("oid-gone", "gone");
		// Message 1 starts the unregistration; the backend call runs on its own thread, so the
		// server's state is polled.
		GxPay.unregHandler.sendEmptyMessage(1);
		assertEquals("cc.onUnregAccBack();", script("cc.onUnregAccBack();"));
		assertTrue(idleUntil(() -> !server.isLoggedIn("oid-gone")));
		assertEquals(1, server.count("accunregii.jsp?Action=unreg&openId=oid-gone&"));
		// The stored openid is emptied, which is what isLoginOut reads as logged out.
		assertEquals("", CommPay.getStorageOpenid());
	}

	@Test
	public void logOutClearsTheLogin() throws Exception {
		start();
		login("oid-out", "out");
		GxPay.nativeLoginout();
		idleUntil(() -> CommPay.isLoginOut());
		assertEquals("", CommPay.getStorageOpenid());
	}

	@Test
	public void weChatRequestsAndOtherAnswersOnlyFinish() throws Exception {
		start();
		WXEntryActivity shown = Robolectric.buildActivity(WXEntryActivity.class).create().get();
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		// Neither a shown-message request nor a mini-program answer is a login or pay, so each one
		// should only close the entry activity.
		req.message = new WXMediaMessage(new WXAppExtendObject("ext", "/sdcard/a"));
		shown.onReq(req);
		assertTrue(shown.isFinishing());
		WXEntryActivity launched = Robolectric.buildActivity(WXEntryActivity.class).create().get();
		launched.onResp(new WXLaunchMiniProgram.Resp());
		assertTrue(launched.isFinishing());
		// This gives any background thread time to send a request before the test checks that none
		// reached the server.
		Thread.sleep(200);
		assertEquals(0, server.requests.size());
	}
}
