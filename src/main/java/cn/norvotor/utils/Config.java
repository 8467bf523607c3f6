/*
 * Loads settings from the resource bundle named config the first time the class is used, and
 * exposes them as static fields. The mode value chooses between two sets of endpoint, token and
 * version keys. Exactly "test" selects the _Test entries, and any other value selects the _Final
 * ones. A missing key or a non-numeric localresourceSize makes the static initializer fail, which
 * shows up as ExceptionInInitializerError on first access.
 */
package cn.norvotor.utils;

import java.util.ResourceBundle;

public class Config {
	public static final String packageName;
	public static final String default3DESKey;
	/**
	 * These fields are not final, so other code can overwrite them after loading.
	 */
	public static String ipImgUrl,ipImgUrlDefaultImg,mode,localresource;
	public static int localresourceSize;
	public static String URLNew, API_ACCESS_TOKEN, URLH5 ,URL ,ip , appVersionName;
	public static final String microphoneShow = "请在网络环境好的地方对着话筒用普通话匀速说话";
	static {  
		ResourceBundle rb = ResourceBundle.getBundle("config");

		packageName = rb.getString("packageName");
		default3DESKey = rb.getString("default3DESKey");
		ipImgUrl = rb.getString("ipImgUrl");
		ipImgUrlDefaultImg = rb.getString("ipImgUrlDefaultImg");
		mode = rb.getString("mode");
		localresource = rb.getString("localresource");
		localresourceSize = Integer.parseInt(rb.getString("localresourceSize"));
		//读取配置文件
		String API_ACCESS_TOKEN_Test = rb.getString("API_ACCESS_TOKEN_Test");
		String URLNew_Test = rb.getString("URLNew_Test");
		String URLH5_Test = rb.getString("URLH5_Test");
		String URL_Test = rb.getString("URL_Test");
		String ip_Test = rb.getString("ip_Test");
		String appVersionName_Test = rb.getString("appVersionName_Test");
		String API_ACCESS_TOKEN_Final = rb.getString("API_ACCESS_TOKEN_Final");
		String URLNew_Final = rb.getString("URLNew_Final");
		String URLH5_Final = rb.getString("URLH5_Final");
		String URL_Final = rb.getString("URL_Final");
		String ip_Final = rb.getString("ip_Final");
		String appVersionName_Final = rb.getString("appVersionName_Final");
		// The comparison is case-sensitive, so "Test" falls through to the _Final values.
		if(mode.equals("test")){
			URLNew = URLNew_Test;
			API_ACCESS_TOKEN = API_ACCESS_TOKEN_Test;
			URLH5 = URLH5_Test;
			URL = URL_Test;
			ip = ip_Test;
			appVersionName = appVersionName_Test;
		}else{
			URLNew = URLNew_Final;
			API_ACCESS_TOKEN = API_ACCESS_TOKEN_Final;
			URLH5 = URLH5_Final;
			URL = URL_Final;
			ip = ip_Final;
			appVersionName = appVersionName_Final;
		}
	} 
	
}
