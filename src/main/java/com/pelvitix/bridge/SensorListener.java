package com.pelvitix.bridge;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.pelvitix.ActivityCreator;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

/**
 * Stores each reading in its owner. When a callback is pending, it forwards the reading through
 * the owning activity. Nothing is forwarded if the context is not an ActivityCreator.
 */
final class SensorListener implements SensorEventListener {
	final SensorModule owner;

	SensorListener(SensorModule sensor) {
		owner = sensor;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		int ix;
		// At most the first three values are copied, matching the owner's three-slot array; a
		// light or temperature event carries one, and the other slots keep their last values.
		for (ix = 0; ix < 3 && ix < event.values.length; ix++) {
			owner.values[ix] = event.values[ix];
		}
		if (owner.pendingCallback != null) {
			JsonArray numbers = new JsonArray();
			for (ix = 0; ix < 3; ix++) {
				numbers.set(ix, owner.values[ix]);
			}
			ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
			data.put("name", owner.sensorType);
			data.put( "values", numbers);
			if (owner.context instanceof ActivityCreator) {
				((ActivityCreator) owner.context).invokeCallback(
						owner.pendingCallback, new Object[] { data });
			}
		}
	}
}
