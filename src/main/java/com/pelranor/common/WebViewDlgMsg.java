/*
 * Stores a web view request in public static fields and then posts message 163 to
 * AndroidApi.handlerMsg, so whatever handles 163 finds the fields already set. When the current
 * orientation string equals the requested one ("1" and "1", or "0" and "0"), it requests an
 * orientation on the activity and starts a thread that polls every 500 ms until
 * GetScreenOrientation differs from the recorded value, then posts. Any other combination posts
 * the message at once.
 */
package com.pelranor.common;

import android.content.pm.ActivityInfo;
import android.os.Message;

import org.cocos2dx.lib.Cocos2dxActivity;

class WebViewDlgMsg {

	static private Cocos2dxActivity mainActivity = null;
	static public String m_strTitle = null;
	static public String m_strUrl = null;
	static public String m_strNeedLandscape = null;
	static public String m_strWidth = null;
	static public String m_strHeight = null;
	static public String m_strOldScreen = null;

	static void ShowWebViewDlg(Cocos2dxActivity mainAct, String strTitle,
			String strUrl, String strNeedLandscape, String strWidth,
			String strHeight) {
		mainActivity = mainAct;

		m_strTitle = strTitle;
		m_strUrl = strUrl;
		m_strNeedLandscape = strNeedLandscape;
		m_strWidth = strWidth;
		m_strHeight = strHeight;
		// Recorded before any orientation request, so the polling thread compares against the
		// orientation at call time.
		m_strOldScreen = AndroidApi.GetScreenOrientation();
		if ((m_strOldScreen.equalsIgnoreCase("1") && m_strNeedLandscape
				.equalsIgnoreCase("1"))
				|| (m_strOldScreen.equalsIgnoreCase("0") && m_strNeedLandscape
						.equalsIgnoreCase("0"))) {
			if (m_strOldScreen.equalsIgnoreCase("1")) {
				mainActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				mainActivity
						.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			new Thread() {
				@Override
				public void run() {
					// The thread ends only by posting one message after the orientation changes.
					while (true) {
						String strNewScreen = AndroidApi
								.GetScreenOrientation();
						if (!m_strOldScreen.equalsIgnoreCase(strNewScreen)) {
							Message msg = new Message();
							msg.what = 163;
							AndroidApi.handlerMsg.sendMessage(msg);
							return;
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

			}.start();
		} else {
			// A mismatched pair, such as current "0" with requested "1", needs no wait and posts
			// immediately.
			Message msg = new Message();
			msg.what = 163;
			AndroidApi.handlerMsg.sendMessage(msg);
		}
	}

}
