/*
 * Loads the config resource bundle once, when the class is first used, and picks the test or final
 * server URL and access token by the bundle's mode key.
 */
package com.android;

import java.util.ResourceBundle;

public class Config {
	public static String URLNew;
    public static String ipImgUrlDefaultImg;

	public static String API_ACCESS_TOKEN;

	
	static {

		ResourceBundle rb = ResourceBundle.getBundle("config");
		ipImgUrlDefaultImg=rb.getString("ipImgUrlDefaultImg");

		String mode=rb.getString("mode");
		String API_ACCESS_TOKEN_Test=rb.getString("API_ACCESS_TOKEN_Test");
		String URLNew_Test=rb.getString("URLNew_Test");
		String API_ACCESS_TOKEN_Final=rb.getString("API_ACCESS_TOKEN_Final");
		String URLNew_Final=rb.getString("URLNew_Final");

		// Any mode other than exactly "test", including a different case, selects the final
		// values.
		if(mode.equals("test")){
			URLNew=URLNew_Test;
			API_ACCESS_TOKEN=API_ACCESS_TOKEN_Test;
		}else {
			URLNew=URLNew_Final;
			API_ACCESS_TOKEN=API_ACCESS_TOKEN_Final;
		}


	}

}
