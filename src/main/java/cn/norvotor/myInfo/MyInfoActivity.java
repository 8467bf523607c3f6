/*
 * Shows the signed-in user's profile screen and lets the user edit fields, log out or replace the
 * avatar. Each resume shows a waiting dialog and, half a second later, fetches user/info with the
 * stored access token, handing the reply to MyInfoUtils. Tapping a field row opens
 * MyInfoModifyActivity with a key and the field's current text, and coming back refetches the
 * profile. The avatar path runs from a picker dialog through the camera or gallery, then a square
 * crop written to a temp file, then onActivityResult, which shows a rounded preview and starts the
 * three-step upload that updates UserInfo.logo.
 */
package cn.norvotor.myInfo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.norvotor.MainTabActivity;
import cn.norvotor.R;
import cn.norvotor.myInfo.utils.MyInfoUtils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.httpclient.HttpClientUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.umeng.analytics.MobclickAgent;
import com.utils.MyActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The switch in onClick handles clicks for the logout row and the editable rows. The back arrow
 * and the avatar row use their own listeners.
 */
public class MyInfoActivity extends MyActivity implements  OnClickListener{

	private String TAG="MyInfoActivity";

	private ImageView back;
	private TextView title;

	private CommonUtils comUtils =null;

	private RelativeLayout name_tl;
	private RelativeLayout sex_tl;
	private RelativeLayout birthday_tl;

	public String id="";
	public String username="";
	public String phone="";
	public String avatarUrl="";
	public String jpushAlias="";
	public String displayName="";

	public String realName="";
	public String birthday="";
	public String gender="";
	public String genderStr="";
	public TextView email_tv;
	public TextView phone_no_tv;
	public TextView name_tv;
	public TextView sex_tv;
	public TextView address_tv;
	public TextView birthday_tv;
	public TextView carNoV;

	public ImageView headPhotoV;

	private View headPhotoRow;

	private Intent intent = null;

	private RelativeLayout nickname_tl;
	private RelativeLayout car_no_rl;
	private LinearLayout goOutV;
	
	public TextView nickname_tv;

