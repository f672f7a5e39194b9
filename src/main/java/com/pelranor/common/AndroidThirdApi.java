/*
 * Lifecycle and result hooks the activity can call at any time. Every method here has an empty
 * body, so each call returns without doing anything.
 */
package com.pelranor.common;

import android.app.Activity;
import android.content.Intent;

// 第三方SDK的生命周期入口; 这个版本没有接入第三方SDK, 所以各入口没有要转发的
public class AndroidThirdApi {

	public static void IniAndroidVac(Activity activity) {
	}

	public static void onNewIntent(Intent intent) {
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public static void onStart() {
	}

	public static void onStop() {
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void onDestroy() {
	}
}
