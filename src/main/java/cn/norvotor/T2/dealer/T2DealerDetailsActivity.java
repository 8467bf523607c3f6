/*
 * Shows one dealer from the list extras: most extras are only displayed, while name, phone,
 * address and the position are kept for the buttons. The call button dials the stored phone. The
 * map button puts this single dealer into WebBridgeActivity's shared map list and opens
 * AroundMapActivity.
 */
package cn.norvotor.T2.dealer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.index.around.AroundMapActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.web.WebBridgeActivity;

import com.android.volleyUtils.VolleyUtils1;
import com.utils.MyActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 网点详情: the twelve String extras of the dealer list's row (did, name, phone, rating, region,
 * address, imageUrl, serviceTime, positionLat, positionLng, distance, serviceString); call the
 * dealer, or show it on the map list.
 */
public class T2DealerDetailsActivity extends MyActivity implements View.OnClickListener {

	private CommonUtils comUtils;
	/**
	 * Kept as fields because the click handlers need them after onCreate.
	 */
	private String name, phone, address, positionLat, positionLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_t2_dealer_details);
		comUtils = new CommonUtils(this, null);
		Intent intent = getIntent();
		name = CommonUtils.getExtra(intent, "name");
		phone = CommonUtils.getExtra(intent, "phone");
		address = CommonUtils.getExtra(intent, "address");
		positionLat = CommonUtils.getExtra(intent, "positionLat");
		positionLng = CommonUtils.getExtra(intent, "positionLng");

		findViewById(R.id.back_iv).setOnClickListener(this);
		((TextView) findViewById(R.id.title_tv)).setText("网点详情");
		// adv_default is shown in place of the image while it loads.
		VolleyUtils1.loadImg(CommonUtils.getExtra(intent, "imageUrl"), (ImageView) findViewById(R.id.imgV), R.drawable.adv_default);
		((TextView) findViewById(R.id.nameV)).setText(name);
		((TextView) findViewById(R.id.ratingV)).setText("评分：" + CommonUtils.getExtra(intent, "rating"));
		((TextView) findViewById(R.id.addressV)).setText("地址：" + CommonUtils.getExtra(intent, "region") + " " + address);
		((TextView) findViewById(R.id.distanceV)).setText("距离：" + CommonUtils.getExtra(intent, "distance"));
		((TextView) findViewById(R.id.serviceTimeV)).setText("营业时间：" + CommonUtils.getExtra(intent, "serviceTime"));
		((TextView) findViewById(R.id.phoneV)).setText("电话：" + phone);
		((TextView) findViewById(R.id.serviceStringV)).setText("服务项目：" + CommonUtils.getExtra(intent, "serviceString"));
		findViewById(R.id.callBtn).setOnClickListener(this);
		findViewById(R.id.mapBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_iv:
				finish();
				break;
			case R.id.callBtn:
				// Dials the phone text exactly as it came in the extras.
				comUtils.call1(phone);
				break;
			case R.id.mapBtn:
				// The map screen reads its places from WebBridgeActivity.dataMapList4Map.
				Map<String, String> map = new HashMap<String, String>();
				map.put("name", name);
				map.put("address", address);
				map.put("lng", positionLng);
				map.put("lat", positionLat);
				// Cleared first, so the map shows only this dealer and none left over from an
				// earlier screen.
				WebBridgeActivity.dataMapList4Map.clear();
				WebBridgeActivity.dataMapList4Map.add(map);
				Intent intent = new Intent(getBaseContext(), AroundMapActivity.class);
				// The type tells AroundMapActivity which screen opened it; titleIn becomes its
				// title.
				CommonUtils.putExtra(intent, "type", "T2DealerDetailsActivity");
				CommonUtils.putExtra(intent, "titleIn", name);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
}