	private MyInfoUtils myInfoUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_myinfo_myinfo);
		// comUtils must exist before MyInfoUtils is built, because MyInfoUtils takes it as an
		// argument.
		comUtils =new CommonUtils(this, null);
		myInfoUtils =new MyInfoUtils(comUtils, this);

		Log.d("----camara-","onCreate");

		back=(ImageView) findViewById(R.id.back_iv);
		title=(TextView) findViewById(R.id.title_tv);

		back.setVisibility(View.VISIBLE);
		title.setText("个人信息");

		back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });


		headPhotoV =(ImageView)findViewById(R.id.headPhotoV);
		headPhotoRow =findViewById(R.id.headPhotoRow);
		// The avatar row opens the picture-source dialog instead of going through onClick.
		headPhotoRow.setOnClickListener(headPhoneRowOnClickListener);

		nickname_tl =(RelativeLayout)findViewById(R.id.nickname_tl);

		car_no_rl=(RelativeLayout)findViewById(R.id.car_no_rl);

		nickname_tv=(TextView)findViewById(R.id.nickname_tv);
		email_tv=(TextView)findViewById(R.id.email_tv);
		phone_no_tv=(TextView)findViewById(R.id.phone_no_tv);
		name_tv=(TextView)findViewById(R.id.name_tv);
		sex_tv=(TextView)findViewById(R.id.sex_tv);
		address_tv=(TextView)findViewById(R.id.address_tv);
		birthday_tv=(TextView)findViewById(R.id.birthday_tv);
		carNoV=(TextView)findViewById(R.id.carNoV);

		name_tl =(RelativeLayout)findViewById(R.id.name_tl);
		sex_tl =(RelativeLayout)findViewById(R.id.sex_tl);
		birthday_tl =(RelativeLayout)findViewById(R.id.birthday_tl);
		goOutV=(LinearLayout)findViewById(R.id.goOutV);
		goOutV.setOnClickListener(this);


		nickname_tv.setText("");

		//add click event
		nickname_tl.setOnClickListener(this);
		car_no_rl.setOnClickListener(this);
		address_tv.setOnClickListener(this);
		name_tl.setOnClickListener(this);
		sex_tl.setOnClickListener(this);
		birthday_tl.setOnClickListener(this);

		licenceplate = new Intent(this, LicencePlateActivity.class);


		// Shows the logo URL already held in UserInfo straight away, with defaultface as the
		// placeholder, before any network reply arrives.
		VolleyUtils1.loadImg(UserInfo.logo, headPhotoV,  R.drawable.defaultface);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("UserInfoActivity","onConfigurationChanged");
		// A change to landscape is logged and its orientation field rewritten to portrait before
		// the configuration is handed to super. A portrait change is only logged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			Log.i("UserInfoActivity","横屏");
			newConfig.orientation=Configuration.ORIENTATION_PORTRAIT;
			newConfig.setTo(newConfig);
		}else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			Log.i("UserInfoActivity","竖屏");
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Shows the waiting dialog, then queues the user/info GET 500 ms later through comUtils'
	 * handler. The reply goes to myInfoUtils.jsonHandlerByVolley and errors go to a VolleyUtils1
	 * error listener.
	 */
	public void executeVolley(){
		comUtils.waitingDialogShow();
		comUtils.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,VolleyUtils1.getAbsoluteUrl("user/info"),myInfoUtils.jsonHandlerByVolley,new VolleyUtils1(comUtils, null).errorListener){
					@Override
					public Map<String,String> getHeaders() throws AuthFailureError {
						// The token is put into the shared static header map each time headers are
						// asked for, so the request carries the token held at send time rather
						// than at construction.
						VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
						return VolleyUtils1.getHeaders4String;
					}
				};
				// Caching is off, so each call reads the profile from the server instead of
				// reusing a stored reply.
				stringRequestByGet.setShouldCache(false);
				VolleyUtils1.getInstance().add(stringRequestByGet);
			}
		}, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Because the profile is fetched here and not in onCreate, edits made in
		// MyInfoModifyActivity show up when the user returns.
		executeVolley();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.goOutV:

			final com.utils.dialog.AlertDialog ad =new com.utils.dialog.AlertDialog(this);
			ad.setTitle("我要退出");
			ad.setMessage("确定要退出当前账户吗？");

			ad.setPositiveButton( "退出", new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The logout steps run in order inside one try. If any step throws, the
					// remaining steps, including the switch to LoginActivity, are skipped and only
					// the stack trace is printed.
					try {
						//--------jpush-------------------
						JPushInterface.setAlias(getApplicationContext(),"guest",null);
						//--------huanxin------------------
						com.easemob.chatuidemo.ui.LoginActivity.logout();
						// The saved phone and password are blanked and then committed in one
						// write.
						comUtils.putString("tel", "");
						comUtils.putString("pwd", "");
						comUtils.commitPreferences();
						VolleyUtils1.clearCashe();
						UserInfo.clearAll();

						comUtils.showLong("注销成功");
						// The tab badge is hidden and the login screen started on the UI thread,
						// since these touch views.
						MyInfoActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								MainTabActivity.dianTV.setVisibility(View.GONE);
								MyInfoActivity.this.startActivity(new Intent(getBaseContext(), LoginActivity.class));
								MyInfoActivity.this.finish();
							}
						});
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});

			ad.setNegativeButton("取消",null);
			break;

		case R.id.nickname_tl:
			// Every edit row sends a key naming the field plus the trimmed on-screen value, so the
			// edit screen opens with the current text.
			intent= new Intent(getBaseContext(),MyInfoModifyActivity.class);

			CommonUtils.putExtra(intent,"key","nickname");
			CommonUtils.putExtra(intent,"value",nickname_tv.getText().toString().trim());

			startActivity(intent);
			break;

		case R.id.name_tl:
			intent= new Intent(getBaseContext(),MyInfoModifyActivity.class);

			CommonUtils.putExtra(intent,"key","name");
			CommonUtils.putExtra(intent,"value",name_tv.getText().toString().trim());

			startActivity(intent);
			break;
		case R.id.sex_tl:
			intent= new Intent(getBaseContext(),MyInfoModifyActivity.class);

			CommonUtils.putExtra(intent,"key","sex");
			CommonUtils.putExtra(intent,"value",sex_tv.getText().toString().trim());

			startActivity(intent);
			break;

		case R.id.birthday_tl:
			intent= new Intent(getBaseContext(),MyInfoModifyActivity.class);

			CommonUtils.putExtra(intent,"key","birthday");
			CommonUtils.putExtra(intent,"value",birthday_tv.getText().toString().trim());

			startActivity(intent);
			break;
		}
	}

	//--------------  photoRow ------------------------------
	private String[] menuArr = {"从相册中选取","拍照"};
	/**
	 * Item order matters. Index 0 is the gallery and index 1 the camera, and
	 * menuRowOnClickListener switches on that index. Tapping the camera item gives which = 1,
	 * which equals PHOTOHRAPH.
	 */
	private OnClickListener headPhoneRowOnClickListener =new OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(MyInfoActivity.this);
			builder.setTitle("获取图片");
			builder.setItems(menuArr, menuRowOnClickListener);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// Not cancelable, so the dialog closes only through a list item or the Cancel button,
			// which does nothing else.
			builder.setCancelable(false);
			builder.show();
		}
	};
	
	
	/**
	 * Avatar upload runs as a chain of three requests: fetch an upload URL, post the file there as
	 * "files[0]", then send the returned uuid to user/update-avatar. The waiting dialog opened
	 * here is closed when no upload URL is given, after the upload, and in the last step's
	 * finally block.
	 */
	public void executeVolley4UploadImg(String avatarFilePath){

		comUtils.waitingDialogShow();

		// Step one: a GET to miscellaneous/upload-url carrying the token header.
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("miscellaneous/upload-url"), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.d(TAG, response);
				try {
					JSONObject jsonObject = new JSONObject(response);

					// optString turns a JSON boolean true into "true", so either a boolean or the
					// string "true" passes this check.
					if(jsonObject.optString("success").equals("true")){

						String url = jsonObject.optString("url");


						// Step two: the file is posted as the multipart part files[0] to the URL
						// from step one, with an empty Properties for extra fields.
						HttpClientUtils.postUpload(url, new Properties(),"files[0]",avatarFilePath,comUtils, new HttpClientUtils.JsonResultHandler() {
							@Override
							public void success(String response) {
								try {


									Log.d(TAG, response);

									// The upload reply is read as a JSON array and only its first
									// entry is used. It supplies the uuid sent in step three and
									// the link used for display.
									JSONArray jsonArray = new JSONArray(response);
									JSONObject jsonObject = jsonArray.optJSONObject(0);

									String uuid = jsonObject.optString("uuid");
									String link = jsonObject.optString("link");
									String name = jsonObject.optString("name");

									Map<String, String> params = new HashMap<String, String>();
									// Step three sends only the uuid, under the avatar key, to
									// user/update-avatar.
									params.put("avatar", uuid);

									JSONObject paramsJson = new JSONObject(params);

									JsonRequest<JSONObject> stringRequest = new JsonObjectRequest(
											Request.Method.POST,
											VolleyUtils1.getAbsoluteUrl("user/update-avatar"), paramsJson,
											new Response.Listener<JSONObject>() {
												@Override
												public void onResponse(JSONObject response) {
													try {
														comUtils.showLong(response.optString("message"));

														// The server message is shown in every case. Only
														// when success is true does the local logo switch to
														// the uploaded link and the avatar reload from it.
														if(response.optBoolean("success")){
															UserInfo.logo = link;
															VolleyUtils1.loadImg(UserInfo.logo, headPhotoV,  R.drawable.defaultface);
														}




													} catch (Exception e) {
														e.printStackTrace();
													}finally{
														comUtils.waitingDialogClose();
													}


												}
											}, new VolleyUtils1(comUtils,null
									).errorListener){
										@Override
										public Map<String,String> getHeaders() throws AuthFailureError {
											VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN",UserInfo.T2_token);
											return VolleyUtils1.getHeaders4Json;
										}
									};

									VolleyUtils1.getInstance().add(stringRequest);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void failureLoad(int responseCode, String responseComment) {


								comUtils.showLong(responseComment);

							}
						});




					}else{
						comUtils.showLong("获取图片上传地址失败");
						comUtils.waitingDialogClose();
					}



				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		},

				new VolleyUtils1(comUtils,null
		).errorListener){
			@Override
			public Map<String,String> getHeaders() throws AuthFailureError {
				VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN",UserInfo.T2_token);
				return VolleyUtils1.getHeaders4Json;
			}
		} ;
		VolleyUtils1.getInstance().add(stringRequestByGet);
		
		
		
		

	}
	
	

	/**
	 * Request codes for startActivityForResult. PHOTOHRAPH also equals the camera item's index in
	 * menuArr.
	 */
	private static final int PHOTOHRAPH =1;// 拍照
	private static final int PHOTOZOOM =2; // 缩放
	private static final int PHOTORESOULT =3;// 结果
	private Intent licenceplate;

	@SuppressLint("NewApi")
	private DialogInterface.OnClickListener menuRowOnClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			Intent intent = null;
			switch (which) {
			case PHOTOHRAPH:
				// 拍照
				try {
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes its photo to img1_tmp.jpg in external storage.
					// onActivityResult reads that same path back for cropping.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "img1_tmp.jpg")));
					startActivityForResult(intent, PHOTOHRAPH);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 0:
				// 从相册中选择
				try {
					intent = new Intent(Intent.ACTION_PICK, null);
					// The gallery result comes back as PHOTOZOOM, so the picked image's URI is
					// sent on to the crop screen.
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
					startActivityForResult(intent, PHOTOZOOM);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Name of the temp file that the crop writes and the crop-result branch reads. The upload file
	 * path is also built from this name.
	 */
	private String imgName ="norvotor_header_zoom.jpg";

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		Log.d("----camara-","onActivityResult");

		// A cancelled camera, gallery or crop screen ends here without touching the avatar.
		if (resultCode == RESULT_CANCELED)
			return;

		try {

			// 拍照
			if (requestCode == PHOTOHRAPH) {

				// 设置文件保存路径(这里放在跟目录下)
				File picture = new File(Environment.getExternalStorageDirectory() + "/img1_tmp.jpg");
				startPhotoZoom(Uri.fromFile(picture));
			}

			// Past this point a null data ends handling, so the gallery and crop branches run only
			// when data is present.
			if (data == null)
				return;

			if (requestCode == PHOTOZOOM) {
				startPhotoZoom(data.getData());
			}

			if (requestCode == PHOTORESOULT) {

				try {


					File file = CommonUtils.getTempFile(imgName);
					if(file == null) return;
					FileInputStream fis = new FileInputStream(file);

					Bitmap bm = this.InputStream2Bitmap(fis);
					fis.close();

					ByteArrayOutputStream stream =new ByteArrayOutputStream();
					// The preview is recompressed as JPEG at quality 50 before rounding. The
					// uploaded file is written separately from bm as PNG, so the on-screen copy is
					// the lossy one.
					bm.compress(Bitmap.CompressFormat.JPEG, 50, stream);

					Bitmap bitmapRound = CommonUtils.toRoundCorner(CommonUtils.Bytes2Bimap(stream.toByteArray()), 1000);

					headPhotoV.setImageBitmap(bitmapRound);

					String avatarFilePath=CommonUtils.FilePathTemp + imgName;

					// Writes the PNG bytes of the decoded crop to the upload path, replacing any
					// earlier file of that name, before the upload reads it.
					FileOutputStream fos =new FileOutputStream(avatarFilePath);
					fos.write(Bitmap2Bytes(bm));
					fos.close();

					executeVolley4UploadImg(avatarFilePath);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			super.onActivityResult(requestCode, resultCode, data);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system crop screen on uri with a 1:1 aspect and a 150×150 output. With return-data
	 * false, the result is written to the temp file from getTempFile rather than returned in the
	 * intent, and it comes back as PHOTORESOULT. If getTempFile gives null, no crop starts.
	 */
	public void startPhotoZoom(Uri uri) {

		Log.d("--------", "startPhotoZoom");
		try {
			File file = CommonUtils.getTempFile(imgName);
			if(file == null) return;
			Uri imageUri = Uri.fromFile(file);

			// 裁剪后的图片写入 imageUri
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("scale", true);

			Log.d("--------", "startPhotoZoom E1");
			startActivityForResult(intent, PHOTORESOULT);
			Log.d("--------", "startPhotoZoom E2");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d("--------", "startPhotoZoom E");
	}

	private final static String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * PNG is lossless, so the quality value 100 does not change the bytes produced.
	 */
	public byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	/**
	 * decodeStream returns null when the stream does not hold a decodable image.
	 */
	public Bitmap InputStream2Bitmap(InputStream is) {
		return BitmapFactory.decodeStream(is);
	}

}
