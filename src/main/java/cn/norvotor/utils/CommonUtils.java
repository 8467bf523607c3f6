package cn.norvotor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.norvotor.MyApplication;
import cn.norvotor.answers.WaitingDialogUtils;
import cn.norvotor.myInfo.LoginActivity;
import cn.norvotor.web.WebBridgeActivity;
import cn.norvotor.web.WebBridgeShopActivity;

import com.core.utils.UserInfo;
import com.easemob.chatuidemo.ui.ChatActivity;
import com.utils.dialog.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * The helpers every screen shares. An instance belongs to one screen (activity) and gives its
 * preferences, toasts, dialogs, waiting dialog and the screens it opens; the static members are
 * the extras, the login gate, H5 addresses, images and files, and the list of active activities.
 */
public class CommonUtils {
	public Activity activity;
	/** main-thread handler for postDelayed */
	public Handler handler;

	private SharedPreferences.Editor editor;
	private WaitingDialogUtils waitingDialogUtils;

	public CommonUtils(Activity activity) {
		this(activity, null);
	}

	/**
	 * Every caller passes null as handler: the main-thread handler is made then.
	 */
	public CommonUtils(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
	}

	// ------------------------------------------------------------ application start

	/**
	 * Called by MyApplication.onCreate: a new process has no active activities yet (under
	 * Robolectric each test's new application starts afresh), and the temp directory is made.
	 */
	public static void init(Context context) {
		synchronized (activeActivityList) {
			activeActivityList.clear();
		}
		File dir = context.getExternalCacheDir();
		if (dir == null)
			dir = context.getCacheDir();
		dir = new File(dir, "temp");
		dir.mkdirs();
		FilePathTemp = dir.getAbsolutePath() + File.separator;
	}

	// ------------------------------------------------------------ active activities

	private static final LinkedList<Activity> activeActivityList = new LinkedList<Activity>();

	/**
	 * Puts the activity at the front of the list (the bases call it on create and on resume).
	 */
	public static void addActiveActivity(Activity act) {
		synchronized (activeActivityList) {
			activeActivityList.remove(act);
			activeActivityList.addFirst(act);
		}
	}

	public static void removeActiveActivity(Activity act) {
		synchronized (activeActivityList) {
			activeActivityList.remove(act);
		}
	}

	/**
	 * The activities that are not finishing, the most recently shown first. A copy: callers finish
	 * activities while going through it.
	 */
	public static List<Activity> getActiveActivityList() {
		List<Activity> list = new ArrayList<Activity>();
		synchronized (activeActivityList) {
			for (Activity act : activeActivityList) {
				if (!act.isFinishing())
					list.add(act);
			}
		}
		return list;
	}

	/**
	 * The activity in front, null when there is none.
	 */
	public static Activity getActiveActivity() {
		List<Activity> list = getActiveActivityList();
		return list.isEmpty() ? null : list.get(0);
	}

	// ------------------------------------------------------------ preferences

	private SharedPreferences getPreferences() {
		return activity.getSharedPreferences(Config.packageName + ".main_preferences", Context.MODE_PRIVATE);
	}

	public String getString(String key, String def) {
		return getPreferences().getString(key, def);
	}

	/**
	 * Staged until commitPreferences().
	 */
	public void putString(String key, String value) {
		if (editor == null)
			editor = getPreferences().edit();
		editor.putString(key, value);
	}

	public void commitPreferences() {
		if (editor != null) {
			editor.commit();
			editor = null;
		}
	}

	// ------------------------------------------------------------ extras and JSON

	public static void putExtra(Intent intent, String key, String value) {
		intent.putExtra(key, value);
	}

	/**
	 * A String extra, "" when there is none.
	 */
	public static String getExtra(Intent intent, String key) {
		String value = intent == null ? null : intent.getStringExtra(key);
		return value == null ? "" : value;
	}

	public static void putExtraBoolean(Intent intent, String key, boolean value) {
		intent.putExtra(key, value);
	}

