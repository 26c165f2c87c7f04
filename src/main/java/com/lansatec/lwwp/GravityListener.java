package com.lansatec.lwwp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** GravityListener
 * Passes the gravity sensor's readings to its listener while resumed (tilt for the wallpaper).
 */
public class GravityListener implements SensorEventListener {

	public interface OnGravityListener {
		void onEvent(SensorEvent event);
	}

	private final SensorManager sensorManager;
	private OnGravityListener listener;

	public GravityListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnEventListener(OnGravityListener listener) {
		this.listener = listener;
	}

	/** Starts listening; does nothing on a device without a gravity sensor. */
	public void resume() {
		if (sensorManager == null)
			return;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (listener != null)
			listener.onEvent(event);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
