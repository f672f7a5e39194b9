/*
 * Main activity of a cocos2d-x game. It loads the native library, hands itself to the helper APIs,
 * and counts the distinct days the app is opened to decide which runtime permissions to ask for.
 * On each resume it forwards the intent's data, push extras and shared text to native code through
 * AndroidApi. Activity results drive an image chain: pick or camera file, crop, save, then a
 * success code to native code. Static flags outlive the activity, so some work runs once per
 * process, and lifecycle events are forwarded to AndroidThirdApi.
 */
package com.pelranor.lobby;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.pelranor.common.AndroidApi;
import com.pelranor.common.AndroidShare;
import com.pelranor.common.AndroidThirdApi;
import com.pelranor.common.PokerInstallReceiver;
import com.pelranor.common.PokerLocationService;
import com.pelranor.common.RTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.ExScreenAdapt;

public class lobby extends Cocos2dxActivity {

	/**
	 * Reassigned on every onCreate, so it always points at the newest activity's handler.
	 */
	public static MyHandler myHandler;
	/**
	 * Matched in onRequestPermissionsResult to resume an app install; other permission requests in
	 * this class use 20181107.
	 */
	public static final int INSTALL_PACKAGES_REQUEST_CODE = 20190226;

	/**
	 * The switch has no cases, so every message, including message 0 from onCreate, only reaches
	 * the base Handler.
	 */
	public class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			}
		}
	}

	static {
		// Runs when the class is initialised, so the library is loaded before any instance reaches
		// onCreate.
		System.loadLibrary("ludo");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helpers receive this activity before anything else in onCreate uses them.
		AndroidApi.IniAndroidApi(this);
		AndroidThirdApi.IniAndroidVac(this);
		AndroidShare.IniAndroidShare(this);
		RTools.Ini(this);

		System.out.println("MainActivity onCreate:" + this.toString());
		myHandler = new MyHandler();

		// bNeedInit is static, so only the first onCreate in a process posts message 0; a
		// recreated activity does not.
		if (bNeedInit) {
			bNeedInit = false;
			Message msg = new Message();
			msg.what = 0;
			myHandler.sendMessage(msg);
		}
		AndroidApi.DeleteTempApkFile(AndroidApi.GetSDResPath());
		startRequestPermission();

		getWindow().setFormat(PixelFormat.TRANSLUCENT);

		// FB
		FacebookSdk.setAutoInitEnabled(true);
		// The deferred link fetch is asynchronous; when a target URI arrives it is passed to
		// native code as "FBDeferredAppLink=" plus the URI, and a null result or URI sends
		// nothing.
		FacebookSdk.fullyInitialize();
		AppLinkData.fetchDeferredAppLinkData(this,
				new AppLinkData.CompletionHandler() {
					@Override
					public void onDeferredAppLinkDataFetched(
							AppLinkData appLinkData) {
						System.out
								.println("Process app link data:" + appLinkData);
						if (appLinkData != null) {
							Uri myUri = appLinkData.getTargetUri();
							if (myUri != null) {
								System.out
										.println("Process app link data:targetUri:"
												+ appLinkData.getTargetUri());
								AndroidApi.nativeSendUserData("FBDeferredAppLink="
										+ myUri.toString());
							}
						}
					}
				});

		System.out.println("--------------------------------------");
		System.out.println("--------------------------------------");
	}

    /**
     * Storage permission is requested whenever it is missing; location is considered only from the
     * third counted day, and if it is already granted the location is fetched directly. Any
     * exception is caught and logged.
     */
    private void startRequestPermission() {
	    try {
		    String strLastLoginDate = null;
		    long lLoginDay = 0;
		    SharedPreferences pref = getSharedPreferences("OCEANWAR", MODE_PRIVATE);
		    strLastLoginDate = pref.getString("LAST_LOGIN_DATE", null);
		    lLoginDay = pref.getLong("LOGIN_DAY", 0);
		    System.out.println("SharedPreferences get LAST_LOGIN_DATE = " + strLastLoginDate + ", LOGIN_DAY = " + lLoginDay);
		    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");        //设置日期格式
		    String strNowDate = dateFormat.format(new Date());        // new Date()为获取当前系统时间
		    // The "yyyyMMdd" strings differ only on a new calendar day, so the counter rises at
		    // most once a day; a first run finds null and counts as day 1, and the third distinct
		    // day reaches 3.
		    if (strLastLoginDate == null || !strLastLoginDate.equals(strNowDate)) {
			    lLoginDay++;
			    SharedPreferences.Editor editor = pref.edit();  // 获取编辑器
			    editor.putString("LAST_LOGIN_DATE", strNowDate);    // 存入字符串类型的Value
			    editor.putLong("LOGIN_DAY", lLoginDay);    // 存入Long类型的Value
			    System.out.println("SharedPreferences put LAST_LOGIN_DATE = " + strNowDate + ", LOGIN_DAY = " + lLoginDay);
			    // commit writes synchronously, so the new count is stored before the permission
			    // checks use it.
			    editor.commit();
		    }

		    List<String> permissionList = new ArrayList<String>();
		    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			    System.out.println("startRequestPermission add request permission = " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
		    }
		    if(lLoginDay >= 3) {
			    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
				    System.out.println("startRequestPermission add request permission = " + Manifest.permission.ACCESS_COARSE_LOCATION);
			    }
			    else {
				    onRequestLocation(this);
			    }
		    }
		    if(permissionList.size() > 0) {
			    // One request code for all these permissions, shared with requestPermission, so
			    // the result handler treats them alike.
			    ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 20181107);
		    }
        }
        catch(Exception e) {
		    System.out.println("startRequestPermission Exception" + e.getMessage());
        }
    }

    /**
     * Posting to the main looper runs GetGPSLocation on the UI thread whatever thread calls this.
     */
    private void onRequestLocation(Context cocContext) {
		try {
			final Context context = cocContext;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					PokerLocationService.GetInstance(context).GetGPSLocation();
					return;
				}
			});
		}
		catch(Exception e) {
			System.out.println("onRequestLocation Exception:" + e.getMessage());
		}
    }

	/**
	 * Returns 1 only when "dateUser" is longer than 10 characters and was sent; the credentials
	 * are forwarded independently and never affect the result.
	 */
	int handleSendText(Intent intent) {
		int iret = 0;

		String strUser = intent.getStringExtra("userName");
		String strPass = intent.getStringExtra("password");
		if (strUser != null && strPass != null) {
			AndroidApi.nativeSendSetUserNameAndPwdReq(strUser, strPass);
		}
		String strData = intent.getStringExtra("dateUser");
		if (strData != null && strData.length() > 10) {
			AndroidApi.nativeSendUserData(strData);
			// Clears extras on the activity's current intent so the same data is not sent again on
			// a later resume.
			getIntent().replaceExtras((Bundle) null);
			iret = 1;
		}
		return iret;
	}

	/**
	 * Runs on every onResume. The data string and push handling run each time, while the
	 * shared-text and shortcut part stops after the first normal run sets g_processExtraData.
	 */
	private void processExtraData() {
		System.out.println(" processExtraData ******* 1 getDataString="
				+ getIntent().getDataString());
		// With no data the concatenation yields the text "null", which is still sent.
		String data = "game_ProcessExtraData=" + getIntent().getDataString();
		AndroidApi.nativeSendUserData(data);
		System.out
				.println(" processExtraData ******* 2 getDataString=" + data);

		Bundle bundleExtraData = getIntent().getExtras();
		String strMsg = null;
		String strUrl = null;
		String strUserName = null;
		String strPassWord = null;
		int iPushcount = 0;
		boolean bFind = false;
		if (bundleExtraData != null) {
			strMsg = bundleExtraData.getString("push_Msg");
			strUrl = bundleExtraData.getString("push_IniUrl");
			strUserName = bundleExtraData.getString("push_UserName");
			strPassWord = bundleExtraData.getString("push_PassWd");
			// getInt gives 0 for a missing key, so intents without "push_Count" skip push
			// handling.
			iPushcount = bundleExtraData.getInt("push_Count");

			if (iPushcount > 0) {
				for (int i = 0; i < listPushCount.size(); i++) {
					if (listPushCount.get(i) == iPushcount) {
						bFind = true;
						break;
					}
				}
				System.out.println("processExtraData:strMsg=" + strMsg
						+ ",strUrl=" + strUrl + ",strUserName=" + strUserName
						+ ",strPassWord=" + (strPassWord == null ? null : "***") + ",iPushcount="
						+ iPushcount + ",bFind=" + bFind);

				if (bFind == false) {
					// The count is recorded before acting, so resuming again with the same intent
					// does not repeat the push.
					listPushCount.add(iPushcount);
					// Only URLs beginning with "http" open a web view; otherwise a message is
					// forwarded with null credentials replaced by "nll".
					if (strUrl != null && strUrl.startsWith("http")) {
						AndroidApi.OpenWebView(strUrl, "", "0");
					} else {
						if (strMsg != null) {
							if (strUserName == null) {
								strUserName = "nll";
							}
							if (strPassWord == null) {
								strPassWord = "nll";
							}
							AndroidApi.nativeCallBackIntentMsg(strUserName,
									strPassWord, strMsg);
						}
					}
				}
			}
		}

		if (g_processExtraData) {
			return;
		}
		Intent intent = this.getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		boolean bNormalRun = true;
		// A plain-text share carrying usable "dateUser" is not a normal run: the flag stays false
		// so later resumes check again, and the shortcut is deleted instead of added.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				if (handleSendText(intent) == 1) {
					bNormalRun = false;
				}
			}
		}

		if (bNormalRun) {
			g_processExtraData = true;
			AndroidApi.nativeSendUserData("1");
			if (g_pCreateShortCut == false) {
				AndroidApi.AddShortCut();
			}
		} else {
			if (g_pCreateShortCut == false) {
				AndroidApi.DelShortCut();
			}
		}
		// Set on both paths, so the shortcut is added or deleted at most once per process.
		g_pCreateShortCut = true;

	}

	protected void onNewIntent(Intent intent) {
		System.out.println("onNewIntent");
		super.onNewIntent(intent);
		// setIntent makes the following onResume, via processExtraData, read this new intent
		// instead of the launch intent.
		setIntent(intent);
		AndroidThirdApi.onNewIntent(intent);
	}

	public void openImageChooserActivity() {
		System.out.println("onActivityResult 回调打开文件夹");
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		// Request code 6 is routed in onActivityResult only to AndroidApi.onActivityResult.
		startActivityForResult(Intent.createChooser(intent, "Image Chooser"), 6);
	}

	/**
	 * Below API 23 the permission counts as granted. For apps targeting M or higher ActivityCompat
	 * checks it; otherwise PermissionChecker does, which also consults app ops. If package info
	 * cannot be read, targetSdkVersion stays 0 and the PermissionChecker path is used.
	 */
	public void requestPermission(String permission) {
		try {
			List<String> permissionList = new ArrayList<String>();
			boolean bPermissionGranted = false;
			int targetSdkVersion = 0;
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				targetSdkVersion = info.applicationInfo.targetSdkVersion;
				System.out.println("selfPermissionGranted targetSdkVersion=" + targetSdkVersion);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (Build.VERSION.SDK_INT >= 23) {
				// 6.0才用动态权限
				if (targetSdkVersion >= Build.VERSION_CODES.M) {
					if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
						bPermissionGranted = true;
					}
				} else {
					if (PermissionChecker.checkSelfPermission(this, permission) == PermissionChecker.PERMISSION_GRANTED) {
						bPermissionGranted = true;
					}
				}
			}
			else {
				bPermissionGranted = true;
			}

			if(!bPermissionGranted) {
				permissionList.add(permission);
				System.out.println("requestPermission add request permission = " + permission);
			}
			if (permissionList.size() > 0) {
				ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 20181107);
			}
		}
		catch (Exception e) {
			System.out.println("requestPermission Exception" + e.getMessage());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		System.out.println("onRequestPermissionsResult:requestCode=" + requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only granted entries are acted on; a storage grant makes AndroidApi reset its SD
		// resource path, and other grants are just logged.
		if(requestCode == 20181107) {
			if (Build.VERSION.SDK_INT >= 23) {
				for (int index = 0; index < permissions.length; index++) {
					if (index < grantResults.length) {
						if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
							if(permissions[index].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								AndroidApi.ResetSDResPath();
							}
							System.out.println("onRequestPermissionsResult permission = " + permissions[index]);
						}
					}
				}
			}
		}
		else if (requestCode == INSTALL_PACKAGES_REQUEST_CODE) {
			System.out.println("onRequestPermissionsResult:grantResults.length=" + grantResults.length);
			if (grantResults.length > 0) {
				System.out.println("onRequestPermissionsResult:grantResults[0]=" + grantResults[0] );
			}
			// When granted, installs the stored package path; otherwise opens the unknown-sources
			// settings screen with code 10012, whose result reaches the helpers forwarded below.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AndroidApi.InstallApp(AndroidApi.m_strAppInstallPath);
			}
			else {
				System.out.println("onRequestPermissionsResult: Do startActivityForResult");
				startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 10012);
			}
		}
	}

	/**
	 * Codes 1 and 2 supply an image URI to startPhotoZoom, which starts code 3; code 3 saves the
	 * cropped thumbnail and reports 0 for success or 1 for any failure. Every code is then
	 * forwarded to the helpers, except that AndroidApi is skipped for 6 because the switch already
	 * passed it on.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		System.out.println("onActivityResult:requestCode=" + requestCode);

		switch (requestCode) {
		case 1:
			if (resultCode != RESULT_OK) {
				AndroidApi.nativeCallBackImageTake(1);
			} else if (intent != null && intent.getData() != null) {
				startPhotoZoom(intent.getData());
			} else {
				AndroidApi.nativeCallBackImageTake(1);
			}
			break;
		case 2:
			if (resultCode != RESULT_OK) {
				AndroidApi.nativeCallBackImageTake(1);
			} else {
				// Depends on "tmp.jpg" existing in the SD resource path; a missing file reports
				// failure.
				String outFileName = AndroidApi.GetSDResPath() + "tmp.jpg";
				File fileTmp = new File(outFileName);
				if (fileTmp.exists()) {
					startPhotoZoom(Uri.fromFile(fileTmp));
				} else {
					AndroidApi.nativeCallBackImageTake(1);
				}
			}
			break;
		case 3:
			if (resultCode != RESULT_OK) {
				AndroidApi.nativeCallBackImageTake(1);
			} else if (intent != null) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// The bitmap arrives in "data" because startPhotoZoom asked for return-data.
					Bitmap thumbnail = extras.getParcelable("data");
					if (thumbnail != null && saveMyBitmap(thumbnail)) {
						AndroidApi.nativeCallBackImageTake(0);
					} else {
						AndroidApi.nativeCallBackImageTake(1);
					}
				} else {
					AndroidApi.nativeCallBackImageTake(1);
				}
			} else {
				System.out.println("nativeCallBackImageTake 6");
				AndroidApi.nativeCallBackImageTake(1);
			}
			break;
		case 6:
			AndroidApi.onActivityResult(requestCode, resultCode, intent);
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
		AndroidThirdApi.onActivityResult(requestCode, resultCode, intent);
		AndroidShare.onActivityResult(requestCode, resultCode, intent);
		if (requestCode != 6) {
			AndroidApi.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Overwrites "head.jpg" with JPEG at quality 60. Returns false only when the stream cannot be
	 * opened; once opened it returns true whatever compress, flush or close do.
	 */
	public boolean saveMyBitmap(Bitmap img) {
		String outFileName = AndroidApi.GetSDResPath() + "head.jpg";
		File f = new File(outFileName);
		try {
			f.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		img.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// Devices whose model contains "HUAWEI" get a 9999:9998 aspect; all others get 1:1. The
		// output is 160 by 160 either way.
		if (android.os.Build.MODEL.contains("HUAWEI")) {
			System.out.println("startPhotoZoom  HuaWei");
			intent.putExtra("aspectX", 9999);
			intent.putExtra("aspectY", 9998);
		} else {
			System.out.println("startPhotoZoom  Not HuaWei");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
		}
		intent.putExtra("outputX", 160);
		intent.putExtra("outputY", 160);
		intent.putExtra("return-data", true);
		// The output URI names a millisecond-stamped file under external storage, but case 3 reads
		// the returned bitmap, not this file.
		Uri imageUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/" + System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		System.out.println("startPhotoZoom  uritempFile : " + imageUri.toString());
		startActivityForResult(intent, 3);
	}

	@Override
	public void onStart() {
		super.onStart();
		AndroidThirdApi.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i("MainActivity", "onStop");
		AndroidThirdApi.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		processExtraData();
		AndroidThirdApi.onResume();
		System.out.println("MainActivity  onResume");
		PokerInstallReceiver.ClearListenInstall();
	}

	@Override
	public void onPause() {
		super.onPause();
		AndroidThirdApi.onPause();
		System.out.println("MainActivity  onPause");
	}

	@Override
	protected void onDestroy() {
		System.out.println("MainActivity onDestroy");
		PokerInstallReceiver.ClearListenInstall();
		super.onDestroy();
		AndroidThirdApi.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		System.out.println("MainActivity onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Bottom menu hiding is applied again after every configuration change.
		ExScreenAdapt.hideBottomMenu(this);
	}

	private static SimpleDateFormat sdf = null;

	/**
	 * One static formatter is reused and its pattern changed per call, so the method is
	 * synchronized. The long is epoch milliseconds, formatted in the default time zone. An empty
	 * pattern becomes "yyyy-MM-dd HH:mm:ss". If construction fails, "NULL" is returned and the
	 * next call tries to build it again.
	 */
	static synchronized public String formatUTC(long l, String strPattern) {
		if (TextUtils.isEmpty(strPattern)) {
			strPattern = "yyyy-MM-dd HH:mm:ss";
		}
		if (sdf == null) {
			try {
				sdf = new SimpleDateFormat(strPattern, Locale.CHINA);
			} catch (Throwable e) {
			}
		} else {
			sdf.applyPattern(strPattern);
		}
		return sdf == null ? "NULL" : sdf.format(l);
	}

	/**
	 * These static flags and the push list outlive the activity and last for the whole process.
	 */
	private static boolean bNeedInit = true;
	private static boolean g_processExtraData = false;
	private static boolean g_pCreateShortCut = false;
	private static List<Integer> listPushCount = new ArrayList<Integer>();

}