	public static boolean getExtraBoolean(Intent intent, String key, boolean def) {
		return intent == null ? def : intent.getBooleanExtra(key, def);
	}

	/**
	 * The field as a string, "" when it is missing or JSON null (JSONObject.optString gives "null").
	 */
	public static String optString(JSONObject o, String key) {
		if (o == null || o.isNull(key))
			return "";
		return o.optString(key, "");
	}

	// ------------------------------------------------------------ login

	/**
	 * True when a user is logged in. Otherwise it opens LoginActivity itself and gives false.
	 */
	public static boolean isLoginSuccess(Activity activity) {
		if (UserInfo.uid != null && !UserInfo.uid.equals(""))
			return true;
		activity.startActivity(new Intent(activity, LoginActivity.class));
		return false;
	}

	/**
	 * Takes the reply of user/login or user/fast-login, {"token":..,"user":{..}} with the user as
	 * user/info gives it: fills UserInfo and sets the push alias. A reply without a token is a
	 * failed login: its message is shown.
	 */
	public void loginAndRegisterResultT2(String type, JSONObject response) {
		String token = optString(response, "token");
		JSONObject user = response == null ? null : response.optJSONObject("user");
		if (token.equals("") || user == null) {
			String message = optString(response, "message");
			if (message.equals(""))
				message = "login".equals(type) ? "登录失败，请重试" : "注册失败，请重试";
			Log.d("loginAndRegisterResultT2", type + " failed: " + response);
			showLong(message);
			return;
		}
		UserInfo.T2_token = token;
		UserInfo.T2_User_id = optString(user, "id");
		UserInfo.uid = UserInfo.T2_User_id;
		UserInfo.T2_User_phone = optString(user, "phone");
		UserInfo.T2_User_displayName = optString(user, "displayName");
		UserInfo.nickname = UserInfo.T2_User_displayName;
		UserInfo.T2_User_realName = optString(user, "realName");
		UserInfo.T2_User_gender = optString(user, "gender");
		UserInfo.T2_User_birthday = optString(user, "birthday");
		UserInfo.T2_User_avatarUrl = optString(user, "avatarUrl");
		UserInfo.logo = UserInfo.T2_User_avatarUrl;
		UserInfo.T2_User_jpushAlias = optString(user, "jpushAlias");
		UserInfo.T2_User_credit = optString(user, "credit");
		UserInfo.signin = optString(user, "signin");
		Log.d("loginAndRegisterResultT2", type + " uid=" + UserInfo.uid);

		// 推送别名：没有别名的用户由IndexActivity设为游客
		if (!UserInfo.T2_User_jpushAlias.equals(""))
			JPushInterface.setAlias(activity.getApplicationContext(), UserInfo.T2_User_jpushAlias, null);
	}

	// ------------------------------------------------------------ web pages

	/**
	 * Opens url (WebBridgeActivity resolves a relative one under Config.URLH5).
	 */
	public void openWebBridge(String url, String title) {
		Intent intent = new Intent(activity, WebBridgeActivity.class);
		putExtra(intent, "site", url);
		putExtra(intent, "title", title);
		activity.startActivity(intent);
	}

	public void openWebBridgeShop(String url, String title) {
		Intent intent = new Intent(activity, WebBridgeShopActivity.class);
		putExtra(intent, "site", url);
		putExtra(intent, "title", title);
		activity.startActivity(intent);
	}

	/**
	 * Opens the H5 page named name: ya/common?name=<name> under Config.URLH5; the H5 side knows the
	 * page of each name. Without a title the name is the title until the page gives its own.
	 */
	public void openWebBridgeCommon(String name, String title) {
		String encoded;
		try {
			encoded = URLEncoder.encode(name, "UTF-8");
		} catch (Exception e) {
			encoded = name;
		}
		openWebBridge("ya/common?name=" + encoded, title != null ? title : name);
	}

