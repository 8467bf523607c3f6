package cn.norvotor.myInfo.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * Left column of the two-column pickers (provinces, top-level brands). Twin of CityListView2Adapter;
 * the selected row also gets a white background over the grey column.
 */
public class CityListView1Adapter extends CityListView2Adapter {

	public CityListView1Adapter(Activity act, List<Map<String, String>> dataList) {
		super(act, dataList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.setBackgroundColor(position == getSelectPostion() ? 0xffffffff : 0xfff2f2f2);
		return view;
	}
}
