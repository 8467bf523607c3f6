/*
 * Computes the great-circle distance between two points with the haversine formula on a sphere of
 * radius 6,378,137 m, and returns it in kilometres as a string. Each point takes longitude before
 * latitude.
 */
package cn.norvotor.utils;

import java.math.BigDecimal;

public class Distance {
	private final static double EARTH_RADIUS = 6378137.00;

	public static void main(String[] args) {
		double lo1 = 108.900000;
		double la1 = 34.100000;
		double lo2 = 115.464806;
		double la2 = 38.873891;
		System.out.println("经纬度结果:" + getDistance(lo1, la1, lo2, la2));
		System.out.println("经纬度结果:" + getDistance(0.0, 0.0, 0.0, 0.0));

	}

	public static String getDistance(double longitude1, double latitude1, double longitude2, double latitude2) {
		double Lat1 = rad(latitude1);
		double Lat2 = rad(latitude2);
		double a = Lat1 - Lat2;
		double b = rad(longitude1) - rad(longitude2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(Lat1) * Math.cos(Lat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to 0.1 mm, then to 0.1 km; a result of 0 switches to three decimals, so 30 m
		// gives "0.03".
		s = Math.round(s * 10000) / 10000.0;
		BigDecimal distanceBig = new BigDecimal(s / 1000);
		double distancef = distanceBig.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
		if (distancef == 0) {
			distancef = distanceBig.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
		}

		return String.valueOf(distancef);
	}

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}
}
