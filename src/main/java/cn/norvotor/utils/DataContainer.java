/*
 * Holds process-wide mutable state as static fields: screen sizes, the user's identity, login and
 * notice flags, and a device id. It also holds the page size and two colour constants. Nothing
 * here synchronises access.
 */
package cn.norvotor.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据容器
 * 
 */
public class DataContainer {
	//demo模式
	public static boolean isTestMode = true;
	//----分页变量
	public static final int PageSize = 20;

	//----屏幕大小
	public static int disWidth = 0;
	public static int disHeight = 0;
	public static int disHeightVisible = 0;
	public static int disWidthMinus = 400;
	public static int disHeightMinus = 400;

	public static String UserID = "";
	public static String UserName = "";
	public static String Name = "";

	public static boolean isLogining = false;
	public static boolean isLoginSuccess = false;
	public static boolean isRefreshedFirst = false;
	//------接收通知
	public static boolean receiveNotice = true;
	//--------devId
	public static String devId = "";
	
	/**
	 * This is an instance field, so each DataContainer object has its own map.
	 */
	public final Map<String, Map<String, String>> selectedMaps = new HashMap<String, Map<String, String>>();

	/**
	 * ARGB values with full alpha (0xFF).
	 */
	public final static int Color_black = 0xFF222222;
	public final static int Color_blue = 0xFF387d98;
}
