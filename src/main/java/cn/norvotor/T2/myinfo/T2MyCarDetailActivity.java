/*
 * Lets the user add a car, or view and edit one, by collecting a city, a car series, a licence
 * plate and photo keys, and posting them to user/car-owner-save. With a carId, onCreate loads
 * user/car-owner and hands the reply to T2MyCarDetailUtils, which is built with this activity;
 * without one the page starts blank, optionally preset with a series from the extras. The city
 * comes from a dialog built over the services-region reply and the series from T2ChooseCarActivity
 * through onActivityResult. Each photo tap records the tapped ImageView in photoIV, and the upload
 * callback uses it to decide whether the returned key goes to paperImage or identityImage. Submit
 * reads all these fields as they stand at that moment.
 */
package cn.norvotor.T2.myinfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.T2ChooseCarActivity;
import cn.norvotor.T2.myinfo.utils.T2MyCarDetailUtils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.httpclient.HttpClientUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.foamtrace.photopicker.ImageCaptureManager;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import com.umeng.analytics.MobclickAgent;
import com.utils.MyActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 爱车详情 (extra carId: loaded from user/car-owner and shown by T2MyCarDetailUtils) or 添加爱车
 * (pagetype=add, optional cxId/cxName, canOpenCX, fromWebBridgeActivity). Photos are uploaded
 * through miscellaneous/upload-url; the returned uuids are the image keys saved with the car.
 */
public class T2MyCarDetailActivity extends MyActivity implements CompoundButton.OnCheckedChangeListener {

	private String TAG = "T2MyCarDetailActivity";

	/**
	 * Request codes that let onActivityResult tell the series chooser, the album picker and the
	 * camera apart; the three values must stay distinct.
	 */
	private static final int REQUEST_CX = 1;
	private static final int REQUEST_PHOTO_CODE = 1004;
	private static final int REQUEST_CAMERA_CODE = 1005;

	private CommonUtils comUtils;
	private T2MyCarDetailUtils t2MyCarDetailUtils;

	private String carId;
	/**
	 * Defaults to true; when false, taps on the series row do nothing, so a series passed in the
	 * extras cannot be changed from this page.
	 */
	private boolean canOpenCX;
	/**
	 * Only when true does a successful save hand carLicense and carId back to the caller as the
	 * activity result.
	 */
	private boolean fromWebBridgeActivity;

	public TextView right_tv;
	public TextView statusTV;

	public View cityLayout;
	public TextView cityTV;
	/**
	 * Int copy of cityId, parsed whenever a city is picked; the save request itself sends the
	 * string cityId.
	 */
	public int regionId;
	public String cityId = "";
	public String cityName = "";

	public View carXiLayout;
	public TextView cxNameTV;
	public ImageView cxLogoIV;
	/**
	 * Int copy of cxId, parsed whenever a series is set from the extras or the chooser; the save
	 * request sends the string cxId.
	 */
	public int seriesId;
	public String cxId = "";
	public String cxName = "";
	public String cxLogo = "";

	public TextView car_no_beforeV;
	public EditText car_no;
	public String carLicense = "";

	public String paperStatus = "";
	public String peccancyStatus = "";

	public View linshiCardSBLayout;
	public CompoundButton linshiCardSB;

	public View layoutLinpai;
	public TextView cardLinpaiTitleTV;
	public ImageView cardLinpaiFrontIV;
	public ImageView cardLinpaiBackIV;
	public TextView cardLinpaiFrontTV;
	public TextView cardLinpaiBackTV;

	public View layoutXingShiZheng;
	public TextView xingShiZhengTitleTV;
	public ImageView xingShiZhengIV;
	public TextView xingShiZhengTV;
	/** 行驶证一张 "key"，临牌两张 "正面key,反面key" */
	public String paperImage = "";

	public View layoutIdentity;
	public TextView identityTitleTV;
	public ImageView identityIV;
	public TextView identityTV;
	/**
	 * Single upload key of the identity photo; it stays "" until an upload for identityIV succeeds
	 * and is sent as is on save.
	 */
	public String identityImage = "";

	public View layoutEngine;
	public TextView carEngineNoIV;
	public TextView carFrameNoIV;

