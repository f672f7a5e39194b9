// Stand-in for the Cocos2d-x engine's screen helper (org.cocos2dx.lib.ExScreenAdapt): hides the
// navigation bar the way a full-screen game does.
package org.cocos2dx.lib;

import android.app.Activity;
import android.view.View;

public class ExScreenAdapt {

	public static void hideBottomMenu(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
