/*
 * Keeps the web frame of a full-screen dialog inside the visible window area while the soft
 * keyboard is up. assistActivity attaches a layout listener to the view with id
 * webViewFrameLayout. On each global layout the listener compares the visible height with the last
 * one seen, and resizes the frame only when that height has changed.
 */
package com.pelranor.lobby;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.pelranor.common.RTools;

// 全屏对话框里软键盘不会缩小网页: 每次可见高度变了, 就把网页框缩到可见区域之内
public class AndroidBug5497Workaround {

	public static void assistActivity(Dialog dialog, int topHeight) {
		new AndroidBug5497Workaround(dialog, topHeight);
	}

	private final View mWebFrame;
	private final int mTopHeight;
	private final int mFrameHeight;
	private int mVisibleHeight = 0;

	private AndroidBug5497Workaround(Dialog dialog, int topHeight) {
		mWebFrame = dialog.findViewById(RTools.getID("webViewFrameLayout"));
		mTopHeight = topHeight;
		mFrameHeight = mWebFrame.getLayoutParams().height;
		mWebFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resizeWebFrame();
			}
		});
	}

	private void resizeWebFrame() {
		Rect rect = new Rect();
		mWebFrame.getWindowVisibleDisplayFrame(rect);
		int iVisibleHeight = rect.bottom - rect.top;
		if (iVisibleHeight != mVisibleHeight) {
			mVisibleHeight = iVisibleHeight;
			// The frame never grows past its original layout height. For example, a frame of 1000
			// with 700 visible and a top of 100 gives 600.
			mWebFrame.getLayoutParams().height = Math.min(mFrameHeight, iVisibleHeight - mTopHeight);
			mWebFrame.requestLayout();
		}
	}
}
