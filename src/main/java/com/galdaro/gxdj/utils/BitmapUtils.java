/*
 * Converts bitmaps to and from Base64 JPEG text, scales a bitmap by one factor, and tests whether
 * a URL points at an uploaded image. The methods share no state.
 */
package com.galdaro.gxdj.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {

	public static String bitmapToBase64(Bitmap bitmap) {

		String result = "";
		// A null bitmap gives an empty string, while an IOException during encoding gives null.
		if(bitmap == null) {
			return result;
		}
		result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				
				// JPEG has no alpha channel, so transparent pixels are lost in the encoded text.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				
				baos.flush();
				baos.close();
				
			
				// Base64.DEFAULT wraps the output with newlines, which base64ToBitmap accepts
				// because it decodes with the same flag.
				result = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.flush();
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;

	}

	public static Bitmap base64ToBitmap(String base64Data) {
		byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
		// decodeByteArray returns null when the bytes are not a supported image.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static Bitmap compressImage(Bitmap bitmap, float h) {
	
		if (bitmap == null) {
			return null;
		}
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();

		Matrix matrix = new Matrix();
		// Both axes use the same factor: h=0.5 turns 800x600 into 400x300.
		matrix.preScale(h, h); // 长和宽放大缩小的比例

		Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, false);
		
		// The input is recycled whenever a new bitmap was made, so callers must use only the
		// returned bitmap afterwards.
		if (!resizeBmp.equals(bitmap)) {
			bitmap.recycle();
		}
		
	
		return resizeBmp;
	}

	/**
	 * 判断url是否是图片
	 * 
	 * @param url
	 * @return
	 */
	public static boolean ChekeUrlIsImg(String url) {
		// These are plain substring tests: the extension may appear anywhere, so a path like
		// /upfiles/jpgdir/a.doc also passes.
		return url.contains("/upfiles/") && (url.contains("jpg") || url.contains("png") || url.contains("jpeg"));
	}

}
