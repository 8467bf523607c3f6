/*
 * Fills the car-detail screen from one JSON response that a Volley request delivers as a string.
 * The listener reads the car's region, brand, licence text, status fields and two image arrays,
 * then writes them into the activity's public fields and views. The number of images decides which
 * upload layouts are shown, and paperStatus decides the status banner and which controls stay
 * editable. The waiting dialog is closed once the response is handled, whether or not parsing
 * succeeds.
 */
package cn.norvotor.T2.myinfo.utils;

import android.graphics.Color;
import android.view.View;

import cn.norvotor.T2.myinfo.T2MyCarDetailActivity;
import cn.norvotor.utils.CommonUtils;

import com.android.volley.Response;
import com.android.volleyUtils.VolleyUtils1;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the two references below, and its listener must be handed to
 * the Volley request by the caller.
 */
public class T2MyCarDetailUtils {
	/**
	 * Used only to close the waiting dialog in the finally block.
	 */
	private CommonUtils comUtils;
	/**
	 * Every result is written straight into this activity's public fields and views, so the
	 * listener must run on the thread that owns those views.
	 */
	private T2MyCarDetailActivity activity;

	public T2MyCarDetailUtils(CommonUtils comUtils, T2MyCarDetailActivity act) {
		this.comUtils = comUtils;
		this.activity = act;
	} 
	