	/**
	 * An H5 address: http(s) URLs as they are, anything else (also with a leading "/", or null)
	 * under Config.URLH5. Applying it again changes nothing.
	 */
	public static String getAbsoluteUrlH5(String url, CommonUtils cu) {
		if (url == null)
			url = "";
		if (url.startsWith("http://") || url.startsWith("https://"))
			return url;
		if (url.startsWith("/"))
			url = url.substring(1);
		return Config.URLH5 + url;
	}

	// ------------------------------------------------------------ toasts and dialogs

	private void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			new Handler(Looper.getMainLooper()).post(r);
	}

	public void showLong(final String msg) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * One button (确定) that closes the dialog and runs ok.
	 */
	public void showDialog(String title, String msg, View.OnClickListener ok) {
		AlertDialog ad = new AlertDialog(activity);
		if (title != null)
			ad.setTitle(title);
		ad.setMessage(msg);
		ad.setPositiveButton("确定", ok);
	}

	/**
	 * Confirm and cancel; both close the dialog, and a null listener only closes it.
	 */
	public void showDialogConfirm1(String title, String msg, String okText, String cancelText,
			View.OnClickListener ok, View.OnClickListener cancel) {
		AlertDialog ad = new AlertDialog(activity);
		if (title != null)
			ad.setTitle(title);
		ad.setMessage(msg);
		ad.setNegativeButton(cancelText, cancel);
		ad.setPositiveButton(okText, ok);
	}

	/**
	 * Shows the waiting dialog on this screen; from any thread, and again while it is open.
	 */
	public void waitingDialogShow() {
		getWaitingDialog().waitingDialogShow();
	}

	public void waitingDialogShow(String msg) {
		getWaitingDialog().waitingDialogShow(msg);
	}

	/**
	 * Safe with no dialog open.
	 */
	public void waitingDialogClose() {
		getWaitingDialog().waitingDialogClose();
	}

	private synchronized WaitingDialogUtils getWaitingDialog() {
		if (waitingDialogUtils == null)
			waitingDialogUtils = new WaitingDialogUtils(activity);
		return waitingDialogUtils;
	}

	/**
	 * The view shows lighter while pressed. The listener lets the touch go on to the click.
	 */
	public static void onTouchChangeBackgroud(View view) {
		onTouchChangeBackgroud(view, view);
	}

	/**
	 * target shows lighter while touchArea is pressed.
	 */
	public static void onTouchChangeBackgroud(final View target, View touchArea) {
		touchArea.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					target.setAlpha(0.6f);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					target.setAlpha(1f);
					break;
				}
				return false;
			}
		});
	}

	/**
	 * The home page calls these as it is shown (voiceClose) and left (voiceOpen); nothing in the
	 * app plays a sound that they would switch.
	 */
	public void voiceOpen() {
	}

	public void voiceClose() {
	}

	// ------------------------------------------------------------ images and files

	/** temp directory, ending with a separator; made by init() */
	public static String FilePathTemp;

	public static byte[] Bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return baos.toByteArray();
	}

	public static Bitmap Bytes2Bimap(byte[] b) {
		if (b == null || b.length == 0)
			return null;
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	public static Bitmap InputStream2Bitmap(InputStream is) {
		return BitmapFactory.decodeStream(is);
	}

	/**
	 * A copy with rounded corners of radius pixels (a radius past half the side gives a circle).
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Loads url into iv through BitmapManager: size (when isUseNewSize), memory cache, round
	 * corners, and the copy on storage that BitmapManager.getFromStorage reads at the next start.
	 */
	public static void loadImgStatic(String url, ImageView iv, Activity act, boolean isUseNewSize, int size,
			boolean loadFromCache, boolean isRoundCorner, int roundPixels, boolean needStorage, boolean getFromStorage) {
		BitmapManager.INSTANCE.loadBitmap(url, iv, size, size, isUseNewSize, loadFromCache, isRoundCorner,
				roundPixels, needStorage, getFromStorage);
	}

	/**
	 * The file name in FilePathTemp (the same file as FilePathTemp + name); null without a temp
	 * directory.
	 */
	public static File getTempFile(String name) {
		if (FilePathTemp == null)
			return null;
		File dir = new File(FilePathTemp);
		if (!dir.exists() && !dir.mkdirs())
			return null;
		return new File(dir, name);
	}

	/**
	 * The file a page asks for as Config.localresource + path: only one under the external storage
	 * or the public Pictures folder (the camera's and the picker's pictures), or under FilePathTemp
	 * (the app's copies of them); any other path, the app's private data among them, throws
	 * FileNotFoundException.
	 */
	public static File getLocalResourceFile(String path) throws IOException {
		File file = new File(path).getCanonicalFile();
		for (String dir : new String[] { Environment.getExternalStorageDirectory().getPath(),
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), FilePathTemp }) {
			if (dir != null && file.getPath().startsWith(new File(dir).getCanonicalPath() + File.separator))
				return file;
		}
		throw new FileNotFoundException(path);
	}

	/**
	 * The file of the image store (kept across starts) for name; null without storage.
	 */
	public static File getStorageFile(String name) {
		Context context = MyApplication.getInstance();
		if (context == null)
			return null;
		File dir = context.getExternalFilesDir("images");
		if (dir == null)
			dir = new File(context.getFilesDir(), "images");
		if (!dir.exists() && !dir.mkdirs())
			return null;
		return new File(dir, name);
	}

	/**
	 * The text after the last "/", never null.
	 */
	public static String getFilenameFromPath(String path) {
		if (path == null)
			return "";
		return path.substring(path.lastIndexOf('/') + 1);
	}

	// ------------------------------------------------------------ device

	/**
	 * The device id sent as deviceno: the same as getIMEI().
	 */
	public String fetchDevId() {
		return getIMEI();
	}

	/**
	 * The IMEI where the platform still gives it; otherwise ANDROID_ID; otherwise an id made once
	 * and kept in the preferences.
	 */
	public String getIMEI() {
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (Exception e) {
			Log.d("getIMEI", "no IMEI: " + e);
		}
		if (id == null || id.equals(""))
			id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.equals("")) {
			id = getString("deviceUUID", "");
			if (id.equals("")) {
				id = UUID.randomUUID().toString();
				putString("deviceUUID", id);
				commitPreferences();
			}
		}
		return id;
	}

	/**
	 * Opens the dialer with the number.
	 */
	public void call1(String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		activity.startActivity(intent);
	}

	public boolean isConn() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ------------------------------------------------------------ customer service

	/**
	 * Opens the customer-service chat for the queue (the page or topic the user came from).
	 */
	public void contactYuncarServicer(String queueName) {
		contactYuncarServicer(queueName, null);
	}

	/**
	 * The same, with msgType (JSON, e.g. {"track":{title,price,img_url}}) as the first message.
	 */
	public void contactYuncarServicer(String queueName, String msgType) {
		Intent intent = new Intent(activity, ChatActivity.class);
		intent.putExtra("userId", "kefu");
		intent.putExtra("toChatNickname", "在线客服（" + queueName + "）");
		intent.putExtra("queueName", queueName);
		if (msgType != null && !msgType.equals(""))
			intent.putExtra("msgtype", msgType);
		intent.putExtra("phone", UserInfo.T2_User_phone);
		intent.putExtra("userNickname", UserInfo.T2_User_displayName);
		activity.startActivity(intent);
	}

	// ------------------------------------------------------------ old form API signature

	/**
	 * The request time: now in milliseconds.
	 */
	public String getNowTime() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * The request signature: Base64 (NO_WRAP) of DESede/ECB/PKCS5Padding over url + nowtime with
	 * Config.default3DESKey (24 bytes).
	 */
	public String va(String url, String nowtime) {
		try {
			SecretKeySpec key = new SecretKeySpec(Config.default3DESKey.getBytes("UTF-8"), "DESede");
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] out = cipher.doFinal((url + nowtime).getBytes("UTF-8"));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			Log.d("va", "sign failed: " + e);
			return "";
		}
	}
}
