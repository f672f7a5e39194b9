/*
 * Shares text through the system chooser. IniAndroidShare must set mainActivity before GameShare
 * runs, and GameShare uses only its title, content and url.
 */
package com.pelranor.common;

import android.app.Activity;
import android.content.Intent;

// 分享: 通过系统的分享面板分享标题, 内容和链接
public class AndroidShare {

	public static Activity mainActivity = null;
	public static String strAppID = "";

	public static void IniAndroidShare(Activity activity) {
		mainActivity = activity;
	}

	public static void GameShare(String strShareType, String strImagePath, String strTitle, String strContent, String strUrl,
			String strAppID, String strThumbPath, String strDescription, String strScene, String strExtra) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, strTitle);
		intent.putExtra(Intent.EXTRA_TEXT, strContent + " " + strUrl);
		mainActivity.startActivity(Intent.createChooser(intent, strTitle));
	}

	// 系统分享面板不返回结果
	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
