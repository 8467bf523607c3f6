package cn.norvotor;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import cn.norvotor.utils.CommonUtils;

/**
 * The application: the Volley context (VolleyUtils1 reads getInstance() when it loads) and the
 * current location. The location comes from the platform LocationManager: the newest last known
 * location of any provider, and the updates of the enabled providers while the app runs. Without
 * a fix getLocation() is "" and getLat()/getLng() are "0".
 */
public class MyApplication extends Application {
	private static MyApplication instance;

	private LocationManager locationManager;
	/** the last update received, if any */
	private Location location;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		CommonUtils.init(this);
		startLocation();
	}

	private void startLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 60 * 1000, 50, locationListener);
			}
		} catch (SecurityException e) {
			// the location permission is not granted (yet): the last known location is still asked
			// for each time a getter runs
			Log.d("MyApplication", "location updates: " + e);
		}
	}

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location l) {
			location = l;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * The newest of the last update and the last known locations of all providers; null without a fix.
	 */
	private Location currentLocation() {
		Location best = location;
		try {
			for (String provider : locationManager.getProviders(false)) {
				Location l = locationManager.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			Log.d("MyApplication", "last known location: " + e);
		}
		return best;
	}

	/**
	 * "lng,lat" of the current fix, "" without one.
	 */
	public String getLocation() {
		Location l = currentLocation();
		if (l == null)
			return "";
		return l.getLongitude() + "," + l.getLatitude();
	}

	public String getLat() {
		Location l = currentLocation();
		return l == null ? "0" : String.valueOf(l.getLatitude());
	}

	public String getLng() {
		Location l = currentLocation();
		return l == null ? "0" : String.valueOf(l.getLongitude());
	}
}