	/**
	 * 处理json
	 */
	public Response.Listener<String> jsonHandlerCarDetailByVolley = new Response.Listener<String>() {
		@Override
		public void onResponse(String contentJson) {
			try {
				// Malformed JSON throws here, and the catch block skips every UI update below.
				JSONObject jsonObject = new JSONObject(contentJson);
				jsonObject.optString("id");
				String carLicense = jsonObject.optString("carLicense");
				String paperStatus = jsonObject.optString("paperStatus");
				String carEngine = jsonObject.optString("carEngine");
				String carIdentification = jsonObject
						.optString("carIdentification");
				String peccancyStatus = jsonObject
						.optString("peccancyStatus");
				// optJSONObject returns null when "brand" is absent, so the chained optString
				// throws NullPointerException and the rest of the method is skipped; the same
				// holds for "region".
				String brandId = jsonObject
						.optJSONObject("brand").optString("id");
				String brandName = jsonObject
						.optJSONObject("brand").optString("name");
				String brandImageUrl = jsonObject
						.optJSONObject("brand").optString("imageUrl");
				String regionId = jsonObject
						.optJSONObject("region").optString("id");
				String regionName = jsonObject
						.optJSONObject("region").optString("name");
				String failtext = jsonObject.optString("failtext");
				
				activity.cityTV.setText(regionName);
				// The region id is kept both as an int and as a string; a non-numeric id throws
				// here, after cityTV has already been set.
				activity.regionId = Integer.parseInt(regionId);
				activity.cityId = regionId;
				activity.cityName = regionName;
				
				activity.cxNameTV.setText(brandName);
				activity.seriesId = Integer.parseInt(brandId);
				activity.cxId = brandId;
				activity.cxName = brandName;
				activity.cxLogo = brandImageUrl;
				VolleyUtils1.loadImg(brandImageUrl, activity.cxLogoIV, 0);

				activity.paperStatus = paperStatus;
				activity.peccancyStatus = peccancyStatus;
				
				// Zero or one paper image shows the single licence layout, and exactly two show
				// the front/back layout. Any other count matches no branch, so both layouts keep
				// their current visibility.
				JSONArray jsonArrayPaperImage = jsonObject.optJSONArray("paperImage");
				if (jsonArrayPaperImage == null || jsonArrayPaperImage.length() == 0) {
					activity.layoutLinpai.setVisibility(View.GONE);
					activity.layoutXingShiZheng.setVisibility(View.VISIBLE);
				} else if (jsonArrayPaperImage.length() == 1) {
					String paperImageKey = jsonArrayPaperImage.optJSONObject(0).optString("key");
					String paperImageImageurl = jsonArrayPaperImage.optJSONObject(0).optString("imageurl");
					// 显示
					activity.layoutLinpai.setVisibility(View.GONE);
					activity.layoutXingShiZheng.setVisibility(View.VISIBLE);
					
					VolleyUtils1.loadImg(paperImageImageurl, activity.xingShiZhengIV, 0);
					activity.paperImage = paperImageKey;
				} else if (jsonArrayPaperImage.length() == 2) {
					String paperImageKey0 = jsonArrayPaperImage.optJSONObject(0).optString("key");
					String paperImageImageurl0 = jsonArrayPaperImage.optJSONObject(0).optString("imageurl");
					
					String paperImageKey1 = jsonArrayPaperImage.optJSONObject(1).optString("key");
					String paperImageImageurl1 = jsonArrayPaperImage.optJSONObject(1).optString("imageurl");
					
					activity.layoutLinpai.setVisibility(View.VISIBLE);
					activity.layoutXingShiZheng.setVisibility(View.GONE);
					
					VolleyUtils1.loadImg(paperImageImageurl0, activity.cardLinpaiFrontIV, 0);
					VolleyUtils1.loadImg(paperImageImageurl1, activity.cardLinpaiBackIV, 0);
					// The two keys are stored comma-joined, for example "k0" and "k1" become
					// "k0,k1".
					activity.paperImage = paperImageKey0 + "," + paperImageKey1;
					// Checking this switch here is what the VALID branch later reads through
					// isChecked().
					activity.linshiCardSB.setChecked(true);
				}
				
				// The identity image count decides whether the identity layout and the switch row
				// are visible; with two entries only the switch row is changed.
				JSONArray jsonArrayIdentityImage = jsonObject.optJSONArray("identityImage");
				if (jsonArrayIdentityImage == null || jsonArrayIdentityImage.length() == 0) {
					activity.layoutIdentity.setVisibility(View.GONE);
					activity.linshiCardSBLayout.setVisibility(View.GONE);
				} else if (jsonArrayIdentityImage.length() == 1) {
					activity.layoutIdentity.setVisibility(View.VISIBLE);
					String identityImageKey = jsonArrayIdentityImage.optJSONObject(0)
							.optString("key");
					String identityImageImageurl = jsonArrayIdentityImage.optJSONObject(0)
							.optString("imageurl");
					activity.identityImage = identityImageKey;
					VolleyUtils1.loadImg(identityImageImageurl, activity.identityIV, 0);
					activity.linshiCardSBLayout.setVisibility(View.GONE);
				} else if (jsonArrayIdentityImage.length() == 2) {
					activity.linshiCardSBLayout.setVisibility(View.VISIBLE);
				}

				// Each status is tested with its own if and not an else chain. A value outside the
				// four shown changes neither the banner nor the locks. optString returns an empty
				// string, not null, when the key is missing, so equals cannot throw.
				if (paperStatus.equals("NONE")) {
					if (failtext != null && failtext.length() > 0) {
						activity.statusTV.setText("未认证" + ":" + failtext);
					} else {
						activity.statusTV.setText("未认证");
					}
					activity.statusTV.setBackgroundColor(Color.parseColor("#FFFECE"));
					activity.statusTV.setTextColor(Color.parseColor("#BBBBBB"));
					activity.linshiCardSBLayout.setVisibility(View.VISIBLE);
					activity.linshiCardSB.setEnabled(true);
				}
				// While under review, every input and image picker is disabled, the hint texts are
				// cleared and the titles switch to already-uploaded wording.
				if (paperStatus.equals("UPLOAD")) {
					if (failtext != null && failtext.length() > 0) {
						activity.statusTV.setText("认证中" + ":" + failtext);
					} else {
						activity.statusTV.setText("认证中");
					}
					activity.statusTV.setBackgroundColor(Color.parseColor("#CD2632"));
					activity.statusTV.setTextColor(Color.parseColor("#FFFFFF"));
					activity.linshiCardSB.setEnabled(false);
					activity.car_no.setEnabled(false);
					activity.car_no_beforeV.setEnabled(false);
					activity.carXiLayout.setClickable(false);
					activity.cityLayout.setClickable(false);
					activity.right_tv.setVisibility(View.GONE);

					activity.cardLinpaiFrontIV.setClickable(false);
					activity.cardLinpaiBackIV.setClickable(false);
					activity.xingShiZhengIV.setClickable(false);
					activity.identityIV.setClickable(false);
					activity.cardLinpaiFrontTV.setText("");
					activity.cardLinpaiBackTV.setText("");
					activity.xingShiZhengTV.setText("");
					activity.identityTV.setText("");
					
					activity.cardLinpaiTitleTV.setText("您上传的临牌照片");
					activity.xingShiZhengTitleTV.setText("您上传的行驶证正面图片");
					activity.identityTitleTV.setText("您上传的身份证正面图片");

					activity.linshiCardSBLayout.setVisibility(View.VISIBLE);
					activity.linshiCardSB.setEnabled(false);
				}
				if (paperStatus.equals("REFUSE")) {
					if (failtext != null && failtext.length() > 0) {
						activity.statusTV.setText("认证失败" + ":" + failtext);
					} else {
						activity.statusTV.setText("认证失败");
					}
					activity.statusTV.setBackgroundColor(Color.parseColor("#CD2632"));
					activity.statusTV.setTextColor(Color.parseColor("#FFFFFF"));
					// A refused car gets right_tv wired to resubmit through executeVolley4Edit.
					activity.right_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.executeVolley4Edit();
						}
					});
					activity.linshiCardSBLayout.setVisibility(View.VISIBLE);
					activity.linshiCardSB.setEnabled(true);
				}
				// A validated car hides all upload layouts, shows the engine and frame numbers,
				// and keeps only the violation-reminder switch active.
				if (paperStatus.equals("VALID")) {
					activity.layoutBreakRuleRemind.setVisibility(View.VISIBLE);
					activity.breakRuleSB.setEnabled(true);
					if (failtext != null && failtext.length() > 0) {
						activity.statusTV.setText("认证成功" + ":" + failtext);
					} else {
						activity.statusTV.setText("认证成功");
					}
					activity.statusTV.setBackgroundColor(Color.parseColor("#CD2632"));
					activity.statusTV.setTextColor(Color.parseColor("#FFFFFF"));
					activity.carEngineNoIV.setText(carEngine);
					activity.carFrameNoIV.setText(carIdentification);

					activity.layoutLinpai.setVisibility(View.GONE);
					activity.layoutXingShiZheng.setVisibility(View.GONE);
					activity.layoutIdentity.setVisibility(View.GONE);
					activity.layoutBreakRuleRemind.setVisibility(View.VISIBLE);
					activity.layoutEngine.setVisibility(View.VISIBLE);

					// The watcher is removed before the plate text is set further down, so that
					// setText does not fire it for a validated car.
					activity.car_no.removeTextChangedListener(activity.textWatcher);

					if (activity.linshiCardSB.isChecked()) {
						activity.layoutBreakRuleRemind.setVisibility(View.VISIBLE);
						activity.breakRuleSB.setEnabled(false);
					}
					
					activity.linshiCardSB.setEnabled(false);
					activity.car_no.setEnabled(false);
					activity.car_no_beforeV.setEnabled(false);
					activity.carXiLayout.setClickable(false);
					
					if (peccancyStatus.equals("OPEN")) {
						// 防止自动回调 onCheck
						activity.breakRuleSB.setOnCheckedChangeListener(null);
						activity.breakRuleSB.setChecked(true);
						// Re-attaches the activity as the listener so that later user toggles
						// reach it again.
						activity.breakRuleSB.setOnCheckedChangeListener(activity);
					} else {
						activity.breakRuleSB.setChecked(false);
					}
					activity.right_tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							activity.executeVolley4Edit();
						}
					});
				}
				// The plate is split into its first character and the rest, for example "XA12345"
				// gives "X" and "A12345". An empty carLicense makes substring throw, and the catch
				// block absorbs it.
				activity.car_no_beforeV.setText(carLicense.substring(0, 1));
				activity.car_no.setText(carLicense.substring(1));	
				
				activity.carLicense = carLicense;
				// isShown is false when the identity layout or an ancestor is hidden. In that case
				// every "1," or "2," in the titles is removed, so "1,abc" becomes "abc".
				if (!activity.layoutIdentity.isShown()) {
					activity.cardLinpaiTitleTV.setText(activity.cardLinpaiTitleTV
							.getText().toString().replace("1,", ""));
					activity.xingShiZhengTitleTV
							.setText(activity.xingShiZhengTitleTV.getText()
									.toString().replace("1,", ""));
					activity.identityTitleTV
							.setText(activity.identityTitleTV.getText()
									.toString().replace("2,", ""));
				}
			} catch (Exception e) {
				// Any exception ends the remaining updates partway, leaving the fields already
				// written in place.
				e.printStackTrace();
			} finally {
				// Runs on both success and failure, so the waiting dialog never stays open after a
				// response arrives.
				comUtils.waitingDialogClose();
			}
		}
	};
}
