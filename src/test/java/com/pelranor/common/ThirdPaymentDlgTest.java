/*
 * Drives the payment-method dialog under Robolectric. show builds it on a freshly launched lobby
 * with an order string and a listener that logs each callback into reports, and the tests compare
 * that log and the button images. Order "314" puts three images on buttons 1 to 3, and a tap on
 * button 2 reports index 1, so indices count from zero.
 */
package com.pelranor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelranor.lobby.Launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThirdPaymentDlgTest {

	/**
	 * Callback log in arrival order, each entry "pay N" or "cancel"; it starts empty in each test
	 * because JUnit makes a new instance for each one.
	 */
	private final List<String> reports = new ArrayList<String>();

	private ThirdPaymentDlg show(String order) throws Exception {
		ThirdPaymentDlg dialog = new ThirdPaymentDlg(Launch.lobby(new Intent()).get(), order, "Pay",
				new ThirdPaymentDlg.PayDlgListener() {
					public void OnBtnPay(int iconIndex) {
						reports.add("pay " + iconIndex);
					}

					public void OnBtnCancle() {
						reports.add("cancel");
					}
				});
		dialog.show();
		return dialog;
	}

	/**
	 * Reads which drawable resource the ImageView of button N was created from, so it can be
	 * compared with RTools' drawable ids.
	 */
	private static int picture(ThirdPaymentDlg dialog, int button) {
		ImageView view = (ImageView) dialog.findViewById(RTools.getID("dialog_" + button));
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsAButtonPerMethodAndATapReportsItsIndex() throws Exception {
		ThirdPaymentDlg dialog = show("314");
		assertEquals("Pay", ((TextView) dialog.findViewById(RTools.getID("txt_top"))).getText().toString());
		assertEquals(RTools.getDrawable("ddz_czfs_wzf"), picture(dialog, 1));
		assertEquals(RTools.getDrawable("ddz_czfs_zfb"), picture(dialog, 2));
		assertEquals(RTools.getDrawable("ddz_czfs_czk"), picture(dialog, 3));

		dialog.findViewById(RTools.getID("dialog_2")).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("pay 1"), reports);
	}

	@Test
	public void closeButtonAndBackReportCancel() throws Exception {
		ThirdPaymentDlg dialog = show("21");
		// Order "21" has two entries, so button 4 has no method; the final log shows that this tap
		// reports nothing.
		dialog.findViewById(RTools.getID("dialog_4")).performClick();
		dialog.findViewById(RTools.getID("dialog_close")).performClick();
		assertFalse(dialog.isShowing());
		// A second dialog checks that Back reports cancel in the same way as the close button.
		show("21").onBackPressed();
		assertEquals(Arrays.asList("cancel", "cancel"), reports);
	}
}
