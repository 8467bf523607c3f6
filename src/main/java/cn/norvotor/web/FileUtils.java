package cn.norvotor.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 图片压缩与删除, for the photos an H5 page uploads.
 */
public class FileUtils {

	/** Longest side of a compressed photo, in pixels. */
	private static final int MAX_SIDE = 1280;

	/**
	 * Scales the image at srcPath down to at most MAX_SIDE pixels on its longest side, writes it
	 * as a JPEG (quality 80) to destPath and returns that file; null when it cannot be read or
	 * written.
	 */
	public static File compressFile(String srcPath, String destPath) {
		FileOutputStream out = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(srcPath, options);
			int inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / inSampleSize > MAX_SIDE) {
				inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = inSampleSize;
			Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
			if (bitmap == null) {
				Log.d("compressFile", "cannot decode " + srcPath);
				return null;
			}
			File destFile = new File(destPath);
			if (destFile.getParentFile() != null) {
				destFile.getParentFile().mkdirs();
			}
			out = new FileOutputStream(destFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			return destFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void delFile(String path) {
		if (path == null || path.equals("")) {
			return;
		}
		File file = new File(path);
		if (file.isFile()) {
			file.delete();
		}
	}
}
