/*
 * Tests of the pay flow. With no WeChat app, the order goes to the QR screen, and the game hears
 * cc.onPayBack with sts 1 or 0. The tests also cover paying before login, a member paying again,
 * WeChat's pay callback, the sign rule, and a pay held until consent. payByQr drives one QR order
 * from DoPay to the screen's destruction.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.calraria.babyfish.Constants;
import com.calraria.babyfish.R;
import com.calraria.babyfish.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.TreeMap;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.AgreeActivity;
import org.guixian.wxpay.QrActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTestBase {
	/** Pays through the QR screen (WeChat is absent); marks the user paid at the stand-in first when paid. */
	String payByQr(AppActivity app, boolean paid, boolean doneButton) throws Exception {
		// pay runs DoPay on its own thread, joins it, and idles the looper so the QR activity has
		// been started.
		pay(app);
		Intent qr = shadowOf(app).getNextStartedActivity();
		assertEquals(QrActivity.class.getName(), qr.getComponent().getClassName());
		ActivityController<QrActivity> screen = Robolectric.buildActivity(QrActivity.class, qr).setup();
		// A drawable shows that the order's URL was encoded into a bitmap.
		assertNotNull(((ImageView) screen.get().findViewById(R.id.image)).getDrawable());
		if (paid) server.markPaid("oid-pay");
		if (doneButton) screen.get().findViewById(R.id.button).performClick();
		else screen.get().onBackPressed();
		// The destroy is what sends the outcome message to the pay handler.
		screen.pause().stop().destroy();
		return script("cc.onPayBack(");
	}

	@Test
	public void payBeforeLoginAsksToLogInAndCallsNoBackend() throws Exception {
		pay(start());
		// Without a stored openid, the pay stops at the toast before any backend call.
		assertEquals("请先登录微信！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requests.size());
	}

	@Test
	public void paidQrOrderTellsTheGameSts1() throws Exception {
		AppActivity app = start();
		login("oid-pay", "payer");
		// trade_type=NATIVE is the order kind used for QR pay, and exactly one order was made.
		assertEquals("cc.onPayBack({pkg:'sxsw',sts:'1'});", payByQr(app, true, true));
		assertEquals(1, server.count("trade_type=NATIVE"));
		assertTrue(GxPay.isHuiyuan());
	}

	@Test
	public void unpaidQrOrderTellsTheGameSts0AfterTheRetryOrOnClose() throws Exception {
		AppActivity app = start();
		login("oid-pay", "payer");
		assertEquals("cc.onPayBack({pkg:'sxsw',sts:'0'});", payByQr(app, false, true));
		// Tapping done on an unpaid order leads to three getstatusVI queries before sts 0.
		assertEquals(3, server.count("getstatusVI"));
		// Closing with back instead also gives sts 0.
		assertEquals("cc.onPayBack({pkg:'sxsw',sts:'0'});", payByQr(app, false, false));
		assertFalse(GxPay.isHuiyuan());
	}

	@Test
	public void memberIsNotLetPayAgain() throws Exception {
		AppActivity app = start();
		login("oid-pay", "payer");
		// getUserStatus answers "pkg,status" from the server, so marking the user paid changes it
		// to 1.
		assertEquals("sxsw,0", GxPay.getUserStatus("sxsw"));
		server.markPaid("oid-pay");
		assertEquals("sxsw,1", GxPay.getUserStatus("sxsw"));
		pay(app);
		assertEquals("您已经是会员，不能重复支付，请返回首页刷新状态！", ShadowToast.getTextOfLatestToast());
		// wx_do.jsp is not called, so no new order is made for a member.
		assertEquals(0, server.count("wx_do.jsp"));
	}

	@Test
	public void weChatPayCallbackTellsTheGame() throws Exception {
		start();
		GxPay.pkgEndFix = "sxsw";
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
		PayResp resp = new PayResp();
		// -2 is the SDK's user-cancel code and gives sts 0 at once; the success report comes
		// later, so the test waits for it.
		resp.errCode = -2;
		entry.onResp(resp);
		assertEquals("cc.onPayBack({pkg:'sxsw',sts:'0'});", script("cc.onPayBack("));
		assertFalse(GxPay.isHuiyuan());
		resp.errCode = 0;
		entry.onResp(resp);
		assertTrue(idleUntil(() -> heard("cc.onPayBack({pkg:'sxsw',sts:'1'}") != null));
		assertTrue(GxPay.isHuiyuan());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void createSignFollowsWeChatsRule() {
		// WeChat Pay's own worked example; empty values and sign itself are left out
		Constants.pay_key = "192006250b4c09247ec02edce69f6a2d";
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("nonce_str", "ibuaiVcKdpRxkhJA");
		params.put("mch_id", "10000100");
		params.put("device_info", "1000");
		params.put("body", "test");
		params.put("appid", "wxd930ea5d5a258f4f");
		params.put("attach", "");
		// An empty attach and an old sign are included to show that createSign leaves both out.
		params.put("sign", "OLD");
		assertEquals("9A0A8659F005D6984697E2CA0A9CF3B7", GxPay.createSign(params));
	}

	@Test
	public void heldPayWithoutConsentAnswersSts0AndNoneHeldDoesNothing() throws Exception {
		// Consent is not given here, so the app stops at the privacy screen.
		Robolectric.buildActivity(AppActivity.class).setup();
		// With no held operation, checkPremissionBack returns false and tells the game nothing.
		assertFalse(GxPay.checkPremissionBack());
		GxPay.pkgEndFix = "sxsw";
		AgreeActivity.OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_PAY.getNumVal();
		// A held pay without consent is answered with sts 0, and the held operation is cleared to
		// OP_NULL.
		assertTrue(GxPay.checkPremissionBack());
		assertEquals("cc.onPayBack({pkg:'sxsw',sts:'0'});", script("cc.onPayBack("));
		assertEquals(AgreeActivity.ENUM_OPER_TYPE.OP_NULL.getNumVal(), AgreeActivity.OPER_TYPE);
	}
}
