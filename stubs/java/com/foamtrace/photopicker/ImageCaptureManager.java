// Stand-in for the photopicker library (com.foamtrace.photopicker.ImageCaptureManager): builds the
// camera intent for a new photo file in the device's pictures folder and remembers its path.
package com.foamtrace.photopicker;

import java.io.File;
import java.io.IOException;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public class ImageCaptureManager {

	private Context context;
	private String currentPhotoPath;

	public ImageCaptureManager(Context context) {
		this.context = context;
	}

	/** The camera writes the photo to Pictures/IMG_<time>.jpg, whose path getCurrentPhotoPath gives. */
	public Intent dispatchTakePictureIntent() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		currentPhotoPath = photo.getAbsolutePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		return intent;
	}

	public String getCurrentPhotoPath() {
		return currentPhotoPath;
	}

	/** Tells the media scanner about the new photo, so galleries list it. */
	public void galleryAddPic() {
		MediaScannerConnection.scanFile(context, new String[] { currentPhotoPath }, null, null);
	}
}
