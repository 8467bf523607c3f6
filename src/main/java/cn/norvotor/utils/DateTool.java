/*
 * Converts between Date and string, mostly in yyyy-MM-dd, and counts days relative to today or to
 * month boundaries. Each method builds its own SimpleDateFormat, so no formatter is shared between
 * threads. Several methods get a truncated "now" by formatting the current time and parsing it
 * back, which drops every field the pattern lacks. Depending on the method, a parse failure is
 * either thrown as ParseException or printed and returned as null.
 */
package cn.norvotor.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTool {
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds in a day.
	 */
	private static long MSEC_EVERYDAY = 24 * 60 * 60 * 1000;

	/**
	 * 取得两个日期间的间隔天数
	 * 
	 * @param d1为开始时间
	 * @param d2为后面时间
	 * @return
	 * @throws ParseException
	 */

	public static long getDaysBetween2Date(Date d1, Date d2)
			throws ParseException {
		Calendar calendar1 = Calendar.getInstance();
		calendar1.setTime(d1);

		Calendar calendar2 = Calendar.getInstance();
		calendar2.setTime(d2);

		// Integer division truncates toward zero: a 36-hour gap gives 1, and the same gap reversed
		// gives -1.
		return (calendar2.getTimeInMillis() - calendar1
				.getTimeInMillis())
				/ MSEC_EVERYDAY;
	}

	public static long getDaysBetween2Date(String s1, String s2)
			throws ParseException {
		// Both strings parse to local midnight, so the 1st and the 31st of one month give 30.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		Date d1 = sf.parse(s1);
		Date d2 = sf.parse(s2);
		return getDaysBetween2Date(d1, d2);
	}

	public static long getDaysBetween2Date(Date d, int i)
			throws ParseException {
		Date currentDate = getCurrentDate();
		long count = 0;
		// With i == 1 this counts from d to today, and with i == 2 from today to d; today is
		// midnight from getCurrentDate. Any other i returns 0.
		if (i == 1)
			count = DateTool.getDaysBetween2Date(d, currentDate);// 后一个日期时间减去前一个
		else if (i == 2)
			count = DateTool.getDaysBetween2Date(currentDate, d);// 后一个日期时间减去前一个

		return count;
	}

	/**
	 * 日期转字符串
	 * 
	 * @param d
	 * @return
	 */
	public static String date2String(Date d) {
		if (d != null && !d.equals("")) {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			return sf.format(d);
		} else
			return "";
	}

	/**
	 * 字符串转换成日期
	 * 
	 * @param s
	 * @return
	 */
	public static Date string2Date(String s) {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		// Returns null when s does not parse; the exception is only printed.
		try {
			date = sf.parse(s);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static Date string2Date(String s, String format) {
		SimpleDateFormat sf = new SimpleDateFormat(format);
		Date date = null;
		try {
			date = sf.parse(s);

		} catch (ParseException e) {
			System.out.println(e.toString());
		}
		return date;
	}

	/**
	 * 取得当前系统时间
	 * 
	 * @return
	 */

	public static Date getCurrentDate() {
		Date currentDate = null;
		try {
			// Formatting and parsing back drops the time of day, which gives today at local
			// midnight.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			String strDate = sf.format(now);
			currentDate = sf.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return currentDate;
	}

	public static Date getCurrentDatetime() {
		Date currentDate = null;
		try {
			// Formatting and parsing back truncates the current time to whole seconds.
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String strDate = DateTool.getCurrentDatetimeStr();

			currentDate = sf.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return currentDate;
	}
	
	public static void main(String[] args) throws ParseException{
		System.out.println(DateTool.getCurrentDatetime().getTime());
	}

	public static String getCurrentDatetimeStr() {

		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		Date now = calendar.getTime();
		return sf.format(now);
	}

	public static String getCurrentDateStr() {
		String strDate = null;
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			strDate = sf.format(now);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDate;
	}
	
	public static String getCurrentDateStr1(String formatStr) {
		String strDate = null;
		try {
			// An invalid pattern throws IllegalArgumentException, which the catch turns into a
			// null return.
			SimpleDateFormat sf = new SimpleDateFormat(formatStr);
			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			strDate = sf.format(now);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strDate;
	}


	/**
	 * 一个月份有多少天
	 * 
	 * @param strDate
	 * @return
	 * @throws ParseException
	 */
	public static int getDaysFromMonth(String strDate) throws ParseException {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		Date date = sf.parse(strDate);
		calendar.setTime(date);
		// Moves into the next month, resets to day 1 and steps back one day, which lands on the
		// last day of the input's month. Resetting the day after adding avoids clamping: from the
		// 31st, +1 month, day 1, -1 day returns to the 31st. Any February day in a leap year gives
		// 29.
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.add(Calendar.DATE, -1);
		return calendar.getTime().getDate();
	}

	/**
	 * 本日到月底的天数（含本日）
	 * 
	 * @param strDate
	 * @return
	 * @throws ParseException
	 */
	public static int getDaysBetweenDateToMonthEnd(String strDate)
			throws ParseException {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		Date date = sf.parse(strDate);
		int daysInMonth = getDaysFromMonth(strDate);
		// The count includes today: day 28 of a 30-day month gives 30 - 28 + 1 = 3.
		return daysInMonth - date.getDate() + 1;
	}

	public static String getLastMonth() {
		// The literal -01 fixes the day, so only the shifted year and month matter; in January the
		// month step also rolls the year back.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-01");
		Calendar calendar = Calendar.getInstance();

		Date date = calendar.getTime();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, -1);
		return sf.format(calendar.getTime());

	}

	/**
	 * 取得上月最后一天 日期
	 * 
	 * @return
	 * @throws ParseException
	 */
	public static String getLastMonthDate() throws ParseException {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-01");
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();
		String monthStartStr = sf.format(date);

		Calendar lastDayCalendar = Calendar.getInstance();

		SimpleDateFormat sf1 = new SimpleDateFormat("yyyy-MM-dd");
		Date monthStart = sf1.parse(monthStartStr);
		lastDayCalendar.setTime(monthStart);
		// The parsed string is midnight on the 1st, so one day back is the last day of the
		// previous month, whatever its length.
		lastDayCalendar.add(Calendar.DAY_OF_MONTH, -1);
		return sf1.format(lastDayCalendar.getTime());
	}

	/**
	 * 比较当前时间加上days天后与strDate2的先后
	 * 
	 * @param strDate2
	 * @param days
	 * @return -1：strDate2较晚；1：strDate2较早；0：相同
	 * @throws ParseException
	 */
	public static int getDaysBetweenDateToCurrentDate(String strDate2, int days)
			throws ParseException {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		// date1 keeps the current time of day while date2 is midnight, so the comparison counts
		// hours, not only calendar days.
		Date date1 = calendar.getTime();
		Date date2 = sf.parse(strDate2);
		return date1.compareTo(date2);
	}

	/**
	 * 转换日期格式
	 */
	public static String Str2Str(Object dateStr, String format)
			throws ParseException {
		// Null, empty or all-blank input returns an empty string without parsing.
		if (dateStr != null && !dateStr.toString().trim().equals("")) {
			SimpleDateFormat sf = new SimpleDateFormat(format);

			// Parsing and formatting with one pattern normalises the text: lenient parsing rolls
			// out-of-range fields over, so month 13 becomes January of the next year.
			Date date = sf.parse(dateStr.toString());
			return sf.format(date);
		} else
			return "";
	}

	/**
	 *得到带时分秒毫秒的当前时间戳
	 * 
	 * @return
	 */
	public static java.sql.Timestamp getCurTimestamp() {
		// The .SSS pattern keeps milliseconds.
		return new Timestamp(getCurrentDatetime("yyyy-MM-dd HH:mm:ss.SSS").getTime());

	}
	
	public static Date getCurrentDatetime(String format) {
		Date currentDate = null;
		try {
			// An invalid pattern throws IllegalArgumentException, which is not caught here.
			SimpleDateFormat sf = new SimpleDateFormat(format);
			Calendar calendar = Calendar.getInstance();
			Date now = calendar.getTime();
			String strDate = sf.format(now);

			// Only the fields in format survive: "yyyy-MM-dd" yields midnight today.
			currentDate = sf.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return currentDate;
	}
}
