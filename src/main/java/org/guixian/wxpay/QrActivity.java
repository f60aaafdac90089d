/*
 * InitQr must run before the activity starts, because onCreate and onDestroy read the URL and
 * handler it stores in statics. onCreate renders the URL into a 400x400 QR bitmap with ZXing, and
 * the done button marks the screen paid and finishes it. When the screen is finishing, onDestroy
 * sends one message with the outcome.
 */
package org.guixian.wxpay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calraria.babyfish.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

// Native pay: shows the order's weixin:// URL as a QR code to scan with WeChat on another device.
public class QrActivity extends Activity {
	private static final int QR_SIZE = 400;
	private static String qrUrl;
	private static Handler payHandler;
	/**
	 * This flag belongs to each instance, so every QR screen starts unpaid and only the done
	 * button sets it.
	 */
	private boolean paid = false;

	public static void InitQr(String url, Handler handler) {
		qrUrl = url;
		payHandler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen);
		((TextView) findViewById(R.id.text)).setText(R.string.qr_text);
		((ImageView) findViewById(R.id.image)).setImageBitmap(qrBitmap(qrUrl));
		Button done = findViewById(R.id.button);
		done.setText(R.string.qr_done);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paid = true;
				finish();
			}
		});
	}

	// closing the screen tells the pay handler whether the user said the payment is done (6001) or not (6002)
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// isFinishing skips a destroy caused by a configuration change, so a rotation sends
		// nothing; the back key finishes with paid still false and sends 6002.
		if (isFinishing()) payHandler.sendEmptyMessage(paid ? 6001 : 6002);
	}

	private static Bitmap qrBitmap(String text) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			int[] pixels = new int[QR_SIZE * QR_SIZE];
			for (int y = 0; y < QR_SIZE; y++) {
				for (int x = 0; x < QR_SIZE; x++) {
					// BitMatrix.get takes the column first, but the array is row-major: x=3, y=2
					// lands at 2*400+3 = 803.
					pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			// If encoding fails, setImageBitmap gets null and no code is shown.
			return null;
		}
	}
}
