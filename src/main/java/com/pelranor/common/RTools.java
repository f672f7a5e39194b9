/*
 * Resolves resource IDs by name in this app's package, so code can reach layouts, views, drawables
 * and styles without the generated R class. Ini must be called first, and getIdentifier returns 0
 * for an unknown name.
 */
package com.pelranor.common;

import android.content.Context;

// 按名字查找本应用的资源ID
public class RTools {

	private static Context mContext = null;

	public static void Ini(Context context) {
		mContext = context.getApplicationContext();
	}

	private static int getIdentifier(String strName, String strType) {
		return mContext.getResources().getIdentifier(strName, strType, mContext.getPackageName());
	}

	public static int getLayout(String strName) {
		return getIdentifier(strName, "layout");
	}

	public static int getID(String strName) {
		return getIdentifier(strName, "id");
	}

	public static int getDrawable(String strName) {
		return getIdentifier(strName, "drawable");
	}

	public static int getStyle(String strName) {
		return getIdentifier(strName, "style");
	}
}
