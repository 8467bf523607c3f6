/*
 * Drives the personal-info screen under Robolectric against the app's test server. setUp logs in
 * as 13800000000, opens the screen from the 我的 tab and waits for the server's profile to fill it,
 * and each test then works on the screen held in info. The avatar tests go through the menu in
 * choose and answer each screen the app starts with receiveResult. They end in cropAndUpload,
 * which writes the solid-colour images the camera and crop screens would write, then reads the
 * kept avatar back from the server.
 */
package cn.norvotor.myInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.AppHost;
import cn.norvotor.MainTabActivity;
import cn.norvotor.myInfo.utils.MyInfoUtils;
import cn.norvotor.utils.CommonUtils;

import com.core.utils.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** MyInfoActivity (个人信息), reached from the "我的" tab once logged in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyInfoActivityTest {

	/**
	 * The personal-info screen that setUp opens; the helpers and tests read and tap it.
	 */
	Activity info;

	@Before
	public void setUp() {
		AppHost.reset();
		AppHost.startServer();
		// main is kept because the 我的 tab is reached through it once the login screen is done.
		MainTabActivity main = (MainTabActivity) AppHost.follow(new Intent(AppHost.app(), MainTabActivity.class));
		Activity login = AppHost.follow(new Intent(AppHost.app(), LoginActivity.class));
		AppHost.tap(login, "topRadioButton2");
		LoginActivityTest.type(login, "phoneNo_et", "13800000000");
		LoginActivityTest.type(login, "password_et", "123456");
		LoginActivityTest.login(login);
		AppHost.current();
		AppHost.tap(main, "mainTabBtn3");
		AppHost.tap(AppHost.tabChild(main), "my_info");
		// waitStarted(0) hands back the intent the my_info tap started, and follow turns it into
		// the running screen.
		info = AppHost.follow(AppHost.waitStarted(0));
		// The profile arrives from the server after the screen opens, so the tests only start once
		// the nickname reads 小诺.
		AppHost.run(3000, () -> text("nickname_tv").equals("小诺"));
	}

	/**
	 * Reads the shown text of the info view with the given id name, as the profile fields are
	 * checked.
	 */
	String text(String id) {
		return ((TextView) AppHost.find(info, id)).getText().toString();
	}

	@Test
	public void theProfileComesFromTheServerAndEachFieldOpensItsEditScreen() {
		assertEquals("13800000000", text("phone_no_tv"));
		assertEquals("张明", text("name_tv"));
		assertEquals("男", text("sex_tv"));
		assertEquals("1990-05-20", text("birthday_tv"));
		// Each row is the tapped row id, then the key and value the edit screen must receive, so
		// one loop checks that every field hands its current value to MyInfoModifyActivity.
		String[][] rows = { { "nickname_tl", "nickname", "小诺" }, { "name_tl", "name", "张明" }, { "sex_tl", "sex", "男" },
				{ "birthday_tl", "birthday", "1990-05-20" } };
		for (String[] row : rows) {
			AppHost.tap(info, row[0]);
			// waitStarted(0) takes the intent that tap started; a row that started nothing would
			// give null and fail on getComponent.
			Intent edit = AppHost.waitStarted(0);
			assertEquals(MyInfoModifyActivity.class.getName(), edit.getComponent().getClassName());
			assertEquals(row[1], CommonUtils.getExtra(edit, "key"));
			assertEquals(row[2], CommonUtils.getExtra(edit, "value"));
		}
	}

	@Test
	public void aProfileWithoutAGenderFillsTheOtherFields() {
		// Feeds a profile straight into the handler of a fresh MyInfoUtils bound to this screen,
		// with no server call; gender is empty, and the other fields must still take the new
		// values, which differ from the seeded ones so the change is visible.
		new MyInfoUtils(new CommonUtils(info), (MyInfoActivity) info).jsonHandlerByVolley
				.onResponse("{displayName:'诺诺',phone:'13800000000',realName:'张明明',gender:'',birthday:'1990-05-21'}");
		assertEquals("诺诺", text("nickname_tv"));
		assertEquals("张明明", text("name_tv"));
		assertEquals("1990-05-21", text("birthday_tv"));
	}

	@Test
	public void anAlbumPictureIsCroppedAndUploadedAsTheAvatar() throws Exception {
		// The album file sits in the public Pictures folder and is a 400 px blue square, so its
		// colour can be recognised in the uploaded avatar.
		File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "car.png");
		picture.getParentFile().mkdirs();
		write(picture, 400, Color.BLUE);

		Intent pick = choose("从相册中选取");
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(info).receiveResult(pick, Activity.RESULT_CANCELED, null); // the user changed their mind
		// A cancelled pick must start no crop screen.
		assertNull(AppHost.waitStarted(0));

		pick = choose("从相册中选取");
		// The gallery answers with the file's Uri as data, which must reach the crop screen
		// unchanged.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		cropAndUpload(Uri.fromFile(picture), Color.BLUE);
	}

	@Test
	public void aPhotoIsCroppedAndUploadedAsTheAvatar() throws Exception {
		Intent camera = choose("拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera request carries the Uri where the photo must be written; the result comes
		// back OK with no data, so the app must find the photo by that Uri alone.
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(new File(photo.getPath()), 600, Color.GREEN); // the camera app writes the photo there
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		cropAndUpload(photo, Color.GREEN);
	}

	/** Taps the avatar row and picks the menu item; returns what it starts. */
	Intent choose(String item) {
		AppHost.tap(info, "headPhotoRow");
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The menu lists 从相册中选取 at position 0 and 拍照 at 1; the assertion checks the label at the
		// index about to be clicked.
		assertEquals(item, menu.getItems()[item.equals("拍照") ? 1 : 0].toString());
		menu.clickOnItem(item.equals("拍照") ? 1 : 0);
		// The intent the menu item started: the gallery pick or the camera capture.
		return AppHost.waitStarted(0);
	}

	/** Plays the device's crop screen for the image, then checks the server keeps the 150 px avatar. */
	void cropAndUpload(Uri image, int color) throws Exception {
		// After a pick or a photo the app must start the system crop action on that same image.
		Intent crop = AppHost.waitStarted(0);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(image, crop.getData());
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The crop result is written at the size the intent asks for in outputX, in the test's
		// colour, to the crop's EXTRA_OUTPUT.
		write(new File(out.getPath()), crop.getIntExtra("outputX", 0), color);
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());
		// The upload runs in the background; the success toast is waited for up to 10 s and then
		// asserted, so a timeout fails here.
		AppHost.run(10000, () -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("头像修改成功", ShadowToast.getTextOfLatestToast());

		// UserInfo.logo holds the avatar address after the upload; downloading it checks what the
		// server stored, not what the app shows.
		InputStream in = new URL(UserInfo.logo).openStream();
		Bitmap kept = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(150, kept.getWidth());
		// The written images are one solid colour and PNG is lossless, so the centre pixel (75,
		// 75) of the 150 px avatar must be exactly that colour.
		assertEquals(color, kept.getPixel(75, 75));
	}

	static void write(File file, int size, int color) throws Exception {
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void logoutClearsTheUserAndOpensTheLoginScreen() {
		AppHost.tap(info, "goOutV");
		// 退出 is the confirm button of the logout dialog; the helper clicks the button with exactly
		// that label.
		MyInfoIndexActivityTest.tapDialogButton("退出");
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", UserInfo.uid);
		assertTrue(info.isFinishing());
		// dianTV is MainTabActivity's static badge view; logout must hide it.
		assertEquals(View.GONE, MainTabActivity.dianTV.getVisibility());
		assertEquals(LoginActivity.class.getName(), AppHost.waitStarted(0).getComponent().getClassName());
	}
}
