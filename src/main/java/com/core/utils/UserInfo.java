package com.core.utils;

/**
 * The logged-in user, filled by CommonUtils.loginAndRegisterResultT2 from the login reply. An empty
 * uid means nobody is logged in. Every field is "" rather than null, because callers compare them
 * with equals and put them into header maps.
 */
public class UserInfo {
	/** USER-ACCESS-TOKEN header value */
	public static String T2_token = "";
	public static String uid = "";
	public static String nickname = "";
	/** avatar URL */
	public static String logo = "";
	/** "1" shows the sign-in row */
	public static String signin = "";
	/** red dot of "my questions" */
	public static String isHongDianQA = "";

	public static String T2_User_id = "";
	public static String T2_User_phone = "";
	public static String T2_User_displayName = "";
	public static String T2_User_realName = "";
	public static String T2_User_gender = "";
	public static String T2_User_birthday = "";
	public static String T2_User_avatarUrl = "";
	public static String T2_User_jpushAlias = "";
	public static String T2_User_credit = "";

	/**
	 * Logout: every field back to "".
	 */
	public static void clearAll() {
		T2_token = "";
		uid = "";
		nickname = "";
		logo = "";
		signin = "";
		isHongDianQA = "";
		T2_User_id = "";
		T2_User_phone = "";
		T2_User_displayName = "";
		T2_User_realName = "";
		T2_User_gender = "";
		T2_User_birthday = "";
		T2_User_avatarUrl = "";
		T2_User_jpushAlias = "";
		T2_User_credit = "";
	}
}
