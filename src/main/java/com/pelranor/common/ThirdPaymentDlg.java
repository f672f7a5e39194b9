/*
 * Shows a dialog of payment-choice buttons whose images and reported indices both come from the
 * digit string given to the constructor. onCreate builds the layout, puts one image per digit on
 * the views "dialog_1", "dialog_2" and onward, and wires those views and the close view to one
 * inner listener. A tap on a button maps its position back through the same string to a digit,
 * which goes out through OnBtnPay; the close view and the back key go through OnBtnCancle. Both
 * paths notify the optional PayDlgListener and then dismiss the dialog.
 */
package com.pelranor.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class ThirdPaymentDlg extends Dialog {

	/**
	 * Entry 0 is the background shared by every button; each order digit picks an icon, so '2'
	 * shows "ddz_czfs_yhk". Every digit must be 0 to 4 or the lookup in onCreate throws.
	 */
	private static String[] imageSrc = { "ddz_czfs_bg", "ddz_czfs_zfb", "ddz_czfs_yhk",
			"ddz_czfs_wzf", "ddz_czfs_czk" };

	public interface PayDlgListener {
		public void OnBtnPay(int iconIndex);

		public void OnBtnCancle();
	}

	public class OnBtnListener implements View.OnClickListener, View.OnTouchListener {

		private ThirdPaymentDlg mdlgParent = null;

		public OnBtnListener(ThirdPaymentDlg dlgPar) {
			this.mdlgParent = dlgPar;
		}

		public void onClick(View v) {
			if (v.getId() == RTools.getID("dialog_close")) {
				if (mdlgParent != null) {
					mdlgParent.OnBtnCancle();
				}
			} else {
				// Button "dialog_(i+1)" reports digit chartmp[i]; with order "31", tapping
				// dialog_2 yields '1' - '0' = 1. Only six positions are checked, and a position
				// past the string's end reports nothing.
				char[] chartmp = mBtnOrder.toCharArray();
				for (int i = 0; i < 6; i++) {
					if (v.getId() == RTools.getID("dialog_" + (i + 1))) {
						if (mdlgParent != null && i < chartmp.length) {
							mdlgParent.OnBtnPay(chartmp[i] - '0');
						}
						break;
					}
				}
			}
		}

		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	}

	private OnBtnListener mBtnListener = null;
	private PayDlgListener mPayDlgListener = null;

	private Context mcontext = null;
	private String mBtnOrder = null;
	private String mStrTitle = "";

	public ThirdPaymentDlg(Context context, String strBtnOrder, String title,
			PayDlgListener dialogListener) {
		super(context);
		mcontext = context;
		mPayDlgListener = dialogListener;
		mStrTitle = title;
		// Window features must be requested before content is set, which happens later in
		// onCreate.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		mBtnOrder = strBtnOrder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.out.println("ThirdPaymentDlg() onCreate");

		// A fully transparent window background leaves only the layout's own art visible.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		getWindow().setBackgroundDrawable(dw);

		setContentView(RTools.getLayout("thirdpayment"));
		((TextView) findViewById(RTools.getID("txt_top"))).setText(mStrTitle);
		mBtnListener = new OnBtnListener(this);

		Drawable drawable = mcontext.getResources().getDrawable(
				RTools.getDrawable("ddz_czfs_ybzf_dun"));
		// setCompoundDrawables draws nothing without bounds, so the icon is given a 50 by 50 box.
		drawable.setBounds(0, 0, 50, 50);
		((TextView) findViewById(RTools.getID("dialog_tip")))
				.setCompoundDrawables(drawable, null, null, null);

		ImageView imageView1;
		imageView1 = ((ImageView) findViewById(RTools.getID("dialog_close")));
		imageView1.setOnClickListener(mBtnListener);
		imageView1.setOnTouchListener(mBtnListener);

		// each character of mBtnOrder is an index into imageSrc for the next button
		int i = 1;
		for (char charTmp : mBtnOrder.toCharArray()) {
			ImageView imageViewBtn = ((ImageView) findViewById(RTools.getID("dialog_" + i)));

			imageViewBtn.setBackgroundResource(RTools.getDrawable(imageSrc[0]));
			imageViewBtn.setImageResource(RTools.getDrawable(imageSrc[charTmp
					- '0']));

			imageViewBtn.setOnClickListener(mBtnListener);
			imageViewBtn.setOnTouchListener(mBtnListener);
			i++;
		}
		System.out.println("ThirdPaymentDlg() onCreate end:" + imageView1);
	}

	@Override
	public void onBackPressed() {
		// The default back handling dismisses the dialog; the listener is then told the choice was
		// cancelled.
		super.onBackPressed();
		OnBtnCancle();
	}

	public void OnBtnCancle() {
		if (mPayDlgListener != null) {
			mPayDlgListener.OnBtnCancle();
		}
		this.dismiss();
	}

	public void OnBtnPay(int iconIndex) {
		if (mPayDlgListener != null) {
			mPayDlgListener.OnBtnPay(iconIndex);
		}
		this.dismiss();
	}
}
