/*
 * Exercises the lobby activity's Java side through Launch.lobby, which resets its static start
 * state and the ShadowAndroidApi call log, so each launch is checked against the ordered messages
 * it sends into the game. The tests cover push and shared-login intents, the daily login counter
 * and the permissions it triggers, and the storage path switch. They also cover the APK install
 * flow, avatar cropping results and date formatting. SharedPreferences and granted permissions
 * last across several launches within one test, which lets tests compare a first start with a
 * later one.
 */
package com.pelranor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.pelranor.common.AndroidApi;
import com.pelranor.common.MyWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ludo.ShadowAndroidApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Same list object the shadow appends to; Launch.lobby clears it, so after each launch it
	 * holds only that launch's calls.
	 */
	private final List<String> calls = ShadowAndroidApi.calls;

	/**
	 * Action of the most recent broadcast; fails with an index error if the app has sent none.
	 */
	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void pushMessageGoesToTheGameOnceAndAPushUrlOpensTheWebView() throws Exception {
		Intent push = new Intent().putExtra("push_Count", 7).putExtra("push_Msg", "bonus");
		ActivityController<lobby> controller = Launch.lobby(push);
		// A missing user name and password reach the game as "nll" in this call.
		assertTrue(calls.contains("nativeCallBackIntentMsg(nll, nll, bonus)"));

		calls.clear();
		// Same push_Count 7 as the first launch, now with credentials: the assertion shows that a
		// count already seen is not forwarded again, and only the usual start message goes out.
		controller.pause().newIntent(push.putExtra("push_UserName", "ann").putExtra("push_PassWd", "pw")).resume();
		assertEquals(Arrays.asList("nativeSendUserData(game_ProcessExtraData=null)"), calls);

		// A new count, 8, is forwarded together with the credentials it carries.
		controller.pause().newIntent(new Intent().putExtra("push_Count", 8).putExtra("push_UserName", "ann")
				.putExtra("push_PassWd", "pw").putExtra("push_Msg", "gift")).resume();
		assertTrue(calls.contains("nativeCallBackIntentMsg(ann, pw, gift)"));

		// With push_IniUrl the message opens a MyWebView on that URL instead of being sent to the
		// game.
		controller.pause().newIntent(new Intent().putExtra("push_Count", 9).putExtra("push_Msg", "news")
				.putExtra("push_IniUrl", "http://localhost/news")).resume();
		// Runs pending main-looper work before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		MyWebView dialog = (MyWebView) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("http://localhost/news", shadowOf(dialog.GetWebView()).getLastLoadedUrl());
		assertFalse(calls.contains("nativeCallBackIntentMsg(nll, nll, news)"));
	}

	@Test
	public void sharedLoginAndUserDataGoToTheGameAndRemoveTheShortcut() throws Exception {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("userName", "ann")
				.putExtra("password", "pw").putExtra("dateUser", "room=12;seat=3");
		lobby activity = Launch.lobby(share).get();

		assertEquals(Arrays.asList("nativeSendUserData(game_ProcessExtraData=null)",
				"nativeSendSetUserNameAndPwdReq(ann, pw)", "nativeSendUserData(room=12;seat=3)"), calls);
		// The shared data is consumed: afterwards the activity's intent carries no extras.
		assertNull(activity.getIntent().getExtras());
		// A shared login removes the launcher shortcut instead of adding it as a plain start does.
		assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", lastBroadcast());
	}

	@Test
	public void shortSharedUserDataLeavesTheNormalStart() throws Exception {
		// "room=12;s3" is not forwarded as user data; the lobby falls back to a plain start,
		// sending "1" and adding the shortcut.
		Launch.lobby(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra("dateUser", "room=12;s3"));

		assertEquals(Arrays.asList("nativeSendUserData(game_ProcessExtraData=null)", "nativeSendUserData(1)"), calls);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", lastBroadcast());
	}

	@Test
	public void startCountsLoginDaysOnceADayAndAsksForStorage() throws Exception {
		ActivityController<lobby> controller = Launch.lobby(new Intent());
		// LOGIN_DAY counts login days, and LAST_LOGIN_DATE holds the last one as yyyyMMdd.
		SharedPreferences pref = app.getSharedPreferences("OCEANWAR", Context.MODE_PRIVATE);
		assertEquals(1, pref.getLong("LOGIN_DAY", 0));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), pref.getString("LAST_LOGIN_DATE", null));
		// On day 1, storage is the only permission requested.
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
				Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));

		// A second launch on the same date leaves the counter at 1.
		Launch.lobby(new Intent());
		assertEquals(1, pref.getLong("LOGIN_DAY", 0));
	}

	@Test
	public void fromTheThirdDayTheLocationIsAskedForOrSentToTheGame() throws Exception {
		SharedPreferences pref = app.getSharedPreferences("OCEANWAR", Context.MODE_PRIVATE);
		// A past last date with a count of 2: the next launch raises the count to 3 and also asks
		// for coarse location, so the gap since 20200101 does not reset the count.
		pref.edit().putString("LAST_LOGIN_DATE", "20200101").putLong("LOGIN_DAY", 2).commit();
		lobby activity = Launch.lobby(new Intent()).get();
		assertEquals(3, pref.getLong("LOGIN_DAY", 0));
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION),
				Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// With location granted, the simulated network fix after this relaunch reaches the game as
		// "GPSLocation=lat,lon", here -6.2,106.8.
		Launch.lobby(new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(-6.2);
		location.setLongitude(106.8);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.contains("nativeSendUserData(GPSLocation=-6.2,106.8)"));

		// Launch.lobby clears the call log, so the check below proves that this launch sent the
		// position by itself.
		Launch.lobby(new Intent()); // now with a last known location
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(calls.contains("nativeSendUserData(GPSLocation=-6.2,106.8)"));
	}

	@Test
	public void requestPermissionAsksOnlyForWhatIsNotGranted() throws Exception {
		lobby activity = Launch.lobby(new Intent()).get();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();

		activity.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Identity check: the request object is unchanged, so nothing was requested for an already
		// granted permission.
		assertTrue(before == shadow.getLastRequestedPermission());

		activity.requestPermission(Manifest.permission.CAMERA);
		// Only the missing permission is put in the request.
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void storageGrantedWorksTheResourceFolderOutAgain() throws Exception {
		lobby activity = Launch.lobby(new Intent()).get();
		// Before storage is granted, the resource path is the internal files folder with a
		// trailing slash.
		assertEquals(app.getFilesDir() + "/", AndroidApi.GetSDResPath());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A grant under code 20181107, with external storage mounted, moves the path to the app's
		// external files folder.
		activity.onRequestPermissionsResult(20181107, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(app.getExternalFilesDir(null) + "/", AndroidApi.GetSDResPath());
	}

	@Test
	public void installAnswerInstallsThePendingApkOrOpensTheUnknownSourcesSettings() throws Exception {
		ActivityController<lobby> controller = Launch.lobby(new Intent());
		lobby activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);
		String apk = AndroidApi.GetSDResPath() + "game.apk";
		String[] install = { Manifest.permission.REQUEST_INSTALL_PACKAGES };

		AndroidApi.InstallApp(apk);
		// While package installs are not allowed, InstallApp first requests the permission under
		// INSTALL_PACKAGES_REQUEST_CODE.
		assertEquals(lobby.INSTALL_PACKAGES_REQUEST_CODE, shadow.getLastRequestedPermission().requestCode);

		// A denial opens the unknown-sources settings screen for result code 10012.
		activity.onRequestPermissionsResult(lobby.INSTALL_PACKAGES_REQUEST_CODE, install, new int[] { PackageManager.PERMISSION_DENIED });
		ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
		assertEquals(10012, settings.requestCode);

		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		// Coming back from settings with installs now allowed launches the installer: ACTION_VIEW
		// on the APK's file URI with the package-archive MIME type.
		shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
		Intent installer = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(new File(apk)), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// A grant starts the installer directly, with no settings step.
		activity.onRequestPermissionsResult(lobby.INSTALL_PACKAGES_REQUEST_CODE, install, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(Uri.fromFile(new File(apk)), shadow.getNextStartedActivity().getData());
		new File(apk).createNewFile();
		// Once a package-added broadcast is handled on the looper, the lobby deletes the pending
		// APK.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.pelranor.game")));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(apk).exists());
		controller.pause().resume(); // back from the installer, with no listener left
	}

	@Test
	public void avatarPhotoIsCroppedThenSavedAndEachFailureTellsTheGame() throws Exception {
		lobby activity = Launch.lobby(new Intent()).get();
		ShadowActivity shadow = shadowOf(activity);
		Uri picked = Uri.parse("content://media/external/images/media/5");

		// Request 1 carries the picked image: its URI goes to the system crop action, which is
		// started for result 3.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picked, crop.intent.getData());
		assertEquals(3, crop.requestCode);

		File tmp = new File(AndroidApi.GetSDResPath() + "tmp.jpg");
		// Request 2 crops tmp.jpg from the resource folder; the assertion reads the crop intent
		// after the file exists.
		activity.onActivityResult(2, Activity.RESULT_OK, null);
		tmp.createNewFile();
		activity.onActivityResult(2, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(tmp), shadow.getNextStartedActivityForResult().intent.getData());

		calls.clear();
		Bitmap photo = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
		// Result 3 carries the cropped Bitmap in "data"; it is written to head.jpg and the game
		// gets 0.
		activity.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		File head = new File(AndroidApi.GetSDResPath() + "head.jpg");
		assertTrue(head.length() > 0);
		head.delete();
		// A directory in head.jpg's place makes the save fail, which gives 1.
		head.mkdir();
		activity.onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// Each of these failure cases reports 1: a cancelled pick, a pick with no URI, a crop
		// without a bitmap and a crop with no intent.
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
		activity.onActivityResult(3, Activity.RESULT_OK, new Intent());
		activity.onActivityResult(3, Activity.RESULT_OK, null);
		// Five failures follow the one success, so the log holds one 0 and then five 1s.
		assertEquals(Arrays.asList("nativeCallBackImageTake(0)", "nativeCallBackImageTake(1)", "nativeCallBackImageTake(1)", "nativeCallBackImageTake(1)",
				"nativeCallBackImageTake(1)", "nativeCallBackImageTake(1)"), calls);
	}

	@Test
	public void formatUTCUsesTheGivenPatternOrTheDefault() {
		// 1700000000000 ms falls in mid-November 2023 in every time zone, so the month pattern
		// gives "2023-11" wherever the test runs.
		long time = 1700000000000L;
		assertEquals("2023-11", lobby.formatUTC(time, "yyyy-MM"));
		// An empty pattern falls back to yyyy-MM-dd HH:mm:ss, compared here in the JVM's default
		// zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)), lobby.formatUTC(time, ""));
	}
}
