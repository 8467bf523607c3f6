// Stand-in for the photopicker library (com.foamtrace.photopicker.intent): the intent that opens
// the stand-in PhotoPickerActivity; the setters become its extras.
package com.foamtrace.photopicker.intent;

import java.util.ArrayList;

import android.content.Context;
import android.content.Intent;

import com.foamtrace.photopicker.PhotoPickerActivity;
import com.foamtrace.photopicker.SelectModel;

public class PhotoPickerIntent extends Intent {

	public PhotoPickerIntent(Context context) {
		super(context, PhotoPickerActivity.class);
	}

	public void setSelectModel(SelectModel model) {
		putExtra(PhotoPickerActivity.EXTRA_SELECT_MODE, model.name());
	}

	public void setShowCarema(boolean showCamera) {
		putExtra(PhotoPickerActivity.EXTRA_SHOW_CAMERA, showCamera);
	}

	public void setMaxTotal(int maxTotal) {
		putExtra(PhotoPickerActivity.EXTRA_MAX_TOTAL, maxTotal);
	}

	public void setSelectedPaths(ArrayList<String> paths) {
		putStringArrayListExtra(PhotoPickerActivity.EXTRA_SELECTED_PATHS, paths);
	}
}
