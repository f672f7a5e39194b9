// Stand-in for the Cocos2d-x engine's Java activity (org.cocos2dx.lib.Cocos2dxActivity). The real
// one hosts the game's GL view and native engine; this one is a plain Activity that keeps itself
// as the context that getContext() hands out, so that the lobby's Java side runs.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

	private static Cocos2dxActivity sContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
