/*
 * Privacy screen: tapping its agree button stores consent through PrivUtil and then closes the
 * screen.
 */
package com.pp.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calraria.babyfish.R;

public class PrivActivity extends Activity {
	public static String PRIV_SDK_TYPE = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen);
		((TextView) findViewById(R.id.text)).setText(R.string.priv_text);
		Button agree = findViewById(R.id.button);
		agree.setText(R.string.priv_agree);
		agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrivUtil.receiveXieyi(PrivActivity.this);
				// No result is set, so the caller gets RESULT_CANCELED, and
				// AppActivity.onActivityResult checks only the request code.
				finish();
			}
		});
	}
}
