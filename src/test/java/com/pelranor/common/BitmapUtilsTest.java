/*
 * Robolectric tests of BitmapUtils saving, existence checks, size-bounded decoding and scaling,
 * using PNG files written to the app's files folder.
 */
package com.pelranor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

	private final String dir = RuntimeEnvironment.getApplication().getFilesDir() + "/";

	/**
	 * Writes a blank bitmap of the given size to one fixed path, replacing the previous one, and
	 * checks that saveBitmap returns that path.
	 */
	private String image(int width, int height) {
		String path = dir + "photo.png";
		assertEquals(path, BitmapUtils.saveBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), path));
		return path;
	}

	@Test
	public void savedImageExistsAndAMissingFolderSavesNothing() {
		assertTrue(BitmapUtils.isFileExist(image(40, 30)));
		String lost = dir + "none/photo.png";
		// saveBitmap returns the path it was given even when the folder is missing and nothing is
		// written, so its result does not show success.
		assertEquals(lost, BitmapUtils.saveBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), lost));
		assertFalse(BitmapUtils.isFileExist(lost));
	}

	@Test
	public void smallBitmapKeepsBothSidesAtLeastTheRequestedSize() {
		Bitmap small = BitmapUtils.getSmallBitmap(image(400, 300), 100, 100);
		// A 400x300 image asked for at 100x100 must come back narrower than 400 but at least 100
		// high. An 80x60 image, already below the request, keeps its width of 80.
		assertTrue(small.getWidth() + "x" + small.getHeight(), small.getWidth() < 400 && small.getHeight() >= 100);
		Bitmap whole = BitmapUtils.getSmallBitmap(image(80, 60), 100, 100);
		assertEquals(80, whole.getWidth());
	}

	@Test
	public void scaledBitmapKeepsTheAspectOrTheOriginalForWidthZero() {
		Bitmap scaled = BitmapUtils.createScaledBitemap(image(400, 300), 200);
		assertEquals(200, scaled.getWidth());
		assertEquals(150, scaled.getHeight());
		// A width of 200 applied to 400x300 gives 200x150 by the aspect ratio, and a width of 0
		// keeps the original size.
		assertEquals(400, BitmapUtils.createScaledBitemap(image(400, 300), 0).getWidth());
	}
}
