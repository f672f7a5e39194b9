/*
 * Decodes image files into bitmaps, either subsampled toward a requested size or scaled to a given
 * width with the aspect ratio kept, and writes a bitmap to a file as PNG. The methods are static
 * and share no state; when a file can't be decoded, the decoding paths return null rather than
 * throwing.
 */
package com.pelranor.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
	/**
	 * 根据SD卡上的文件名读取图片，图片输出小于指定宽高
	 * 
	 * @param strName
	 * @param reqHeight
	 * @param reqWidth
	 * @return
	 */
	public static Bitmap getSmallBitmap(String strName, int reqHeight, int reqWidth) {
		// 首先不加载图片,仅获取图片尺寸
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding with inJustDecodeBounds only fills outWidth and outHeight, so the size is
		// learned without allocating pixels.
		options.inJustDecodeBounds = true;
		// 当inJustDecodeBounds设为true时,不会加载图片仅获取图片尺寸信息
		BitmapFactory.decodeFile(strName, options);

		// 计算缩放比
		int reWidth = options.outWidth;
		int reHeight = options.outHeight;
		int iSampleSize = 1;
		// Both ratios are rounded and the smaller one wins, so the decoded image is not shrunk
		// below the request on the tighter side. Example: 4000x3000 with a 600 high, 800 wide
		// request gives 5 and 5, so 5 is used; images already within the request keep 1.
		if (reHeight > reqHeight || reWidth > reqWidth) {
			int inSampleSize_H = Math.round((float) reHeight / (float) reqHeight);
			int inSampleSize_W = Math.round((float) reWidth / (float) reqWidth);
			iSampleSize = inSampleSize_H < inSampleSize_W ? inSampleSize_H : inSampleSize_W;
		}

		// 完整解析图片返回bitmap
		options.inSampleSize = iSampleSize;
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(strName, options);
	}

	/**
	 * 把图片读进来并等比例压缩到指定大小
	 * 
	 * @param strPath
	 * @param width
	 * @return
	 */
	public static Bitmap createScaledBitemap(String strPath, int width) {
		Bitmap bitmap = null;
		Bitmap bmpReturn = null;
		bitmap = BitmapFactory.decodeFile(strPath);
		if (bitmap == null) { // 文件不存在或无法解码
			return null;
		}
		// The scale comes from the width alone and is reused for the height. Example: 1600x1200 to
		// width 400 gives 0.25, so the result is 400x300. A width of 0 returns the decoded bitmap
		// unscaled.
		float zoomScale = width / (float) (bitmap.getWidth());
		if (width == 0) {
			bmpReturn = bitmap;
		} else {
			bmpReturn = Bitmap.createScaledBitmap(bitmap, width, (int) (bitmap.getHeight() * zoomScale), true);
		}

		return bmpReturn;
	}

	/**
	 * 保存BITMAP到文件，
	 * 
	 * @param bm
	 * @param fileName
	 * @return 返回文件名
	 */
	public static String saveBitmap(Bitmap bm, String fileName) {
		File fileFcpic = new File(fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(fileFcpic);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (out != null) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out); // 压缩率，0-100，100磁盘占用最大，压缩率最小
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The path is returned whether or not the file could be opened or written.
		return fileFcpic.toString();
	}

	/**
	 * 判断图片文件是否存在
	 * 
	 * @param strName
	 * @return
	 */
	public static boolean isFileExist(String strName) {
		File f = new File(strName);
		if (f.exists()) {
			return true;
		} else {
			return false;
		}

	}

}
