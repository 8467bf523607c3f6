/*
 * Keeps share content in fields, and on each showShare call builds a new OnekeyShare panel from
 * them and shows it over the activity. Setters affect only panels shown after they are called. The
 * short-message platform stays hidden unless showShortMessage(true) was set. When it is used, the
 * customize callback swaps in the short-message text and clears the images. hidden() closes the
 * latest panel.
 */
package cn.norvotor.utils;

import android.app.Activity;
import android.util.Log;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.twitter.Twitter;

public class ShareSDKShow {
	private PlatformActionListener platformActionListener;
	private Activity activity;
	private String text = "示例应用";
	private String title = "示例应用";
	/**
	 * Read from Config at construction; setImageUrl keeps this value when given null or an empty
	 * string.
	 */
	private String imageUrl = Config.ipImgUrlDefaultImg;
	private String url = "http://www.sample-portal.example";
	private String titleUrl = "http://www.sample-portal.example";
	private boolean showShortMessage = false;
	private String textShortmessage = "示例应用shortmessge";
	/**
	 * Holds the last panel built, so hidden() can reach it; it stays null before the first
	 * showShare.
	 */
	OnekeyShare oks = null;
	
	public ShareSDKShow(Activity activity){
		this.activity = activity;
	}
	
	public void showShortMessage(boolean showShortMessage){
		this.showShortMessage = showShortMessage;
	}
	
	public void setTextShortmessage(String textShortmessage){
		this.textShortmessage = textShortmessage;
	}
	public void showShare(boolean silent,String platform,boolean captureView) {
		oks = new OnekeyShare();
		// title标题，微信、QQ和QQ空间等使用
		oks.setTitle(title);
		// titleUrl QQ和QQ空间跳转链接
		oks.setTitleUrl(titleUrl);
		// text是分享文本，所有平台都需要这个字段
		oks.setText(text);
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite("示例应用");
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl(url);

		// imagePath是图片的本地路径，Linked-In以外的平台都支持此参数
		oks.setImagePath("");
		 // imageUrl是图片的网络路径，新浪微博、人人网、QQ空间和Linked-In支持此字段
		oks.setImageUrl(imageUrl);
		// url在微信、Facebook等平台中使用
		oks.setUrl(url);
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment(title + " http://www.sample-portal.example");
		// venueName仅在Foursquare分享时使用
		oks.setVenueName("示例应用");
		// venueDescription仅在Foursquare分享时使用
		oks.setVenueDescription(title);
		oks.setSilent(silent);
		// A null platform leaves the platform unset on the panel.
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.setDialogMode();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize(); 
		// The listener is attached only if setCallback ran before this call.
		if(platformActionListener!=null)
			oks.setCallback(platformActionListener);
		
		if(!showShortMessage)
			oks.addHiddenPlatform(ShortMessage.NAME);
		// 自定义短信平台的分享内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo(this.textShortmessage));

		// 显示分享面板
		oks.show(activity);
	}
	
	public void hidden(){
		if(oks!=null)
			oks.hidden();
	}
	
	public void setCallback(PlatformActionListener platformActionListener){
		this.platformActionListener = platformActionListener;
	}

	// 去自定义不同平台的字段内容
	public class ShareContentCustomizeDemo implements
			ShareContentCustomizeCallback {
		private String text;
		public ShareContentCustomizeDemo(String text){
			this.text = text;
		}
		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			Log.d("-----YC_Share", "onComplete onCancel onError...." + paramsToShare);
			Log.d("-----setCallback", "onComplete onCancel onError...." + paramsToShare);
			Log.d("----platform.getName()1",platform.getName());
			Log.d("----platform.getName()2",Twitter.NAME);
			// Only the short-message platform changes; every other platform keeps the parameters
			// built in showShare.
			if(ShortMessage.NAME.equals(platform.getName())) {
				paramsToShare.setText(text);
				paramsToShare.imagePath = "";
				paramsToShare.setImageUrl("");
			}
		}
	}


	public void setText(String text) {
		this.text = text;
	}


	public void setTitle(String title) {
		this.title = title;
	}


	public void setImageUrl(String imageUrl) {
		if(imageUrl!=null&&!imageUrl.equals(""))
			this.imageUrl = imageUrl;
	}


	public void setUrl(String url) {
		this.url = url;
	}


	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}
}
