// Stand-in for the Baidu location SDK's LocationClient: it hands on to Android's LocationManager and
// reports the device's last known location (the newest of the enabled providers, GPS only when the
// option opens it) to its listeners on start() and then every scan span, until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location last = null;
			for (String provider : manager.getProviders(true)) {
				Location fix = option.openGps || !LocationManager.GPS_PROVIDER.equals(provider)
						? manager.getLastKnownLocation(provider) : null;
				if (fix != null && (last == null || fix.getTime() > last.getTime()))
					last = fix;
			}
			if (last != null)
				for (BDLocationListener listener : listeners)
					listener.onReceiveLocation(new BDLocation(last));
			if (started && option.scanSpan >= 1000)
				handler.postDelayed(this, option.scanSpan);
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	public boolean isStarted() {
		return started;
	}
}
