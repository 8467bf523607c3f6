/*
 * Builds the personal-center tab screen. onCreate binds fixed rows to one shared click listener
 * and to prebuilt intents. onResume redraws the header from the static UserInfo login state and
 * sends GET requests carrying the user's access token: the unread-message count, the credit
 * points, and, until a response has arrived once, the server-driven icon row and menu list. Most
 * rows pass CommonUtils.isLoginSuccess before opening a native screen or a web bridge page. Logout
 * clears the push alias, the chat session, the stored credentials, the request cache and UserInfo,
 * then resets the badge views and opens the login screen.
 */
package cn.norvotor.myInfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.T2.myinfo.T2MyCarListActivity;
import cn.norvotor.order.OrderBuyListActivity;
import cn.norvotor.order.OrderMagListActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.utils.httpclient.HttpClientUtils;
import cn.norvotor.web.WebBridgeActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.umeng.analytics.MobclickAgent;
import com.updateapp.UpdateAppActivity;
import com.utils.MyActivity;
import com.utils.dialog.AlertDialog;
import com.zxing.activity.CaptureActivity;

import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人中心 主Activity
 */
public class MyInfoIndexActivity extends MyActivity {

	/**
	 * Shows either the login prompt or the phone number and nickname; onResume sets it on every
	 * return to the screen.
	 */
	private TextView		uidV;

	private ImageView		head_portrait;

	/**
	 * Found in onCreate. Most rows get the shared onClickListener there. my_ticket,
	 * checkCarFreeLayout, myCarsV and violation_query get click listeners only in dealIcon4UI,
	 * after the icon config arrives.
	 */
	private LinearLayout	topV, orderBuyCar, orderMagCar, my_ask, violation_query, my_ticket, my_info, password_update, about_us, upgrade, signin, goOutV,
			zeroWait,code2Layout, testBtn, myCarsV, messageTV, checkCarFreeLayout,sign4pointLayout,orderShopLayout,pointLogLayout;

	/**
	 * Built once in onCreate and reused on every click, so repeated taps start the same target
	 * screen each time.
	 */
	private Intent			myAsk, myTicket, myInfo, passwordUpdate, aboutUs, versionUpgrade, violationQuery;

	private CommonUtils		comUtils;

	private View			friendsHelpLayout,usedCarLayout;

	private TextView		pointTV;

	private Intent			orderMagCarIntent, orderBuyCarIntent;

	/**
	 * Icon and label pairs for the four fixed slots that dealIcon4UI fills by array position 0 to
	 * 3.
	 */
	private ImageView		my_ticketIV,checkCarFreeIV,myCarsIV,violation_queryIV;
	private TextView		my_ticketTV,checkCarFreeTV,myCarsTV,violation_queryTV;

