// Stand-in for the Cocos2d-x engine's JS bridge (not the engine): logs each script that Java sends to the game.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static final String TAG = "Cocos2dxJsBridge";

	public static void evalString(String script) {
		Log.i(TAG, script);
	}
}
