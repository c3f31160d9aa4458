package com.fenvetix.mpos.sdk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationUtil {

	public static double getLatitude(Context context) {
		Location l = lastKnown(context);
		return l == null ? 0.0 : l.getLatitude();
	}

	public static double getLongitude(Context context) {
		Location l = lastKnown(context);
		return l == null ? 0.0 : l.getLongitude();
	}

	/** the newest last-known fix of the enabled providers, or null */
	private static Location lastKnown(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			return null;
		}
		return best;
	}
}
