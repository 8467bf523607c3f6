package cn.norvotor.myInfo.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.norvotor.R;

import java.util.List;
import java.util.Map;

/**
 * Left column of the two-column pickers (provinces, top-level brands). Twin of CityListView2Adapter;
 * the selected row also gets a white background over the grey column.
 */
public class CityListView1Adapter extends BaseAdapter{
	/**
	 * -1 means no row is highlighted.
	 */
	private int selectPostion = -1;

	private Activity activity;
	private LayoutInflater mInflater;
	private List<Map<String, String>> dataList;

	public CityListView1Adapter(Activity act, List<Map<String, String>> dataList){
		activity = act;
		this.dataList = dataList;
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHold holder ;
		if(convertView == null){
			holder = new ViewHold();
			convertView = mInflater.inflate(R.layout.view_city_item2, null);

			holder.name = (TextView)convertView.findViewById(R.id.name);
			holder.line = convertView.findViewById(R.id.line);

			convertView.setTag(holder);
		}
		else{
			holder = (ViewHold) convertView.getTag();
		}
		holder.name.setText(dataList.get(position).get("name"));

		if(position == selectPostion){
			convertView.setBackgroundColor(0xffffffff);
			holder.name.setTextColor(0xff387d98);
			holder.line.setBackgroundColor(0xff387d98);
		}
		else{
			convertView.setBackgroundColor(0xfff2f2f2);
			holder.name.setTextColor(0xff222222);
			holder.line.setBackgroundColor(0xffeeeeee);
		}
		return convertView;
	}

	private class ViewHold{
		public TextView name;
		public View line;
	}

	public int getSelectPostion() {
		return selectPostion;
	}

	/**
	 * The caller refreshes the adapter afterwards.
	 */
	public void setSelectPostion(int selectPostion) {
		this.selectPostion = selectPostion;
	}
}
