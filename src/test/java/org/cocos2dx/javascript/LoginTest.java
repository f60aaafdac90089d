/*
 * Tests of the WeChat login: no WeChat app, a normal callback, an expired token that needs a
 * refresh, a nickname with %, a code the server refuses, and a cancelled login. Each test plays a
 * SendAuth response and checks cc.onUserBack, the stored openid and the server's requests.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calraria.babyfish.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
	@Test
	public void doLoginWithoutWeChatSaysSo() throws Exception {
		GxPay.DoLogin(start());
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您设备未安装微信，不能完成本次操作！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatCallbackTellsTheGameTheUserAndKeepsTheLogin() throws Exception {
		start();
		String back = login("oid-fish", "小鱼");
		// status '0' is the member status the server gives a user who has not paid.
		assertTrue(back, back.contains("openId:'oid-fish'") && back.contains("nickname:'小鱼'") && back.endsWith("status:'0'});"));
		assertEquals("oid-fish", CommPay.getStorageOpenid());
		assertTrue(server.isLoggedIn("oid-fish"));
		assertEquals(0, server.count("refresh_token"));
	}

	@Test
	public void expiredTokenIsRefreshedBeforeTheUserInfo() throws Exception {
		start();
		// A lifetime of zero seconds expires the token at once, so exactly one refresh_token call
		// must come before the user info.
		server.codeTokenSeconds = 0;
		assertTrue(login("oid-late", "late").contains("openId:'oid-late'"));
		assertEquals(1, server.count("refresh_token"));
	}

	@Test
	public void percentInTheNicknameStillReachesTheGame() throws Exception {
		start();
		// A literal % must come through the nickname's decoding unchanged.
		assertTrue(login("oid-full", "满分100%").contains("nickname:'满分100%'"));
	}

	@Test
	public void refusedCodeTellsTheGameTheLoginFailed() throws Exception {
		start();
		// The server knows no user for "code-stale", so the token request fails, the game gets
		// onUserBack(0), and nothing is stored.
		loginCallback(BaseResp.ErrCode.ERR_OK, "code-stale");
		assertEquals("cc.onUserBack(0);", script("cc.onUserBack("));
		assertEquals(1, server.count("access_token"));
		assertEquals("", CommPay.getStorageOpenid());
	}

	@Test
	public void cancelledLoginAsksWeChatNothingAndTellsTheGame() throws Exception {
		start();
		// A cancel carries no code, so the entry activity finishes without asking WeChat anything.
		WXEntryActivity entry = loginCallback(BaseResp.ErrCode.ERR_USER_CANCEL, null);
		assertTrue(entry.isFinishing());
		assertEquals("cc.onUserBack(0);", script("cc.onUserBack("));
		assertEquals(0, server.requests.size());
	}
}
