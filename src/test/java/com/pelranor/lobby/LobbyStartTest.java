/*
 * Starts the lobby from the launcher intent, as a first install would, and checks its start-up
 * side effects. A leftover update.apk in the files folder is deleted, and a waiting deferred app
 * link reaches the game before the other start messages. A launcher shortcut named "Pelranor" is
 * also requested.
 */
package com.pelranor.lobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.applinks.AppLinkData;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import ludo.ShadowAndroidApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LobbyStartTest {

	@Test
	public void launcherStartHandsTheLaunchToTheGameAndAddsTheShortcut() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File leftover = new File(app.getFilesDir(), "update.apk");
		leftover.createNewFile();
		AppLinkData.setDeferredTargetUri(Uri.parse("pelranor://invite/42"));

		Launch.lobby(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		assertFalse(leftover.exists());
		assertEquals(Arrays.asList("nativeSendUserData(FBDeferredAppLink=pelranor://invite/42)",
				"nativeSendUserData(game_ProcessExtraData=null)", "nativeSendUserData(1)"), ShadowAndroidApi.calls);
		// The shortcut request must be the last broadcast sent during start-up.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(sent.size() - 1).getAction());
		assertEquals("Pelranor", sent.get(sent.size() - 1).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}
}