	public View layoutBreakRuleRemind;
	public CompoundButton breakRuleSB;

	/** 车牌号字母转大写 */
	public TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Only writes back when uppercasing changed something: replace fires this watcher
			// again, and the equality check stops that second pass. Example: typing "ab12" becomes
			// "AB12", the next call finds no change and returns.
			String upper = s.toString().toUpperCase();
			if (!upper.equals(s.toString())) {
				s.replace(0, s.length(), upper);
			}
		}
	};

	/**
	 * Offered by the 选择省份 dialog; the chosen entry becomes the text of car_no_beforeV, which is
	 * prepended to the typed number on save.
	 */
	private String[] provinceArr = {"京", "津", "沪", "渝", "冀", "豫", "云", "辽", "黑", "湘", "皖", "鲁", "新", "苏", "浙", "赣",
			"鄂", "桂", "甘", "晋", "蒙", "陕", "吉", "闽", "贵", "粤", "青", "藏", "川", "宁", "琼"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_t2_mycar_detail);

		comUtils = new CommonUtils(this, null);
		t2MyCarDetailUtils = new T2MyCarDetailUtils(comUtils, this);

		carId = CommonUtils.getExtra(getIntent(), "carId");
		// canOpenCX falls back to true and fromWebBridgeActivity to false when the caller sets
		// neither extra.
		canOpenCX = CommonUtils.getExtraBoolean(getIntent(), "canOpenCX", true);
		fromWebBridgeActivity = CommonUtils.getExtraBoolean(getIntent(), "fromWebBridgeActivity", false);

		initView();

		TextView title = (TextView) findViewById(R.id.title_tv);
		// An empty carId means add mode: no detail request is made and the status line is hidden.
		if (TextUtils.isEmpty(carId)) {
			// pagetype=add
			title.setText("添加爱车");
			statusTV.setVisibility(View.GONE);
			String cxIdExtra = CommonUtils.getExtra(getIntent(), "cxId");
			if (!TextUtils.isEmpty(cxIdExtra)) {
				cxId = cxIdExtra;
				// The cxId extra is expected to be a decimal integer string, as seriesId is parsed
				// from it here.
				seriesId = Integer.parseInt(cxId);
				cxName = CommonUtils.getExtra(getIntent(), "cxName");
				cxNameTV.setText(cxName);
			}
		} else {
			title.setText("爱车详情");
			// Only in detail mode is the car loaded; the reply goes to the helper's listener.
			executeVolley();
		}
	}

	private void initView() {
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		right_tv = (TextView) findViewById(R.id.right_tv);
		right_tv.setText("提交");
		right_tv.setVisibility(View.VISIBLE);
		right_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adding and editing share this one submit path; carId alone decides which one the
				// server sees.
				executeVolley4Edit();
			}
		});
		statusTV = (TextView) findViewById(R.id.statusTV);

		cityLayout = findViewById(R.id.cityLayout);
		cityTV = (TextView) findViewById(R.id.cityTV);
		cityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The region list is fetched again on every tap, and the dialog only opens once
				// the reply arrives.
				executeVolley4Region();
			}
		});

		carXiLayout = findViewById(R.id.carXiLayout);
		cxNameTV = (TextView) findViewById(R.id.cxNameTV);
		cxLogoIV = (ImageView) findViewById(R.id.cxLogoIV);
		carXiLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (canOpenCX) {
					Intent intent = new Intent(T2MyCarDetailActivity.this, T2ChooseCarActivity.class);
					// The chooser is opened with type "3" and must reply with cxid, title and logo
					// extras, read under REQUEST_CX.
					CommonUtils.putExtra(intent, "type", "3");
					startActivityForResult(intent, REQUEST_CX);
				}
			}
		});

		car_no_beforeV = (TextView) findViewById(R.id.car_no_beforeV);
		car_no = (EditText) findViewById(R.id.car_no);
		car_no.addTextChangedListener(textWatcher);
		car_no_beforeV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(T2MyCarDetailActivity.this).setTitle("选择省份")
						.setItems(provinceArr, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								car_no_beforeV.setText(provinceArr[which]);
							}
						}).show();
			}
		});

		linshiCardSBLayout = findViewById(R.id.linshiCardSBLayout);
		linshiCardSB = (CompoundButton) findViewById(R.id.linshiCardSB);
		// The activity is the listener for both switches; onCheckedChanged tells them apart by
		// object identity.
		linshiCardSB.setOnCheckedChangeListener(this);

		layoutLinpai = findViewById(R.id.layoutLinpai);
		cardLinpaiTitleTV = (TextView) findViewById(R.id.cardLinpaiTitleTV);
		cardLinpaiFrontIV = (ImageView) findViewById(R.id.cardLinpaiFrontIV);
		cardLinpaiBackIV = (ImageView) findViewById(R.id.cardLinpaiBackIV);
		cardLinpaiFrontTV = (TextView) findViewById(R.id.cardLinpaiFrontTV);
		cardLinpaiBackTV = (TextView) findViewById(R.id.cardLinpaiBackTV);

		layoutXingShiZheng = findViewById(R.id.layoutXingShiZheng);
		xingShiZhengTitleTV = (TextView) findViewById(R.id.xingShiZhengTitleTV);
		xingShiZhengIV = (ImageView) findViewById(R.id.xingShiZhengIV);
		xingShiZhengTV = (TextView) findViewById(R.id.xingShiZhengTV);

		layoutIdentity = findViewById(R.id.layoutIdentity);
		identityTitleTV = (TextView) findViewById(R.id.identityTitleTV);
		identityIV = (ImageView) findViewById(R.id.identityIV);
		identityTV = (TextView) findViewById(R.id.identityTV);

		cardLinpaiFrontIV.setOnClickListener(photoOnClickListener);
		cardLinpaiBackIV.setOnClickListener(photoOnClickListener);
		xingShiZhengIV.setOnClickListener(photoOnClickListener);
		identityIV.setOnClickListener(photoOnClickListener);

		layoutEngine = findViewById(R.id.layoutEngine);
		carEngineNoIV = (TextView) findViewById(R.id.carEngineNoIV);
		carFrameNoIV = (TextView) findViewById(R.id.carFrameNoIV);

		layoutBreakRuleRemind = findViewById(R.id.layoutBreakRuleRemind);
		breakRuleSB = (CompoundButton) findViewById(R.id.breakRuleSB);
		breakRuleSB.setOnCheckedChangeListener(this);
	}

	/**
	 * 车辆详情
	 */
	public void executeVolley() {
		// The waiting dialog is shown before the request; its reply goes to the helper's listener.
		comUtils.waitingDialogShow();
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("user/car-owner?id=" + carId),
				t2MyCarDetailUtils.jsonHandlerCarDetailByVolley, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Adds the current token to the shared string header map just before sending.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	/**
	 * 城市列表 (miscellaneous/services-region: 省份及其城市)，选择所在城市
	 */
	private void executeVolley4Region() {
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("miscellaneous/services-region"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONArray jsonArray = new JSONArray(response);
							// cityList and nameList grow in lockstep, so the dialog index picks
							// the matching JSON object. Provinces are selectable too, each
							// followed by its children labelled "province city". Example: {id 5,
							// name P, children [{id 51, name C}]} gives names ["P", "P C"].
							final List<JSONObject> cityList = new ArrayList<JSONObject>();
							List<String> nameList = new ArrayList<String>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject province = jsonArray.getJSONObject(i);
								if (province.optInt("id") == 0) {
									continue;// 全国
								}
								cityList.add(province);
								nameList.add(province.optString("name"));
								JSONArray children = province.optJSONArray("children");
								for (int j = 0; children != null && j < children.length(); j++) {
									cityList.add(children.getJSONObject(j));
									nameList.add(province.optString("name") + " " + children.getJSONObject(j).optString("name"));
								}
							}
							new AlertDialog.Builder(T2MyCarDetailActivity.this).setTitle("选择城市")
									.setItems(nameList.toArray(new String[0]), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The picked entry's own id and name are stored; for a
											// child that is just the city name, without the
											// province part shown in the list.
											cityId = cityList.get(which).optString("id");
											regionId = Integer.parseInt(cityId);
											cityName = cityList.get(which).optString("name");
											cityTV.setText(cityName);
										}
									}).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return VolleyUtils1.getHeaders4String;
			}
		};
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	/**
	 * 保存车辆：没有 id 为添加，否则为修改；保存后进入认证中
	 */
	public void executeVolley4Edit() {
		try {
			JSONObject params = new JSONObject();
			// With no carId the id key is left out rather than sent empty.
			if (!TextUtils.isEmpty(carId)) {
				params.put("id", carId);
			}
			// Prefix text plus the trimmed number; only the typed part is trimmed. Example: prefix
			// "粤" and input " B12345 " give "粤B12345".
			params.put("carLicense", car_no_beforeV.getText().toString() + car_no.getText().toString().trim());
			params.put("region", cityId);
			params.put("series", cxId);
			// Either one 行驶证 key or the 临牌 pair "front,back", depending on which form
			// onCheckedChanged and the uploads left in paperImage.
			params.put("paperImage", paperImage);
			params.put("identityImage", identityImage);

			comUtils.waitingDialogShow();
			Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, VolleyUtils1.getAbsoluteUrl("user/car-owner-save"), params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d(TAG, response.toString());
							// On success the dialog closes and the page always finishes, whatever
							// fields the reply holds.
							comUtils.waitingDialogClose();
							comUtils.showLong("提交成功，请等待认证");
							// Without this flag no result is set, so the caller receives the
							// default RESULT_CANCELED.
							if (fromWebBridgeActivity) {
								Intent data = new Intent();
								CommonUtils.putExtra(data, "carLicense", response.optString("carLicense"));
								CommonUtils.putExtra(data, "carId", response.optString("id"));
								setResult(RESULT_OK, data);
							}
							finish();
						}
					}, new VolleyUtils1(comUtils, null).errorListener) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// Adds the token to the shared JSON header map used by the POST.
					VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
					return VolleyUtils1.getHeaders4Json;
				}
			};
			VolleyUtils1.getInstance().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only linshiCardSB and breakRuleSB are registered, so every other call comes from the
		// remind switch.
		if (buttonView == linshiCardSB) {
			// 临牌：正反面两张；否则行驶证一张
			layoutLinpai.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			layoutXingShiZheng.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			// paperImage contains "," exactly when it holds the 临牌 pair, so when its form no
			// longer matches the switch the key is dropped. Example: a 行驶证 key "k1" with the
			// switch turned on gives true != false, and paperImage becomes "".
			if (isChecked != paperImage.contains(",")) {
				paperImage = "";
			}
		} else {
			// Fires on every state change of breakRuleSB, including changes made from code through
			// setChecked, and posts right away.
			executeVolley4Remind(isChecked);
		}
	}

	/**
	 * 违章提醒开关
	 */
	private void executeVolley4Remind(boolean isChecked) {
		try {
			JSONObject params = new JSONObject();
			params.put("id", carId);
			// The server takes the switch state as 1 or 0.
			params.put("remind", isChecked ? 1 : 0);
			Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, VolleyUtils1.getAbsoluteUrl("user/car-owner-remind"), params,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The server's message is shown as is; nothing on this page changes.
							comUtils.showLong(response.optString("message"));
						}
					}, new VolleyUtils1(comUtils, null).errorListener) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
					return VolleyUtils1.getHeaders4Json;
				}
			};
			VolleyUtils1.getInstance().add(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//--------------  照片 ------------------------------
	private String[] menuArr = {"从相册中选取", "拍照"};
	/**
	 * Last tapped photo view; one pick is tracked at a time, so a second tap before a result
	 * arrives replaces it.
	 */
	private ImageView photoIV;
	/**
	 * Created on the first camera choice and kept, because onActivityResult reads the photo path
	 * from this same instance.
	 */
	private ImageCaptureManager captureManager;

	private View.OnClickListener photoOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			photoIV = (ImageView) v;
			AlertDialog.Builder builder = new AlertDialog.Builder(T2MyCarDetailActivity.this);
			builder.setTitle("获取图片");
			builder.setItems(menuArr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// which follows menuArr: 0 opens the album picker, any other item the
						// camera.
						if (which == 0) {
							PhotoPickerIntent intent = new PhotoPickerIntent(T2MyCarDetailActivity.this);
							intent.setSelectModel(SelectModel.SINGLE);
							// Single selection with no camera tile, so the result list holds one
							// path.
							intent.setShowCarema(false);
							startActivityForResult(intent, REQUEST_PHOTO_CODE);
						} else {
							if (captureManager == null) {
								captureManager = new ImageCaptureManager(T2MyCarDetailActivity.this);
							}
							startActivityForResult(captureManager.dispatchTakePictureIntent(), REQUEST_CAMERA_CODE);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			builder.setNegativeButton("取消", null);
			builder.show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result is ignored for all three request codes.
		if (resultCode != RESULT_OK) {
			return;
		}
		try {
			switch (requestCode) {
			case REQUEST_CX:
				// The chooser's extras replace the series id, name and logo together.
				cxId = CommonUtils.getExtra(data, "cxid");
				seriesId = Integer.parseInt(cxId);
				cxName = CommonUtils.getExtra(data, "title");
				cxLogo = CommonUtils.getExtra(data, "logo");
				cxNameTV.setText(cxName);
				VolleyUtils1.loadImg(cxLogo, cxLogoIV, 0);
				break;
			case REQUEST_CAMERA_CODE:
				// A null path means no photo file was captured, and nothing is uploaded.
				if (captureManager.getCurrentPhotoPath() != null) {
					// The photo is added to the gallery before its upload starts.
					captureManager.galleryAddPic();
					executeVolley4UploadImg(captureManager.getCurrentPhotoPath(), photoIV);
				}
				break;
			case REQUEST_PHOTO_CODE:
				ArrayList<String> imagePathList = data.getStringArrayListExtra("select_result");
				// Single-select mode returns one path under select_result; only the first one is
				// used.
				executeVolley4UploadImg(imagePathList.get(0), photoIV);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传照片：先取上传地址，再以 files[0] 上传，返回的 uuid 即图片 key，link 用来显示
	 */
	public void executeVolley4UploadImg(final String imgPath, final ImageView imgV) {
		// The waiting dialog covers both steps: fetching the upload address, then the file post.
		comUtils.waitingDialogShow();
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("miscellaneous/upload-url"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, response);
						try {
							JSONObject jsonObject = new JSONObject(response);
							// optString turns a JSON boolean true into "true", so a boolean or
							// string success both pass; anything else stops the upload.
							if (!jsonObject.optString("success").equals("true")) {
								comUtils.waitingDialogClose();
								comUtils.showLong("获取图片上传地址失败");
								return;
							}
							// The file goes to the returned url as form field files[0] with no
							// extra form properties.
							HttpClientUtils.postUpload(jsonObject.optString("url"), new Properties(), "files[0]", imgPath, comUtils,
									new HttpClientUtils.JsonResultHandler() {
										@Override
										public void success(String response) {
											try {
												Log.d(TAG, response);
												// The reply is a JSON array; its first object
												// carries the uuid kept as the key and the link
												// loaded into the tapped view.
												JSONObject upload = new JSONArray(response).optJSONObject(0);
												String uuid = upload.optString("uuid");
												VolleyUtils1.loadImg(upload.optString("link"), imgV, 0);
												// The tapped view, compared by identity, picks the
												// slot; anything other than these two views is a 临牌
												// side.
												if (imgV == xingShiZhengIV) {
													paperImage = uuid;
												} else if (imgV == identityIV) {
													identityImage = uuid;
												} else {
													// 临牌 "正面key,反面key"
													String[] keys = paperImage.contains(",") ? paperImage.split(",", -1) : new String[]{"", ""};
													keys[imgV == cardLinpaiFrontIV ? 0 : 1] = uuid;
													paperImage = keys[0] + "," + keys[1];
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										@Override
										public void failureLoad(int responseCode, String responseComment) {
											comUtils.showLong(responseComment);
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// This GET sends the JSON header map with the token.
				VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4Json;
			}
		};
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng session tracking; each onResume call is paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
