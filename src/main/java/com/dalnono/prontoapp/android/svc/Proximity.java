/*
 * Tracks the proximity sensor during a call and holds a screen-off wake lock while tracking is on.
 * setLock starts listening and holding the lock, releaseLock stops both, and each sensor reading
 * is turned into a near/far flag that is broadcast through Core.
 */
package com.dalnono.prontoapp.android.svc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

public class Proximity implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor proximitySensor;
	private PowerManager.WakeLock proximityWakeLock;

	private boolean proximitySensorTracked = false;

	/**
	 * Readings below this distance, in the sensor's units, count as near.
	 */
	private static final float PROXIMITY_THRESHOLD = (float) 5.0;

	public Proximity(Context ctx) {
		PowerManager pm =
			(PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// turns the screen off while something is near the sensor
		proximityWakeLock =
			pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Pronto:proximity");
		sensorManager =
			(SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		boolean near = false;
		if(proximitySensorTracked) {
			float distance = event.values[0];
			// The maximum-range check matters for sensors whose far reading is below the
			// threshold; for example, with a range of 5.0 a reading of 5.0 fails both checks,
			// while with a range of 3.0 a reading of 3.0 fails only this one.
			if(distance >= 0.0 && distance < PROXIMITY_THRESHOLD &&
				distance < event.sensor.getMaximumRange()) {
				near = true;
			}
			Core.broadcastProximityChanged(near);
		}
	}

	/**
	 * The wake lock is acquired only if not already held, so repeated calls do not stack
	 * acquisitions.
	 */
	void setLock() {
		if(proximityWakeLock!=null && !proximityWakeLock.isHeld()) {
			proximityWakeLock.acquire();
		}
		sensorManager.registerListener(
			this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		proximitySensorTracked = true;
	}

	void releaseLock() {
		if(proximityWakeLock!=null && proximityWakeLock.isHeld()){
			proximityWakeLock.release();
		}

		// The flag guards unregistering and also stops onSensorChanged from broadcasting if an
		// event arrives late.
		if(proximitySensorTracked){
			proximitySensorTracked = false;
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor,int accuracy) {}

	void close() {
		releaseLock();
	}
}
