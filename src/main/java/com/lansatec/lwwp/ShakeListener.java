package com.lansatec.lwwp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** ShakeListener
 * Listens to the accelerometer while resumed and calls onShake when the phone is shaken: three
 * readings whose force beyond gravity exceeds 1.5 g (|a| above 2.5 g) within one second, each at least
 * 150 ms after the last counted one (one jolt gives several strong readings in a row).
 */
public class ShakeListener implements SensorEventListener {
	private static final float FORCE_THRESHOLD = 1.5f * SensorManager.GRAVITY_EARTH;
	private static final int SHAKE_COUNT = 3;
	private static final long SHAKE_WINDOW_MS = 1000;
	private static final long MIN_GAP_MS = 150;

	public interface OnShakeListener {
		void onShake();
	}

	private final SensorManager sensorManager;
	private OnShakeListener listener;
	private int count = 0;
	private long firstTime = 0;
	private long lastTime = 0;

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	/** Starts listening; does nothing on a device without an accelerometer. */
	public void resume() {
		if (sensorManager == null)
			return;
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void pause() {
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		count = 0;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0], y = event.values[1], z = event.values[2];
		double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		if (force < FORCE_THRESHOLD)
			return;
		long now = event.timestamp / 1000000;
		if (count > 0 && now - lastTime < MIN_GAP_MS)
			return;
		lastTime = now;
		if (count == 0 || now - firstTime > SHAKE_WINDOW_MS) {
			count = 0;
			firstTime = now;
		}
		if (++count >= SHAKE_COUNT) {
			count = 0;
			if (listener != null)
				listener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
