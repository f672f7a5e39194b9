package com.pelranor.lobby;

import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import ludo.ShadowAndroidApi;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Launches lobby as Android does. lobby's static start state lives as long as the test JVM's
// sandbox, so each launch begins as the app's first start, with no calls to the game yet.
public class Launch {

	public static ActivityController<lobby> lobby(Intent intent) throws Exception {
		// Both flags are cleared so each launch runs the extra-data and shortcut steps again.
		for (String name : new String[] { "g_processExtraData", "g_pCreateShortCut" }) {
			field(name).setBoolean(null, false);
		}
		((List<?>) field("listPushCount").get(null)).clear();
		// Tests read this same list, so after a launch it holds only that launch's calls.
		ShadowAndroidApi.calls.clear();
		return Robolectric.buildActivity(lobby.class, intent).setup();
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = lobby.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
