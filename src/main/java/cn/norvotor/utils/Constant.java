/*
 * Holds shared user-facing message texts and three distinct integer codes for query kinds: all,
 * more and refresh.
 */
package cn.norvotor.utils;

public class Constant {
	public static final String PullDownView_NoMore = "没有要加载的数据了";
	public static final String PullDownView_NoRecord = "当前无数据";
	public static final String CannotDoMyself = "自己不能查看自己的详情";

	public static final int QueryStatues_ALL = 0;
	public static final int QueryStatues_More = 1;
	public static final int QueryStatues_Refresh = 2;
}
