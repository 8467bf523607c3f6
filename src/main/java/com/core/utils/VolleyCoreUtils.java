package com.core.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The two header maps every request shares. VolleyUtils and VolleyUtils1 add API-ACCESS-TOKEN to
 * them, and requests add USER-ACCESS-TOKEN before returning them from getHeaders(); the String map
 * also goes with WebView page loads. They are plain HashMaps because a token may be null.
 * Content-Type is left to each request (JsonRequest sets its own body type).
 */
public class VolleyCoreUtils {
	public static Map<String, String> getHeaders4Json = new HashMap<String, String>();
	public static Map<String, String> getHeaders4String = new HashMap<String, String>();
}
