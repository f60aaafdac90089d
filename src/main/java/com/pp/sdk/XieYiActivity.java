/*
 * Shows the user-agreement text, and stores its status in CommPay's preferences while mirroring it
 * in the static receiveXieYi.
 */
package com.pp.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.calraria.babyfish.R;

import org.guixian.wxpay.CommPay;

public class XieYiActivity extends Activity {
	private static final String XIEYI_KEY = "YH_XIEYI";
	public static boolean receiveXieYi = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.xieyi_text);
		setContentView(text);
	}

	public static void saveYH_Xieyi(Context context, String sts) {
		CommPay.SaveData(context, XIEYI_KEY, sts);
		// Only "1" counts as accepted; any other string, null included, sets the flag false.
		receiveXieYi = "1".equals(sts);
	}

	public static String getYH_XY_sts(Context context) {
		// Reading also refreshes the static flag; when nothing is stored, "0" is returned and
		// counts as not accepted.
		String sts = CommPay.GetData(context, XIEYI_KEY, "0");
		receiveXieYi = "1".equals(sts);
		return sts;
	}
}
