// Stand-in for the photopicker library's picker screen (com.foamtrace.photopicker.PhotoPickerActivity):
// lists the image files of the device's pictures folder, lets the user tick up to the maximum and
// returns their paths. Built in code; the camera tile (setShowCarema) is not offered.
package com.foamtrace.photopicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Extras (set through PhotoPickerIntent): select mode (SINGLE allows one), maximum count (9 when
 * absent), paths ticked at the start. "完成" returns RESULT_OK with the ticked paths, in the order
 * ticked, as the ArrayList&lt;String&gt; extra "select_result"; back returns RESULT_CANCELED.
 */
public class PhotoPickerActivity extends Activity {

	public static final String EXTRA_RESULT = "select_result";
	public static final String EXTRA_SELECT_MODE = "select_mode";
	public static final String EXTRA_SHOW_CAMERA = "show_camera";
	public static final String EXTRA_MAX_TOTAL = "max_total";
	public static final String EXTRA_SELECTED_PATHS = "selected_paths";

	private List<String> paths = new ArrayList<String>();
	private ArrayList<String> selected = new ArrayList<String>();
	private int maxTotal;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		maxTotal = SelectModel.SINGLE.name().equals(intent.getStringExtra(EXTRA_SELECT_MODE))
				? 1 : intent.getIntExtra(EXTRA_MAX_TOTAL, 9);

		// Only files that sit directly in the public Pictures folder are offered, as a plain list
		// of file names. The library's picker instead shows image thumbnails in a grid, drawn from
		// the device's media store.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File[] files = dir.listFiles();
		List<String> names = new ArrayList<String>();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				String name = file.getName().toLowerCase();
				if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
					paths.add(file.getAbsolutePath());
					names.add(file.getName());
				}
			}
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		TextView titleTV = new TextView(this);
		titleTV.setText("选择图片（最多" + maxTotal + "张）");
		titleTV.setTextSize(18);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setPadding(0, 24, 0, 24);
		layout.addView(titleTV);

		listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		TextView emptyTV = new TextView(this);
		emptyTV.setText("图片文件夹中没有图片");
		emptyTV.setTextColor(Color.DKGRAY);
		emptyTV.setGravity(Gravity.CENTER);
		layout.addView(emptyTV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		listView.setEmptyView(emptyTV);

		ArrayList<String> ticked = intent.getStringArrayListExtra(EXTRA_SELECTED_PATHS);
		if (ticked != null) {
			for (String path : ticked) {
				int position = paths.indexOf(path);
				if (position >= 0 && selected.size() < maxTotal) {
					selected.add(path);
					listView.setItemChecked(position, true);
				}
			}
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				if (!listView.isItemChecked(position)) {
					selected.remove(path);
				} else if (selected.size() >= maxTotal) {
					listView.setItemChecked(position, false);
					Toast.makeText(PhotoPickerActivity.this, "最多选择" + maxTotal + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					selected.add(path);
				}
			}
		});

		Button doneBtn = new Button(this);
		doneBtn.setText("完成");
		doneBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra(EXTRA_RESULT, selected);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(doneBtn);

		setContentView(layout);
	}
}
