/*
 * Static helpers shared across the app cover package and launcher queries, UI progress feedback,
 * device and network state, preferences storage, process and HTTP calls, and hashing or
 * random-string generation. Some results are cached in static fields on first use and reused: the
 * launcher activity name, the SIM operator code and the default SharedPreferences instance. The
 * progress dialog is also held statically, so show and dismiss calls made from different places
 * act on the same dialog. Apart from those caches, each method works from its arguments alone.
 */
package com.pelranor.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.pelranor.push.PokerConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GlobalMethod {
	private static ProgressDialog mProgressDialog;
	public static String m_strLaunchActivityName; // 启动的窗口名字

	public static String GetLaunchActivityName(Context context) // 获取启动窗口名
	{
		// A cached name is returned at once. Otherwise the first launcher activity in the order
		// PackageManager lists them is cached. When none is found, null is returned and nothing is
		// cached, so the next call queries again.
		if (m_strLaunchActivityName != null)
			return m_strLaunchActivityName;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setPackage(context.getPackageName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
		if (resolveInfos.size() > 0) {
			m_strLaunchActivityName = resolveInfos.get(0).activityInfo.name;
			System.out.println("add short cut  class name " + m_strLaunchActivityName);
			return m_strLaunchActivityName;
		}
		return null;
	}

	public static boolean CheckNickNameCorrect(String strNickName) {
		// 正则表达式 ： 汉字字母数字
		// 两个汉字开头，总长2到10个字符
		String regular = "^[\u4e00-\u9fa5][\u4e00-\u9fa5][\u4e00-\u9fa5A-Za-z0-9\\_]{0,8}$";
		Pattern pattern = Pattern.compile(regular);
		Matcher matcher = pattern.matcher(strNickName);
		return matcher.matches();
	}

	/**
	 * 设置手机上网开关打开
	 * 
	 * @param context
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final boolean setMobileNetEnable(Context context) {
		ConnectivityManager mCM = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			boolean enabled;
			// Both methods are looked up by reflection. The result is true only when mobile data
			// was off and was switched on; it is false when data is already on or any exception
			// occurs, such as the methods not existing.
			Class mConnectivityManagerClass = mCM.getClass();
			Method mgetMobileDataEnableMethod = mConnectivityManagerClass.getMethod("getMobileDataEnabled");
			enabled = (Boolean) mgetMobileDataEnableMethod.invoke(mCM);
			if (!enabled) {
				Method method = mConnectivityManagerClass.getMethod("setMobileDataEnabled", boolean.class);
				method.invoke(mCM, true);
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 显示进度框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showProgressDialog(Context context, String message) {
		// One dialog is shared across calls and bound to the context of the call that made it. Later
		// calls only replace the message and show it again if it is hidden, until that activity
		// finishes; then the next call makes a new one.
		Context owner = mProgressDialog == null ? null : ((ContextWrapper) mProgressDialog.getContext()).getBaseContext();
		if (owner == null || owner instanceof Activity && ((Activity) owner).isFinishing()) {
			mProgressDialog = new ProgressDialog(context);
			// The dialog is indeterminate and can't be closed by back or an outside touch, so only
			// dismissProgressDialog hides it.
			mProgressDialog.setIndeterminate(true);
			// 不允许回退取消
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(message);

		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * 取消进度框
	 * 
	 */
	public static void dismissProgressDialog() {
		// Nothing happens if no dialog was ever created or it is already hidden; the instance
		// stays for reuse by the next show.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	
	public static String getMetaStringValue(Context context,String iKey) {
		String strRe="";
		if (context == null || iKey == null) {
			return strRe;
		}
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo == null) {
				return strRe;
			}
			Bundle metaData = applicationInfo.metaData;
			if (metaData == null) {
				return strRe;
			}
			// Bundle.getString gives null for a missing key or a value that isn't a String; that
			// becomes "", the same result as null arguments or absent meta-data.
			strRe=metaData.getString(iKey);
			
			if(strRe==null)
				return "";
			
			System.out.println("getMetaStringValue  re  "+ strRe);
			return strRe;
		} catch (NameNotFoundException e) {
			return strRe;
		}
	}
	
	public static int getMetaIntValue(Context context,String iKey) {
		if (context == null || iKey == null) {
			return 0;
		}
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo == null) {
				return 0;
			}
			Bundle metaData = applicationInfo.metaData;
			if (metaData == null) {
				return 0;
			}
			// getInt gives 0 for a missing or non-int key, so a stored 0 can't be told apart from
			// absence.
			int re=metaData.getInt(iKey);
			System.out.println("getMetaIntValue  re  "+ re);
			return re;
		} catch (NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean CheckIfAppRun(Context ctx) {
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = null;
		// Only the single most recent task is fetched. The app counts as running when that task's
		// top activity belongs to this package, compared ignoring case.
		List<ActivityManager.RunningTaskInfo> appProcess = am.getRunningTasks(1);

		if (appProcess.size() > 0) {
			cn = appProcess.get(0).topActivity;
			if (cn.getPackageName().equalsIgnoreCase(ctx.getPackageName()))
			{
				System.out.println("CheckIfAppRun run IMPORTANCE_FOREGROUND");
				return true;
			} else {
				System.out.println("CheckIfAppRun run IMPORTANCE_BACKGROUND " + appProcess.get(0).topActivity.getPackageName());
			}
		}
		System.out.println("CheckIfAppRun run IMPORTANCE_BACKGROUND");
		return false;
	}

	public static Bitmap createBitmapThumbnail(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int newWidth = 96;
		int newHeight = 96;
		// 计算缩放比例
		float scaleWidth;
		float scaleHeight;

		// 宽或高超过96时缩放到96x96
		if (newWidth < width || newHeight < height) {
			scaleWidth = ((float) newWidth) / width;
			scaleHeight = ((float) newHeight) / height;
		} else {
			return bitmap;
		}
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return bitmap;
	}

	/**
	 * Holds -1 before the first lookup, then 1, 2 or 3 by IMSI group, or 0. Because only values
	 * above 0 are reused, a stored 0 makes every later call look up the SIM again.
	 */
	public static int g_iNetWorkOperator = -1;

	public static int GetNetWorkOperator(Context ctx) {
		if (g_iNetWorkOperator > 0)
			return g_iNetWorkOperator;

		TelephonyManager phoneMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneMgr == null) {
			System.out.println("读取SIM卡信息异常: telephonyManager=null");
			return 0;
		}
		// The IMSI prefix decides the code: the CMCC group gives 1, the CUCC group 2 and the CTCC
		// group 3, checked in that order. A missing TelephonyManager or IMSI returns 0 without
		// storing it.
		String strImsi = phoneMgr.getSubscriberId();
		if (strImsi == null) {
			System.out.println("读取SIM卡信息异常: IMSI=null");
			return 0;
		}
		String CMCC = "46000";
		String CMCC2 = "46002";
		String CMCC3 = "46007";
		String CUCC = "46001";
		String CUCC2 = "46006";
		String CTCC = "46003";
		String CTCC2 = "46005";
		String CTCC3 = "20404";
		String strReVule = "未知移动运营商";
		int iNetType = 0;

		if (strImsi.startsWith(CMCC) || strImsi.startsWith(CMCC2) || strImsi.startsWith(CMCC3)) {
			strReVule = "中国移动";
			iNetType = 1;
		} else if (strImsi.startsWith(CUCC) || strImsi.startsWith(CUCC2)) {
			strReVule = "中国联通";
			iNetType = 2;
		} else if (strImsi.startsWith(CTCC) || strImsi.startsWith(CTCC2) || strImsi.startsWith(CTCC3)) {
			strReVule = "中国电信";
			iNetType = 3;
		}
		System.out.println("当前手机卡网络运营商为: " + strReVule + ",iNetType=" + iNetType + " imsi:" + strImsi);
		if (iNetType == 0) {
			// With no prefix match, the value PokerConf.AssetsGetValueInt returns for
			// recharge_limit in agentbm.txt decides the outcome: 1, 2 or 3 leave the code at 0,
			// and anything else forces 1.
			int iRechargeLimit = PokerConf.AssetsGetValueInt(ctx, "recharge_limit", "agentbm.txt");
			if (iRechargeLimit != 1 && iRechargeLimit != 2 && iRechargeLimit != 3) {
				// 放宽代理限制，强制为移动
				System.out.println("找不到运营商类型: iRechargeLimit" + iRechargeLimit + ",强制设置为移动卡");
				iNetType = 1;
			}
		}
		g_iNetWorkOperator = iNetType;
		return g_iNetWorkOperator;
	}

	public static String GetNetStatusName(Context ctx) {

		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// A network must be both available and connected. Every connected type other than Wi-Fi is
		// reported as "3G/GPRS".
		if (activeNetInfo != null && activeNetInfo.isAvailable() && activeNetInfo.isConnected()) {
			if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return "WIFI";
			} else {
				return "3G/GPRS";
			}

		} else {
			return "NO NETWORK";
		}

	}

	public static boolean CheckNetStatus(Context ctx) {
		String strNetInfo = GlobalMethod.GetNetStatusName(ctx);
		// This depends on GetNetStatusName returning exactly "NO NETWORK" when offline, so the two
		// strings must stay the same.
		if (strNetInfo.equalsIgnoreCase("NO NETWORK"))
			return false;
		return true;
	}

	// 获取自身程序版本
	public static String GetSelfAppVersion(Context ctx) {
		return GetAppVersion(ctx, ctx.getPackageName());
	}

	@SuppressWarnings("static-access")
	public static int GetSelfAppVersionInt(Context ctx) {
		return GetAppVersionInt(ctx, ctx.getPackageName());
	}

	// 获取自身程序版本号码
	public static String GetSelfAppVesionCode(Context ctx) {
		return GetAppVesionCode(ctx, ctx.getPackageName());
	}

	// 获取程序版本
	public static String GetAppVersion(Context ctx, String strPckageName) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(strPckageName, 0);
			if (pi != null) {
				return pi.versionName;
			}
		} catch (Exception e) {

		}
		return "";
	}

	public static String GetAppVesionCode(Context ctx, String strPckageName) {
		try {
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(strPckageName, 0);
			if (pi != null) {
				// A missing package falls back to "1" here, while GetAppVersion falls back to "".
				return "" + pi.versionCode;
			}
		} catch (Exception e) {

		}
		return "1";
	}

	/**
	 * 获取程序版本
	 * 
	 * @param ctx
	 * @return
	 */
	public static int GetAppVersionInt(Context ctx, String strPckageName) {
		String strVersion = GetAppVersion(ctx, strPckageName);

		if (strVersion.length() == 0) {
			return 0;
		}
		// versionName is parsed as a float, so a name with two dots such as "1.2.3" throws
		// NumberFormatException to the caller. Adding 0.001 before multiplying by 100 absorbs
		// float error: "1.15" is just under 1.15 as a float and would truncate to 114, but with
		// the offset it gives 115.
		Float version = Float.valueOf(strVersion);

		return (int) ((version + 0.001f) * 100);
	}

	/**
	 * Created from the first context passed to any of the four preference accessors and shared by
	 * all of them.
	 */
	static SharedPreferences spPush;

	public static int GetSharedPreferencesInt(Context context, String strName) {
		try {
			if (spPush == null) {
				spPush = PreferenceManager.getDefaultSharedPreferences(context);
			}
			// Reading a key stored with another type throws ClassCastException, which is caught,
			// so the default 0 is returned.
			return spPush.getInt(strName, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;

	}

	public static void SetSharedPreferencesInt(Context context, String strName, int value) {
		try {
			if (spPush == null) {
				spPush = PreferenceManager.getDefaultSharedPreferences(context);
			}

			Editor e = spPush.edit();
			e.putInt(strName, value);
			// commit writes to disk before returning, so a following read from another instance
			// sees the value.
			e.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static String GetSharedPreferencesStr(Context context, String strName) {
		try {
			if (spPush == null) {
				spPush = PreferenceManager.getDefaultSharedPreferences(context);
			}
			return spPush.getString(strName, "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

	public static void SetSharedPreferencesStr(Context context, String strName, String value) {
		try {
			if (spPush == null) {
				spPush = PreferenceManager.getDefaultSharedPreferences(context);
			}

			Editor e = spPush.edit();
			e.putString(strName, value);
			e.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static String exec(String[] cmd) {
		ProcessBuilder cmdexe = null;
		Process process = null;
		InputStream instdReader = null;
		InputStream inerrorReader = null;
		ByteArrayOutputStream resultBuffer = null;
		String result = "";
		try {
			// cmd[0] is the program and the rest are its arguments, passed without a shell.
			cmdexe = new ProcessBuilder(cmd);
			resultBuffer = new ByteArrayOutputStream();
			process = cmdexe.start();
			int readedBytes = 0;

			// All of stderr comes before stdout, and a newline separates the two in the result.
			// stdout is read on its own thread meanwhile, so neither pipe fills and stops the command.
			// On any exception the result is whatever was assigned, usually "".
			inerrorReader = process.getErrorStream();
			instdReader = process.getInputStream();
			final InputStream stdout = instdReader;
			final ByteArrayOutputStream stdoutBuffer = new ByteArrayOutputStream();
			Thread stdoutThread = new Thread() {
				public void run() {
					try {
						for (int b; (b = stdout.read()) != -1;) {
							stdoutBuffer.write(b);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			};
			stdoutThread.start();
			while ((readedBytes = inerrorReader.read()) != -1) {
				resultBuffer.write(readedBytes);
			}
			resultBuffer.write('\n');
			// join waits until stdout reaches end of stream, so the stdout bytes are complete
			// before they are appended.
			stdoutThread.join();
			stdoutBuffer.writeTo(resultBuffer);
			byte[] datas = resultBuffer.toByteArray();
			// The bytes are decoded with the platform default charset.
			result = new String(datas);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inerrorReader != null) {
					inerrorReader.close();
				}
				if (instdReader != null) {
					instdReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				// The process is destroyed after its output has been read; its exit code is never
				// read.
				process.destroy();
			}
		}
		return result;
	}

	/**
	 * Returns the body decoded as UTF-8 only for HTTP 200; other statuses and any exception give
	 * null. Form fields are sent only when nvps is non-null, and each call shuts down its own
	 * client, so no connection is reused.
	 */
	public static String GetHttpInfo(String strURL, LinkedList<BasicNameValuePair> nvps) {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(strURL);
		try {
			if (nvps != null) {
				post.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
			}
			HttpResponse response = client.execute(post);
			String strResult = null;
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				strResult = EntityUtils.toString(response.getEntity(), "utf-8");
			}
			return strResult;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	public static String md5(String string) {
		MessageDigest md5 = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("System doesn't support MD5 algorithm.");
		}
		try {
			md5.update(string.getBytes("utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("System doesn't support your  EncodingException.");
		}
		byte[] bytes = md5.digest();
		// The 16-byte digest becomes 32 lowercase hex characters.
		String result = new String(encodeHex(bytes));
		return result;
	}

	private static final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static char[] encodeHex(byte[] data) {

		int l = data.length;

		// Each byte becomes two characters, so the output is twice the input length.
		char[] out = new char[l << 1];

		// two characters form the hex value.
		for (int i = 0, j = 0; i < l; i++) {
			// Masking before the shift drops the sign extension of negative bytes. Example: 0xAB
			// (-85) gives 0xA0, shifted to 10, 'a', and the low nibble 11 gives 'b'.
			out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
			out[j++] = DIGITS[0x0F & data[i]];
		}

		return out;
	}

	public static String CreateRandString(int iLen) {
		String[] allchar = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
				"S", "T", "U", "V", "W", "X", "Y", "Z" };
		Random random = new Random();
		String strRandstring = "";
		for (int i = 0; i < iLen; i++) {
			// Each character is drawn uniformly from 36 digits and uppercase letters; a length of
			// 0 or less gives "".
			strRandstring += allchar[random.nextInt(36)];
		}

		return strRandstring;
	}

}
