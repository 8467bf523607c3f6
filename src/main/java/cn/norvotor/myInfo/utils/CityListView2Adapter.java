/*
 * Binds a list of maps to city rows, showing each map's "name" value and highlighting one chosen
 * row. getView inflates a row or reuses one, getting its views from a holder stored as the view
 * tag. It colours the row by comparing its position with selectPostion, which callers set through
 * setSelectPostion.
 */
package cn.norvotor.myInfo.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.DataContainer;

import java.util.List;
import java.util.Map;

public class CityListView2Adapter extends BaseAdapter{
	/**
	 * Position of the highlighted row; -1 matches no position, so no row is highlighted.
	 */
	private int selectPostion = -1;
	
	private Activity activity;
	private LayoutInflater mInflater;
	private List<Map<String, String>> dataList;
	
	public CityListView2Adapter(Activity act, List<Map<String, String>> dataList){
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
		final Map<String,String> map = dataList.get(position);
		
		holder.name.setText(map.get("name"));
		
		// Both branches set the text and line colours because a recycled row may still carry the
		// other state.
		if(position == selectPostion){
			holder.name.setTextColor(DataContainer.Color_blue);
			holder.line.setBackgroundColor(DataContainer.Color_blue);
		}
		else{
			holder.name.setTextColor(DataContainer.Color_black);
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
	 * Only stores the value; rows show it the next time getView rebuilds them, for example after
	 * notifyDataSetChanged.
	 */
	public void setSelectPostion(int selectPostion) {
		this.selectPostion = selectPostion;
	} 

	 
}
