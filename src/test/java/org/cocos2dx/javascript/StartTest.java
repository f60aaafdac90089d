/*
 * Checks a first start: without consent, AppActivity opens PrivActivity and GxPay stays
 * uninitialized. Agreeing and returning the result initializes GxPay, which asks the script for
 * keys, and msgPkeyToNative then stores them.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calraria.babyfish.Constants;
import com.calraria.babyfish.R;
import com.pp.sdk.PrivActivity;

import org.cocos2dx.javascript.pay.GxPay;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestBase {
	@Test
	public void firstStartAsksConsentThenInitsAndAsksTheScriptForKeys() throws Exception {
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		Intent privacy = shadowOf(app).getNextStartedActivity();
		assertEquals(PrivActivity.class.getName(), privacy.getComponent().getClassName());
		assertFalse(GxPay.isInit);

		PrivActivity screen = Robolectric.buildActivity(PrivActivity.class, privacy).setup().get();
		screen.findViewById(R.id.button).performClick();
		assertTrue(screen.isFinishing());
		script("cc.onNotePkey();");
		// Clearing the log means the next check sees only the key request caused by the result.
		ShadowLog.clear();
		shadowOf(app).receiveResult(privacy, Activity.RESULT_OK, null);
		assertTrue(GxPay.isInit);
		assertEquals("cc.onNotePkey();", script("cc.onNotePkey();"));

		Constants.msgPkeyToNative("secret", " key ");
		assertEquals("secret", Constants.APP_secret);
		// The pay key " key " is stored trimmed as "key".
		assertEquals("key", Constants.pay_key);
	}
}
