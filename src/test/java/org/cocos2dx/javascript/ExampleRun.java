/*
 * One continuous scenario through the app's public entry points (consent, keys, login, a QR
 * payment, share, unregistration and logout), with every step printed by say. It uses
 * AppTestBase's server and helpers and asserts nothing.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calraria.babyfish.Constants;
import com.calraria.babyfish.R;
import com.pp.sdk.PrivActivity;

import org.cocos2dx.javascript.pay.GxPay;
import org.guixian.wxpay.CommPay;
import org.guixian.wxpay.QrActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The README's example: starts the program as Android does, plays the game script and the WeChat app, and prints
// what the game hears (the bridge's log lines) and what the user sees (toasts).
public class ExampleRun extends AppTestBase {
	static void say(String what) {
		System.out.println("== " + what);
	}

	@Test
	public void run() throws Exception {
		// Streaming ShadowLog to stdout puts the bridge's script lines between the say headings.
		ShadowLog.stream = System.out;
		say("start: the privacy screen comes first");
		ActivityController<AppActivity> start = Robolectric.buildActivity(AppActivity.class).setup();
		AppActivity app = start.get();
		// onCreate started PrivActivity for a result because no consent was stored yet.
		Intent privacy = shadowOf(app).getNextStartedActivity();
		Robolectric.buildActivity(PrivActivity.class, privacy).setup().get().findViewById(R.id.button).performClick();
		// Delivering the result reaches onActivityResult, which runs GxPay.DoInit again now that
		// consent is stored.
		shadowOf(app).receiveResult(privacy, android.app.Activity.RESULT_OK, null);
		// This waits for the init to ask the script for keys before the keys are handed over.
		script("cc.onNotePkey();");
		say("the script answers cc.onNotePkey() with the keys; WeChat API ready: " + GxPay.isInit);
		Constants.msgPkeyToNative("example-secret", PAY_KEY);

		say("login: GxPay.DoLogin");
		// Without a WeChat app, DoLogin ends in a toast, so the login itself is played by the
		// callback that follows.
		GxPay.DoLogin(app);
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		say("toast: " + ShadowToast.getTextOfLatestToast());
		say("WeChat's callback with a code for user oid-example");
		login("oid-example", "小鱼");

		say("pay: GxPay.DoPay(activity, \"sxsw\") from the script's thread");
		pay(app);
		Intent qr = shadowOf(app).getNextStartedActivity();
		ActivityController<QrActivity> screen = Robolectric.buildActivity(QrActivity.class, qr).setup();
		say("QR screen open; the user pays (the stand-in marks oid-example paid) and taps the done button");
		// The order is marked paid before the tap, so the status the app gets afterward is paid.
		server.markPaid("oid-example");
		screen.get().findViewById(R.id.button).performClick();
		// Destroying the finishing screen makes QrActivity.onDestroy send 6001 to the pay handler.
		screen.pause().stop().destroy();
		script("cc.onPayBack(");
		say("member: " + GxPay.getUserStatus("sxsw") + ", isHuiyuan " + GxPay.isHuiyuan());

		say("share: GxPay.DoShare");
		ShadowToast.reset();
		GxPay.DoShare();
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		say("toast: " + ShadowToast.getTextOfLatestToast());

		say("unregister: message 1 on GxPay.unregHandler");
		// Message 1 on this handler starts the unregistration path.
		GxPay.unregHandler.sendEmptyMessage(1);
		script("cc.onUnregAccBack();");
		idleUntil(() -> !server.isLoggedIn("oid-example"));
		say("stored login after unregistration: '" + CommPay.getStorageOpenid() + "'");

		say("log in again, then log out: GxPay.nativeLoginout");
		// Logging in again is needed because unregistration emptied the stored openid.
		login("oid-example", "小鱼");
		GxPay.nativeLoginout();
		idleUntil(() -> CommPay.isLoginOut());
		say("stored login after log out: '" + CommPay.getStorageOpenid() + "'");
		// The main activity is taken through its full teardown to end the run.
		start.pause().stop().destroy();
	}
}