	/**
	 * Set to true as soon as the user-center-items response arrives, so later onResume calls skip
	 * executeVolleyUI. It stays false when no response comes, and the next resume then retries the
	 * request.
	 */
	private boolean isUiOK=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo_index);

		// comUtils supplies the handler used to delay the requests below, and the preference store
		// that logout writes to.
		comUtils = new CommonUtils(this);

		setName("MyInfoIndex");

		topV = (LinearLayout) findViewById(R.id.topV);
		head_portrait = (ImageView) findViewById(R.id.head_portrait);
		uidV = (TextView) findViewById(R.id.uidV);

		orderBuyCar = (LinearLayout) findViewById(R.id.orderBuyCar);
		orderMagCar = (LinearLayout) findViewById(R.id.orderMagCar);
		my_ask = (LinearLayout) findViewById(R.id.my_ask);
		violation_query = (LinearLayout) findViewById(R.id.violation_query);
		my_ticket = (LinearLayout) findViewById(R.id.my_ticket);
		my_info = (LinearLayout) findViewById(R.id.my_info);
		password_update = (LinearLayout) findViewById(R.id.password_update);
		about_us = (LinearLayout) findViewById(R.id.about_us);
		upgrade = (LinearLayout) findViewById(R.id.upgrade);
		signin = (LinearLayout) findViewById(R.id.signin);
		goOutV = (LinearLayout) findViewById(R.id.goOutV);
		zeroWait = (LinearLayout) findViewById(R.id.zeroWait);
		code2Layout = (LinearLayout) findViewById(R.id.code2Layout);
		testBtn=(LinearLayout) findViewById(R.id.testBtn);
		myCarsV=(LinearLayout) findViewById(R.id.myCarsV);

		messageTV = (LinearLayout) findViewById(R.id.messageTV);

		friendsHelpLayout = findViewById(R.id.friendsHelpLayout);
		usedCarLayout = findViewById(R.id.usedCarLayout);
		checkCarFreeLayout = (LinearLayout) findViewById(R.id.checkCarFreeLayout);

		sign4pointLayout = (LinearLayout) findViewById(R.id.sign4pointLayout);
		pointLogLayout = (LinearLayout) findViewById(R.id.pointLogLayout);
		pointTV = (TextView) findViewById(R.id.pointTV);
		orderShopLayout = (LinearLayout) findViewById(R.id.orderShopLayout);

		//------------- ICON ----------------
		my_ticketIV = (ImageView) findViewById(R.id.my_ticketIV);
		checkCarFreeIV = (ImageView) findViewById(R.id.checkCarFreeIV);
		myCarsIV = (ImageView) findViewById(R.id.myCarsIV);
		violation_queryIV = (ImageView) findViewById(R.id.violation_queryIV);
		my_ticketTV = (TextView) findViewById(R.id.my_ticketTV);
		checkCarFreeTV = (TextView) findViewById(R.id.checkCarFreeTV);
		myCarsTV = (TextView) findViewById(R.id.myCarsTV);
		violation_queryTV = (TextView) findViewById(R.id.violation_queryTV);

		// The default portrait is a background image. onResume hides the view for guests and loads
		// the user's logo into it for logged-in users.
		head_portrait.setBackgroundResource(R.drawable.head_portrait_default);

		topV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty uid means nobody is logged in. isLoginSuccess is called only for its
				// own handling and its result is ignored; only the logged-in branch opens myInfo.
				if (UserInfo.uid.equals("")) {
					// 未登录
					CommonUtils.isLoginSuccess(MyInfoIndexActivity.this);
				} else {
					startActivity(myInfo);
				}
			}
		});

		orderBuyCar.setOnClickListener(onClickListener);
		orderMagCar.setOnClickListener(onClickListener);
		my_ask.setOnClickListener(onClickListener);
		my_info.setOnClickListener(onClickListener);
		password_update.setOnClickListener(onClickListener);
		about_us.setOnClickListener(onClickListener);
		upgrade.setOnClickListener(onClickListener);
		signin.setOnClickListener(onClickListener);
		goOutV.setOnClickListener(onClickListener);
		code2Layout.setOnClickListener(onClickListener);
		zeroWait.setOnClickListener(onClickListener);
		testBtn.setOnClickListener(onClickListener);
		messageTV.setOnClickListener(onClickListener);

		friendsHelpLayout.setOnClickListener(onClickListener);
		usedCarLayout.setOnClickListener(onClickListener);

		sign4pointLayout.setOnClickListener(onClickListener);
		pointLogLayout.setOnClickListener(onClickListener);
		orderShopLayout.setOnClickListener(onClickListener);

		myAsk = new Intent(this, MyQuestionActivity.class);
		violationQuery = new Intent(this, ViolationQueryActivity.class);
		myTicket = new Intent(this, MyTicketActivity.class);
		myInfo = new Intent(this, MyInfoActivity.class);
		passwordUpdate = new Intent(this, PasswordUpdateActivity.class);
		aboutUs = new Intent(this, AboutUsActivity.class);

		orderBuyCarIntent = new Intent(this, OrderBuyListActivity.class);
		orderMagCarIntent = new Intent(this, OrderMagListActivity.class);

		// Hidden at first; onResume shows it only when UserInfo.signin is "1".
		signin.setVisibility(View.GONE);

		// This must run before the first onResume, which reads rightTV and rightIV.
		initHeadView();
	}

	/**
	 * rightIV and rightTV are public static, so they always point at the views of the most
	 * recently created instance of this screen.
	 */
	protected View leftLayout, rightLayout;
	protected ImageView leftIV;
	public static ImageView rightIV;
	protected TextView leftTV, titleTV;
	public static TextView rightTV;

	private void initHeadView() {
		leftLayout = findViewById(R.id.leftLayout);
		rightLayout = findViewById(R.id.rightLayout);

		leftIV = (ImageView) this.findViewById(R.id.leftIV);
		rightIV = (ImageView) this.findViewById(R.id.rightIV);

		leftTV = (TextView) findViewById(R.id.leftTV);
		rightTV = (TextView) findViewById(R.id.rightTV);

		titleTV = (TextView) findViewById(R.id.titleTV);

		leftLayout.setOnClickListener(onClickListener);
		rightLayout.setOnClickListener(onClickListener);

		// Starts with the no-message icon; executeVolley switches it once a count above zero comes
		// back.
		rightIV.setImageResource(R.drawable.icon_message_no);

		CommonUtils.onTouchChangeBackgroud(rightIV, rightLayout);
		titleTV.setText("我的速驰");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Made visible first so the logged-in branch shows it; the guest branch hides it again.
		head_portrait.setVisibility(View.VISIBLE);
		if (UserInfo.uid.equals("")) {
			// 未登录
			uidV.setText("立即登录速驰网");
			head_portrait.setVisibility(View.INVISIBLE);
			rightTV.setVisibility(View.GONE);
			rightIV.setImageResource(R.drawable.icon_message_no);
		} else {
			VolleyUtils1.loadImg(UserInfo.logo, head_portrait, 0);

			// Two lines of text: the phone number, then the nickname.
			uidV.setText(UserInfo.T2_User_phone + "\n昵称：" + UserInfo.nickname);

			if( UserInfo.signin.equals("1") ){
				signin.setVisibility(View.VISIBLE);
			}else{
				signin.setVisibility(View.GONE);
			}
		}

		// executeVolley starts with VolleyUtils1.cancelAll(). The other two requests are posted
		// through the handler with a delay, so they are queued after that call.
		executeVolley();

		//------------个人中心信息----------
		executeVolleyUserInfo();
		//------------UI界面---------------
		if(!isUiOK) {
			executeVolleyUI();
		}

		// getParent() is null when the screen runs outside a tab host, and the cast is inside try
		// so that a parent of another type is only logged.
		try {
			if( ((MainTabActivity) getParent()) != null ) {
				((MainTabActivity) getParent()).initFloatAdv();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * After 500 ms, fetches user/info and stores the "credit" field in UserInfo.T2_User_credit
	 * before showing it. A missing field gives "", so the label ends in nothing. Network errors
	 * are ignored and the label keeps its old text.
	 */
	public void executeVolleyUserInfo() {

		comUtils.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("user/info"), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);

							UserInfo.T2_User_credit = jsonObject.optString("credit");

							pointTV.setText("我的积分:" + UserInfo.T2_User_credit);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}) {

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						// Volley reads the headers when it sends the request, so the token is the
						// value UserInfo.T2_token holds at that moment. It is written into the
						// shared static header map before the map is returned.
						VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
						return VolleyUtils1.getHeaders4String;
					}
				};
				// Caching is off, so each resume asks the server again instead of getting a stored
				// Volley response.
				stringRequestByGet.setShouldCache(false);
				VolleyUtils1.getInstance().add(stringRequestByGet);
			}
		}, 500);
	}

	/**
	 * After 10 ms, fetches the user-center config. Its "icons" array fills the four fixed slots
	 * and its "menus" array adds rows. Failures go to the VolleyUtils1 error listener.
	 */
	public void executeVolleyUI() {

		comUtils.handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("miscellaneous/user-center-items"), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							// Set before parsing, so even a body that won't parse stops later
							// retries. If "icons" is missing, optJSONArray returns null and
							// dealIcon4UI throws inside this try; the menus are then not built.
							isUiOK=true;
							JSONObject jsonObject = new JSONObject(response);
							JSONArray jsonArrayIcons = jsonObject.optJSONArray("icons");
							JSONArray jsonArrayMenus = jsonObject.optJSONArray("menus");

							//-----------提取图标----------
							dealIcon4UI(jsonArrayIcons);
							//---------处理列表-------------
							dealItemList(jsonArrayMenus);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new VolleyUtils1(comUtils, null).errorListener) {

					@Override
					public Map<String, String> getHeaders() throws AuthFailureError {
						VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
						return VolleyUtils1.getHeaders4String;
					}
				};
				stringRequestByGet.setShouldCache(false);
				VolleyUtils1.getInstance().add(stringRequestByGet);
			}
		}, 10);
	}

	/**
	 * Inflates one row per menu entry into itemContainerLayout, in array order, so three entries
	 * give three rows. Each call appends rows and does not clear the container first.
	 */
	private void dealItemList(JSONArray jsonArrayMenus){
		LinearLayout itemContainerLayout = (LinearLayout) findViewById(R.id.itemContainerLayout);
		LayoutInflater inflater = getLayoutInflater();

		for(int i=0; i<jsonArrayMenus.length(); i++){
			JSONObject menuItem = jsonArrayMenus.optJSONObject(i);
			String icon = menuItem.optString("icon");
			String name = menuItem.optString("name");
			// Declared final so the anonymous click listener below can capture them. A tap checks
			// the login first, and an "html" type opens the action through openWebBridge.
			final String type = menuItem.optString("type");
			final String action = menuItem.optString("action");

			// Inflated with a null root, then attached to the container with addView below.
			View contentView = inflater.inflate(R.layout.activity_myinfo_index_item, null);

			LinearLayout itemLayout = (LinearLayout)contentView.findViewById(R.id.itemLayout);
			ImageView itemImageView = (ImageView) contentView.findViewById(R.id.itemImageView);
			TextView itemTextView = (TextView) contentView.findViewById(R.id.itemTextView);

			VolleyUtils1.loadImg(icon, itemImageView, 0);
			itemTextView.setText(name);

			itemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						if(type.equals("app")) {
							;
						}else if(type.equals("html")) {
							comUtils.openWebBridge(action, "");
						}
					}
				}
			});

			itemContainerLayout.addView(contentView);
		}
	}

	/**
	 * Shows the icon strip and maps entries by position: 0 is ticket, 1 is free car check, 2 is my
	 * cars, 3 is violation query. The switch ignores entries past index 3. With fewer entries, the
	 * unmatched slots keep their layout defaults and get no click listener.
	 */
	private void dealIcon4UI(JSONArray jsonArrayIcons){
		findViewById(R.id.iconLayout).setVisibility(View.VISIBLE);
		for(int i=0; i<jsonArrayIcons.length(); i++){
			JSONObject iconItem = jsonArrayIcons.optJSONObject(i);
			String icon = iconItem.optString("icon");
			String name = iconItem.optString("name");
			final String type = iconItem.optString("type");
			final String action = iconItem.optString("action");

			switch (i){
				case 0:
					// Slot 0: the "app" type opens the prebuilt ticket intent, and "html" opens
					// the action URL.
					VolleyUtils1.loadImg(icon, my_ticketIV, 0);
					my_ticketTV.setText(name);

					my_ticket.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
								if(type.equals("app")) {
									startActivity(myTicket);
								}else if(type.equals("html")) {
									comUtils.openWebBridge(action, "");
								}
							}
						}
					});
					break;
				case 1:
					VolleyUtils1.loadImg(icon, checkCarFreeIV, 0);
					checkCarFreeTV.setText(name);

					checkCarFreeLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
								if(type.equals("app")) {
									;
								}else if(type.equals("html")) {
									comUtils.openWebBridge(action, "");
								}
							}
						}
					});
					break;
				case 2:
					// Slot 2: the "app" type builds a new intent to the car list screen on each
					// tap.
					VolleyUtils1.loadImg(icon, myCarsIV, 0);
					myCarsTV.setText(name);

					myCarsV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
								if(type.equals("app")) {
									Intent mycarListIntent = new Intent(getBaseContext(), T2MyCarListActivity.class);
									startActivity(mycarListIntent);
								}else if(type.equals("html")) {
									comUtils.openWebBridge(action, "");
								}
							}
						}
					});
					break;
				case 3:
					VolleyUtils1.loadImg(icon, violation_queryIV, 0);
					violation_queryTV.setText(name);

					violation_query.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
								if(type.equals("app")) {
									startActivity(violationQuery);
								}else if(type.equals("html")) {
									comUtils.openWebBridge(action, "");
								}
							}
						}
					});
					break;
			}
		}
	}

	/**
	 * Cancels pending requests, then fetches the server message count and adds the chat unread
	 * count from getUnreadMsgCountTotal. For example, a server count of 2 plus 3 unread chat
	 * messages shows "5" with the new-message icon. A total of 0 hides the badge.
	 */
	public void executeVolley() {
		VolleyUtils1.cancelAll();

		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("user/message-number"), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				try {
					Log.d("ssss",response);
					JSONObject jsonObject = new JSONObject(response);
					// optInt gives 0 when "number" is missing or not numeric, so such a body
					// counts no server messages.
					int numberYun = jsonObject.optInt("number");

					int numberHuan = getUnreadMsgCountTotal();
					Log.d("getUnreadMsgCountTotal","getUnreadMsgCountTotal:"+numberHuan);


					int number = numberHuan + numberYun ;

					if (number > 0) {
						rightTV.setVisibility(View.VISIBLE);
						rightTV.setText(String.valueOf(number));
						rightIV.setImageResource(R.drawable.icon_message);
					} else {
						rightTV.setVisibility(View.GONE);
						rightIV.setImageResource(R.drawable.icon_message_no);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);

				return VolleyUtils1.getHeaders4String;
			}
		};
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	/**
	 * Dispatches on the view id. Every branch except leftLayout, testBtn, zeroWait, code2Layout,
	 * about_us, upgrade and goOutV opens its target only after isLoginSuccess returns true.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.leftLayout:
					break;
				case R.id.rightLayout:
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						startActivity(new Intent(getBaseContext(),MessageActivity.class));
					}
					break;
				case R.id.pointLogLayout:
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						// openWebBridgeCommon is given a page title key, with null as the second
						// argument.
						comUtils.openWebBridgeCommon("积分日志",null);
					}
					break;
				case R.id.sign4pointLayout:
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						comUtils.openWebBridgeCommon("签到赚积分",null);
					}
					break;
				case R.id.orderShopLayout:
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						comUtils.openWebBridgeCommon("商城订单",null);
					}
					break;
				case R.id.orderBuyCar:
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						comUtils.openWebBridgeCommon("询价-订单列表",null);
					}
					break;
				case R.id.orderMagCar:
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						comUtils.openWebBridgeCommon("维保-订单列表",null);
					}
					break;
				case R.id.usedCarLayout:
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						comUtils.openWebBridgeCommon("二手车列表",null);
					}
					break;
				// Sends a GET to a fixed address and only logs the response body.
				case R.id.testBtn:
					Log.d("------------testBtn", "-----testBtn---");

					//---------用Volley模拟AJAX-------
					Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, "http://api.carsite.example/open/car-models?id=1088", new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							Log.d("-----volley11-r", response);
						}
					}, new VolleyUtils1(comUtils, null).errorListener);
					VolleyUtils1.getInstance().add(stringRequestByGet);

					break;
				// Opens the web bridge with no login check. The site is Config.ip plus a query
				// string, and "noTitleBar" is "1".
				case R.id.zeroWait:// 0等待
				{
					Intent intent = new Intent(getBaseContext(), WebBridgeActivity.class);
					intent.putExtra("site", Config.ip + "?app_act=mobile/test_zero_wait&go=zerowait/order/list");
					intent.putExtra("noTitleBar", "1");
					startActivity(intent);
				}

					break;
				case R.id.signin:// 签到
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						comUtils.openWebBridge("/?app_act=qd/qd",null);
					}
					break;
				// Opens the scanner screen with no login check and passes a "url" extra.
				case R.id.code2Layout:// 二维码
					Intent intent = new Intent(getBaseContext(), CaptureActivity.class);
					CommonUtils.putExtra(intent, "url", "http://www.baidu.com/");
					startActivity(intent);
					break;
				// Opens the questions screen, clears the local red-dot flag, and posts hongDian
				// with htype 1, hread 1 and the uid. The success handler is empty, so the reply is
				// ignored.
				case R.id.my_ask:// 我的咨询
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						startActivity(myAsk);

						UserInfo.isHongDianQA = "0";

						Properties pdata = new Properties();
						pdata.put("htype", "1");
						pdata.put("hread", "1");
						pdata.put("uid", UserInfo.uid);

						HttpClientUtils.post("method=hongDian", pdata, comUtils, false, new HttpClientUtils.JsonResultHandler() {
							@Override
							public void success(JSONObject jsonObj) {
							}
						});
					}
					break;
				case R.id.friendsHelpLayout:
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this)) {
						comUtils.openWebBridgeCommon("朋友帮选列表",null);
					}
					break;
				case R.id.my_info:// 我的信息
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this))
						startActivity(myInfo);
					break;
				case R.id.password_update:// 修改密码
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this))
						startActivity(passwordUpdate);
					break;
				case R.id.messageTV:// 消息
					if (CommonUtils.isLoginSuccess(MyInfoIndexActivity.this))
						startActivity(new Intent(getBaseContext(),MessageActivity.class));
					break;

				case R.id.about_us:// 关于我们
					startActivity(aboutUs);
					break;
				// Runs the update check with setShowOnNoUpdate(true); any exception it throws is
				// caught and logged.
				case R.id.upgrade:// 版本升级

					try {
						UpdateAppActivity updateAppActivity = new UpdateAppActivity(MyInfoIndexActivity.this);

						updateAppActivity.setShowOnNoUpdate(true);
						updateAppActivity.update();
					} catch (Exception e) {
						e.printStackTrace();
					}

					break;
				// The positive button logs out. It sets the push alias to "guest", logs out of
				// chat, blanks the stored tel and pwd and commits them, clears the request cache
				// and UserInfo, then shows a toast. The negative button passes a null listener.
				case R.id.goOutV:// 退出
					final AlertDialog ad = new AlertDialog(MyInfoIndexActivity.this);
					ad.setTitle("我要退出");
					ad.setMessage("确定要退出当前账户吗？");
					ad.setPositiveButton("退出", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								JPushInterface.setAlias(MyInfoIndexActivity.this.getApplicationContext(), "guest",null);

								com.easemob.chatuidemo.ui.LoginActivity.logout();
								comUtils.putString("tel", "");
								comUtils.putString("pwd", "");
								comUtils.commitPreferences();

								VolleyUtils1.clearCashe();
								UserInfo.clearAll();
								comUtils.showLong("注销成功");
								// Resets the message badge, the tab dot and the sign-in row to
								// their logged-out state, then opens the login screen.
								MyInfoIndexActivity.this.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										rightTV.setVisibility(View.GONE);
										rightIV.setImageResource(R.drawable.icon_message_no);
										MainTabActivity.dianTV.setVisibility(View.GONE);
										signin.setVisibility(View.GONE);

										startActivity(new Intent(getBaseContext(),LoginActivity.class));
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					ad.setNegativeButton("取消", null);
					break;
			}
		}
	};

	/**
	 * Does not call super, so Back switches the host to the first tab instead of finishing this
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		MainTabActivity.btn0.setChecked(true);
		MainTabActivity.mTabHost.setCurrentTab(0);
	}

	@Override
	protected void onPause() {
		super.onPause();
		 // Reports the pause to the analytics library.
		 MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 获取未读消息数（不含聊天室）
	 */
	public int getUnreadMsgCountTotal() {
		// For example, 7 unread messages in all, with 4 of them in one chat room, returns 3.
		int chatroomUnreadMsgCount = 0;
		int unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			if (conversation.getType() == EMConversation.EMConversationType.ChatRoom)
				chatroomUnreadMsgCount = chatroomUnreadMsgCount + conversation.getUnreadMsgCount();
		}
		return unreadMsgCountTotal - chatroomUnreadMsgCount;
	}

}
