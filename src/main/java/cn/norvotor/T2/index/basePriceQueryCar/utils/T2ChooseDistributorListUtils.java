package cn.norvotor.T2.index.basePriceQueryCar.utils;

/**
 * 选择经销商: the region of the last dealer query that found dealers for a series
 * (set by T2CarListDetailActivity), used as the current region when choosing dealers.
 */
public class T2ChooseDistributorListUtils {

	public static String regionCurrent = "";
	public static String regionNameCurrent = "";
}
