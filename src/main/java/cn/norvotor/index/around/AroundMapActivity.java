/*
 * onCreate binds the static WebBridgeActivity.dataMapList4Map straight to an AdapterUtils.
 * adapterhandler fills one item_seek_row per entry: name, address with coordinates, and a distance
 * computed from MyApplication's stored location. onResume and onPause switch the static
 * isForeground flag.
 */
package cn.norvotor.index.around;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvotor.MyApplication;
import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Distance;
import cn.norvotor.utils.adapter.AdapterUtils;
import cn.norvotor.web.WebBridgeActivity;

import com.utils.MyActivity;

import java.util.List;
import java.util.Map;

/**
 * 地图: the places in WebBridgeActivity.dataMapList4Map (name, address, lng, lat) as a plain list
 * under the title (extra titleIn), each with its coordinates and its distance from the current
 * location. No map SDK is built in. isForeground keeps YC_GotoMap from opening a second one.
 */
public class AroundMapActivity extends MyActivity {

	/**
	 * Static, so it reflects the most recent onResume or onPause of any instance. It is true only
	 * while one of them is in the foreground.
	 */
	public static boolean isForeground = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seek_list);
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.title_tv)).setText(CommonUtils.getExtra(getIntent(), "titleIn"));
		((ListView) findViewById(R.id.listView)).setAdapter(
				new AdapterUtils(this, WebBridgeActivity.dataMapList4Map, adapterhandler));
	}

	@Override
	protected void onResume() {
		super.onResume();
		isForeground = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isForeground = false;
	}

	/**
	 * AdapterUtils calls this for every row; position indexes dataList directly, because this
	 * ListView has no header.
	 */
	private AdapterUtils.AdapterHandler adapterhandler = new AdapterUtils.AdapterHandler() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent, List<Map<String, String>> dataList,
							LayoutInflater mInflater, Activity act) {
			// A recycled row is reused as it is, and every field below is set again, so no text is
			// left over from an earlier place.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_seek_row, null);
			}
			Map<String, String> map = dataList.get(position);
			((TextView) convertView.findViewById(R.id.titleV)).setText(map.get("name"));
			((TextView) convertView.findViewById(R.id.textV)).setText(map.get("address")
					+ "\n经度 " + map.get("lng") + "，纬度 " + map.get("lat"));
			// This text stays when the stored location is "0" or when any coordinate fails to
			// parse.
			String distance = "距离未知（无当前位置）";
			try {
				String lat = MyApplication.getInstance().getLat();
				String lng = MyApplication.getInstance().getLng();
				// A "0" in either the stored latitude or longitude counts as no fix.
				if (!"0".equals(lat) && !"0".equals(lng)) {
					// The arguments are the current lng and lat, then the place's lng and lat. A
					// missing or non-numeric place coordinate makes parseDouble throw; the catch
					// below then keeps the default text.
					distance = "距离 " + Distance.getDistance(Double.parseDouble(lng), Double.parseDouble(lat),
							Double.parseDouble(map.get("lng")), Double.parseDouble(map.get("lat"))) + "KM";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			((TextView) convertView.findViewById(R.id.subTextV)).setText(distance);
			return convertView;
		}
	};
}
