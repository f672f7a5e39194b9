/*
 * Robolectric tests of GlobalMethod helpers against shadowed system services. They cover name
 * rules, hashing, network and operator detection, version and meta-data lookup, preferences, task
 * checks, thumbnails, the progress dialog, process output and HTTP posting. Each test sets the
 * shadow state first and then calls the helper, so the results depend on the shadows and not on a
 * device.
 */
package com.pelranor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.pelranor.lobby.Launch;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedList;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class GlobalMethodTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void nickNameStartsWithTwoHanCharactersAndHasTwoToTenCharacters() {
		// Two Han characters must lead and the total length is two to ten. "张三李_ab1234" has ten
		// characters and passes, while one more digit makes eleven and fails. A letter in second
		// place fails, and so does a hyphen.
		assertTrue(GlobalMethod.CheckNickNameCorrect("张三"));
		assertTrue(GlobalMethod.CheckNickNameCorrect("张三李_ab1234"));
		assertFalse(GlobalMethod.CheckNickNameCorrect("张三李_ab12345"));
		assertFalse(GlobalMethod.CheckNickNameCorrect("张a三"));
		assertFalse(GlobalMethod.CheckNickNameCorrect("张三-1"));
	}

	@Test
	public void md5IsLowercaseHexAndRandomStringsUseDigitsAndCapitals() {
		// The md5 result is 32 lowercase hex digits. encodeHex turns each byte into two lowercase
		// digits, so 0xAB,0x0F becomes "ab0f". CreateRandString uses only 0-9 and A-Z, and a
		// length of 0 gives an empty string.
		assertEquals("5d41402abc4b2a76b9719d911017c592", GlobalMethod.md5("hello"));
		assertEquals("ab0f", new String(GlobalMethod.encodeHex(new byte[] { (byte) 0xAB, 0x0F })));
		assertTrue(GlobalMethod.CreateRandString(40).matches("[0-9A-Z]{40}"));
		assertEquals("", GlobalMethod.CreateRandString(0));
	}

	@Test
	public void netStatusNamesWifiOtherNetworksAndNone() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is named "WIFI" and mobile is named "3G/GPRS". With no active network the name is
		// "NO NETWORK" and CheckNetStatus is false.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("WIFI", GlobalMethod.GetNetStatusName(app));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("3G/GPRS", GlobalMethod.GetNetStatusName(app));
		assertTrue(GlobalMethod.CheckNetStatus(app));
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("NO NETWORK", GlobalMethod.GetNetStatusName(app));
		assertFalse(GlobalMethod.CheckNetStatus(app));
	}

	@Test
	public void operatorComesFromTheImsiPrefix() {
		// Reading the subscriber ID needs READ_PHONE_STATE, which is granted on the shadow app.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		String[] imsis = { "460071234567890", "460061234567890", "204041234567890", "310261234567890" };
		int[] operators = { 1, 2, 3, 0 }; // the unknown one: agentbm.txt's recharge_limit is 2
		for (int i = 0; i < imsis.length; i++) {
			// Each case resets g_iNetWorkOperator to -1 before setting a new IMSI, so the next
			// call reads the shadowed subscriber ID again.
			GlobalMethod.g_iNetWorkOperator = -1;
			shadowOf(phone).setSubscriberId(imsis[i]);
			assertEquals(imsis[i], operators[i], GlobalMethod.GetNetWorkOperator(app));
		}
	}

	@Test
	public void appVersionNameCodeAndNumber() {
		// The test manifest gives version name 1.0 and code 1, and GetSelfAppVersionInt turns
		// "1.0" into 100. For a package that is not installed, the name is empty, the code falls
		// back to "1" and the number to 0.
		assertEquals("1.0", GlobalMethod.GetSelfAppVersion(app));
		assertEquals("1", GlobalMethod.GetSelfAppVesionCode(app));
		assertEquals(100, GlobalMethod.GetSelfAppVersionInt(app));
		assertEquals("", GlobalMethod.GetAppVersion(app, "no.such.app"));
		assertEquals("1", GlobalMethod.GetAppVesionCode(app, "no.such.app"));
		assertEquals(0, GlobalMethod.GetAppVersionInt(app, "no.such.app"));
	}

	@Test
	public void manifestMetaDataAndPreferences() {
		Bundle meta = new Bundle();
		meta.putString("channel", "store");
		meta.putInt("agent", 7);
		// Meta-data is injected into the shadow package info. A missing string key reads as "" and
		// a missing int key as 0, and missing preferences behave the same way.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		assertEquals("store", GlobalMethod.getMetaStringValue(app, "channel"));
		assertEquals("", GlobalMethod.getMetaStringValue(app, "none"));
		assertEquals(7, GlobalMethod.getMetaIntValue(app, "agent"));
		assertEquals(0, GlobalMethod.getMetaIntValue(app, "none"));

		GlobalMethod.SetSharedPreferencesInt(app, "level", 12);
		GlobalMethod.SetSharedPreferencesStr(app, "nick", "ann");
		assertEquals(12, GlobalMethod.GetSharedPreferencesInt(app, "level"));
		assertEquals("ann", GlobalMethod.GetSharedPreferencesStr(app, "nick"));
		assertEquals(0, GlobalMethod.GetSharedPreferencesInt(app, "none"));
		assertEquals("", GlobalMethod.GetSharedPreferencesStr(app, "none"));
	}

	@Test
	public void launcherActivityAndWhetherTheAppIsOnTop() {
		// The launcher activity is the lobby class. CheckIfAppRun is true only while the shadowed
		// task's top activity belongs to this app's package.
		assertEquals("com.pelranor.lobby.lobby", GlobalMethod.GetLaunchActivityName(app));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, "com.pelranor.lobby.lobby");
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
		assertTrue(GlobalMethod.CheckIfAppRun(app));
		task.topActivity = new ComponentName("other.app", "other.app.Main");
		assertFalse(GlobalMethod.CheckIfAppRun(app));
	}

	@Test
	public void thumbnailShrinksOnlyWhatIsLargerThan96() {
		// At 200x96 the image is wider than 96, so it shrinks to a 96x96 thumbnail. At 96x50
		// neither side is larger than 96, so the same object comes back.
		Bitmap large = GlobalMethod.createBitmapThumbnail(Bitmap.createBitmap(200, 96, Bitmap.Config.ARGB_8888));
		assertEquals(96, large.getWidth());
		assertEquals(96, large.getHeight());
		Bitmap small = Bitmap.createBitmap(96, 50, Bitmap.Config.ARGB_8888);
		assertSame(small, GlobalMethod.createBitmapThumbnail(small));
	}

	@Test
	public void progressDialogShowsTheLatestMessageUntilDismissed() throws Exception {
		// The dialog that shows carries the latest message, "Almost", even though that call passed
		// the application context. After dismissal, and with its activity finished, the next call
		// shows a different dialog.
		Activity first = Launch.lobby(new Intent()).get();
		GlobalMethod.showProgressDialog(first, "Loading");
		GlobalMethod.showProgressDialog(app, "Almost");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Almost", shadowOf(dialog).getMessage().toString());
		GlobalMethod.dismissProgressDialog();
		assertFalse(dialog.isShowing());
		first.finish();
		GlobalMethod.showProgressDialog(Launch.lobby(new Intent()).get(), "Again");
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void execReturnsErrorsThenOutput() {
		// exec returns the error lines first, then an empty line, then the output lines. A program
		// that cannot start gives "". 200000 bytes of output with no newline come back as 200001
		// characters, because a newline is added.
		assertEquals("err\n\nout\n", GlobalMethod.exec(new String[] { "sh", "-c", "echo out; echo err >&2" }));
		assertEquals("", GlobalMethod.exec(new String[] { "/no/such/program" }));
		assertEquals(200001, GlobalMethod.exec(new String[] { "head", "-c", "200000", "/dev/zero" }).length());
	}

	@Test
	public void httpPostReturnsTheBodyOnlyFor200() throws Exception {
		// A local server on a free port echoes the form body after "got " and answers 200 only on
		// /ok.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int b; (b = in.read()) != -1;) {
					body.write(b);
				}
				byte[] reply = ("got " + body).getBytes("UTF-8");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, reply.length);
				exchange.getResponseBody().write(reply);
				exchange.close();
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		LinkedList<BasicNameValuePair> form = new LinkedList<BasicNameValuePair>();
		form.add(new BasicNameValuePair("name", "张三"));
		try {
			// The form is URL-encoded as UTF-8, so "张三" arrives as percent-encoded bytes. Any
			// status other than 200 gives null.
			assertEquals("got name=%E5%BC%A0%E4%B8%89", GlobalMethod.GetHttpInfo(base + "/ok", form));
			assertNull(GlobalMethod.GetHttpInfo(base + "/gone", form));
		} finally {
			server.stop(0);
		}
	}
}
