package cn.norvotor.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Alipay's raw result "resultStatus={9000};result={...};memo={...}". Missing parts read as
 * "". resultStatus "9000" means paid, "8000" waiting for confirmation.
 */
public class PayResult {

	private String resultStatus = "";
	private String result = "";

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		// A value runs from "={" to the "}" that ends the string or precedes the next "key={",
		// so braces and ';' inside result (a signed order string) are kept.
		Matcher m = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|;?$)", Pattern.DOTALL)
				.matcher(rawResult);
		while (m.find()) {
			String key = m.group(1);
			String value = m.group(2);
			if (key.equals("resultStatus")) {
				resultStatus = value;
			} else if (key.equals("result")) {
				result = value;
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
