package cn.norvotor.utils.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * 通用列表适配器: the rows are the caller's own list (kept by reference, so the caller clears and
 * refills it and then calls notifyDataSetChanged), and each row view is made by the handler.
 */
public class AdapterUtils extends BaseAdapter {

	/**
	 * Builds one row view; implemented anonymously by each screen's utils class.
	 */
	public static interface AdapterHandler {
		View getView(int position, View convertView, ViewGroup parent,
				List<Map<String, String>> dataList, LayoutInflater mInflater,
				Activity act);
	}

	private Activity act;
	private LayoutInflater mInflater;
	public List<Map<String, String>> dataList;
	private AdapterHandler handler;

	public AdapterUtils(Activity act, List<Map<String, String>> dataList,
			AdapterHandler handler) {
		this.act = act;
		this.mInflater = LayoutInflater.from(act);
		this.dataList = dataList;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return handler.getView(position, convertView, parent, dataList, mInflater, act);
	}
}
