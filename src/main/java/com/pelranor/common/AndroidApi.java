/*
 * Bridges the game's native side and Android. Static methods open and close an in-game web dialog,
 * report screen orientation, choose a storage folder, install a downloaded package and manage
 * launcher shortcuts. IniAndroidApi must run first, because these methods read mainActivity and
 * the web cases run through handlerMsg, a main-looper Handler. Web dialog parameters travel in the
 * static fields of WebViewDlgMsg, not in the Message itself. The latest dialog is kept in
 * m_webView so that closing and activity results can reach it, and page data goes back to native
 * code through nativeSendUserData.
 */
package com.pelranor.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.ActivityCompat;

import com.pelranor.lobby.lobby;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxActivity;

// Java 与游戏(native)之间的桥
public class AndroidApi {

	/**
	 * Set by IniAndroidApi and null until then, so any call that reads it before that throws
	 * NullPointerException.
	 */
	public static Cocos2dxActivity mainActivity = null;
	public static Handler handlerMsg = null;
	/**
	 * Remembered so that onActivityResult can call InstallApp again with the same path after the
	 * install-permission round trip.
	 */
	public static String m_strAppInstallPath = null;
	/**
	 * The dialog opened by message 163. Case 165 and request code 6 act on it, and closing sets it
	 * back to null.
	 */
	private static MyWebView m_webView = null;
	/**
	 * Cached result of ResetSDResPath. IniAndroidApi resets it to null so that a new activity
	 * computes it again.
	 */
	private static String m_strSDResPath = null;

	public static native void nativeSendUserData(String strData);

	public static native void nativeSendSetUserNameAndPwdReq(String strUserName, String strPassWord);

	public static native void nativeCallBackIntentMsg(String strUserName, String strPassWord, String strMsg);

	public static native void nativeCallBackImageTake(int iResult);

	public static void IniAndroidApi(Cocos2dxActivity activity) {
		mainActivity = activity;
		m_strSDResPath = null;
		// Bound to the main looper, so dialogs and orientation changes run on the UI thread
		// whichever thread posts the message.
		handlerMsg = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 163: // 打开网页
					// Width and height arrive as strings and must both parse as ints, or parseInt
					// throws. A value of zero, which the three-argument OpenWebView passes, picks
					// the full-screen form with the landscape flag instead of a fixed size.
					if (Integer.parseInt(WebViewDlgMsg.m_strWidth) > 0 && Integer.parseInt(WebViewDlgMsg.m_strHeight) > 0) {
						MyWebView.InitInfo(WebViewDlgMsg.m_strUrl, WebViewDlgMsg.m_strTitle, WebViewDlgMsg.m_strWidth,
								WebViewDlgMsg.m_strHeight);
					} else {
						MyWebView.InitInfo(WebViewDlgMsg.m_strUrl, WebViewDlgMsg.m_strTitle, WebViewDlgMsg.m_strNeedLandscape);
					}
					m_webView = new MyWebView(mainActivity);
					m_webView.show();
					break;
				case 165: // 关闭网页, 转回原来的屏幕方向
					if (m_webView != null) {
						m_webView.dismiss();
						m_webView = null;
					}
					// Uses the same codes as GetScreenOrientation: an m_strOldScreen of "1"
					// restores portrait and any other value restores landscape. Nothing is
					// requested when the screen already matches.
					if (!WebViewDlgMsg.m_strOldScreen.equals(GetScreenOrientation())) {
						mainActivity.setRequestedOrientation(WebViewDlgMsg.m_strOldScreen.equals("1")
								? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					break;
				case 178: // 网页传给游戏的数据
					// msg.obj must hold a String, or the cast throws.
					nativeSendUserData((String) msg.obj);
					break;
				}
			}
		};
	}

	public static void OpenWebView(String strUrl, String strTitle, String strNeedLandscape) {
		// A size of "0","0" makes case 163 take the full-screen branch.
		OpenWebView(strUrl, strTitle, strNeedLandscape, "0", "0");
	}

	public static void OpenWebView(String strUrl, String strTitle, String strNeedLandscape, String strWidth, String strHeight) {
		WebViewDlgMsg.ShowWebViewDlg(mainActivity, strTitle, strUrl, strNeedLandscape, strWidth, strHeight);
	}

	// "1" 竖屏, "0" 横屏
	public static String GetScreenOrientation() {
		// An explicit portrait or landscape request decides first. For unspecified, sensor or
		// other values the current configuration decides, and anything that is not landscape
		// counts as portrait ("1").
		switch (mainActivity.getRequestedOrientation()) {
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
			return "1";
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
		case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			return "0";
		}
		return mainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "0" : "1";
	}

	// 下载和照片的目录, 以"/"结尾
	public static String GetSDResPath() {
		if (m_strSDResPath == null) {
			ResetSDResPath();
		}
		return m_strSDResPath;
	}

	public static void ResetSDResPath() {
		File dir = null;
		// Uses the external app folder only while storage is mounted. getExternalFilesDir can
		// still return null, and that case falls through to internal storage.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = mainActivity.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = mainActivity.getFilesDir();
		}
		// The mkdirs result is ignored, so the path is cached whether or not the folder could be
		// created.
		dir.mkdirs();
		m_strSDResPath = dir.getAbsolutePath() + "/";
	}

	public static void DeleteTempApkFile(String strPath) {
		// listFiles returns null for a missing path or a non-folder, and then nothing is deleted.
		// Only plain .apk files directly in this folder are removed; subfolders are not searched.
		File[] files = new File(strPath).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(".apk")) {
				file.delete();
			}
		}
	}

	public static void InstallApp(String strPath) {
		m_strAppInstallPath = strPath;
		// From API 26 the app needs permission to request installs. Without it the method asks and
		// returns, and onActivityResult later calls InstallApp again with the saved path.
		if (Build.VERSION.SDK_INT >= 26 && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
			ActivityCompat.requestPermissions(mainActivity, new String[] { Manifest.permission.REQUEST_INSTALL_PACKAGES },
					lobby.INSTALL_PACKAGES_REQUEST_CODE);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(strPath)), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.startActivity(intent);
		// Listening starts after the installer is launched, so the package file is deleted once an
		// install broadcast arrives.
		PokerInstallReceiver.ListenInstall(mainActivity, strPath);
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 6 is the page's file chooser. Its result is forwarded only while a dialog
		// is open.
		if (requestCode == 6) {
			if (m_webView != null) {
				m_webView.onActivityResult(requestCode, resultCode, intent);
			}
		} else if (requestCode == 10012) { // 从"未知来源"设置返回
			InstallApp(m_strAppInstallPath);
		}
	}

	public static void AddShortCut() {
		mainActivity.sendBroadcast(ShortCutIntent("com.android.launcher.action.INSTALL_SHORTCUT"));
	}

	public static void DelShortCut() {
		mainActivity.sendBroadcast(ShortCutIntent("com.android.launcher.action.UNINSTALL_SHORTCUT"));
	}

	private static Intent ShortCutIntent(String strAction) {
		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The shortcut starts this app's launcher activity, as resolved by GlobalMethod, and
		// carries the app's label as its name.
		launchIntent.setClassName(mainActivity, GlobalMethod.GetLaunchActivityName(mainActivity));
		Intent shortcut = new Intent(strAction);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, mainActivity.getApplicationInfo().loadLabel(mainActivity.getPackageManager()).toString());
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
		// Asks the launcher not to add a second shortcut with the same name.
		shortcut.putExtra("duplicate", false);
		return shortcut;
	}

	public static String GetSelfPackageName() {
		return mainActivity.getPackageName();
	}
}
