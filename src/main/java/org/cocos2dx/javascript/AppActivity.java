/*
 * The game's main activity stores itself in _activity, runs GxPay.DoInit, and opens PrivActivity
 * for a result when consent is missing; the result runs DoInit a second time.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pp.sdk.PrivActivity;
import com.pp.sdk.WindPPUtil;

import org.cocos2dx.javascript.pay.GxPay;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	private static final int REQUEST_PRIVACY = 1;
	public static Activity _activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before isReceiveYinsi, which reads the preferences through _activity.
		_activity = this;
		GxPay.DoInit(this);
		if (!WindPPUtil.isReceiveYinsi()) {
			startActivityForResult(new Intent(this, PrivActivity.class), REQUEST_PRIVACY);
		}
	}

	// back from the privacy screen: with consent given DoInit goes on
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PRIVACY) GxPay.DoInit(this);
	}
}
