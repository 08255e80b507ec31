/*
 * Exposes the device sensors to script, using the sensor type name given at construction. dispatch
 * routes command ids: list the supported sensors, start or stop one listener, or return the last
 * three readings. Starting first drops any earlier listener and callback, then maps the name
 * without regard to case onto an Android sensor type and registers a SensorListener. That listener
 * writes each event into values and calls pendingCallback. values, pendingCallback and listener
 * are the state that dispatch and the listener share.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoUtils;

import java.util.List;

/**
 * 传感器
 * 
 */
public final class SensorModule extends ScriptObject {
	static final ScriptObject COMMANDS = new ScriptObject(PROTOTYPE)
			.defineMethod("listAll",new EventTarget(300, 0))
			.defineMethod("start",new EventTarget(301, 1))
			.defineMethod("stop",new EventTarget(302, 1))
			.defineMethod("values",new EventTarget(303, -1));

	@Override
	public final void dispatch(int uniqueId, JsonArray params,
			int paramBeg, int paramLen) {
		switch (uniqueId) {
		// Only five sensor kinds are reported; the rest are skipped, and pos only counts the kept
		// ones, so the array stays dense. A device with an accelerometer, a gyroscope and a light
		// sensor yields two items, at 0 and 1.
		case 300: {
			List<Sensor> listSensor = sensorManager.getSensorList(Sensor.TYPE_ALL);
			JsonArray sensors = new JsonArray();
			int pos = 0;
			for (Sensor sensor : listSensor) {
				ScriptObject item = new ScriptObject(ScriptObject.PROTOTYPE);
				final int type = sensor.getType();
				if (type == Sensor.TYPE_LIGHT) {
					item.put("name", "light");
				} else if (type == Sensor.TYPE_ORIENTATION) {
					item.put("name", "orientation");
				} else if (type == Sensor.TYPE_TEMPERATURE) {
					item.put("name", "temperature");
				} else if (type == Sensor.TYPE_ACCELEROMETER) {
					item.put("name", "accelerometer");
				} else if (type == Sensor.TYPE_GRAVITY) {
					item.put("name", "gravity");
				} else {
					continue;
				}
				item.put("desc", sensor.getName());
				sensors.set(pos++, item);
			}
			params.set(paramBeg, sensors);
			break;
		}
		case 301: {
			// Starting again replaces the current registration, so at most one listener is
			// registered at a time.
			if (listener != null) {
				sensorManager.unregisterListener(listener);
				listener = null;
			}
			pendingCallback = null;
			// The callback is the first argument at paramBeg + 2; if it is not an EventTarget it
			// stays null, and events only update values.
			Object obj = params.getObject(paramBeg + 2);
			if (obj instanceof EventTarget) {
				pendingCallback = (EventTarget) obj;
			}
			final int type;
			if ("light".equalsIgnoreCase(sensorType)) {
				type = Sensor.TYPE_LIGHT;
			} else if ("orientation".equalsIgnoreCase(sensorType)) {
				type = Sensor.TYPE_ORIENTATION;
			} else if ("temperature".equalsIgnoreCase(sensorType)) {
				type = Sensor.TYPE_TEMPERATURE;
			} else if ("accelerometer".equalsIgnoreCase(sensorType)) {
				type = Sensor.TYPE_ACCELEROMETER;
			} else if ("gravity".equalsIgnoreCase(sensorType)) {
				type = Sensor.TYPE_GRAVITY;
			} else {
				// An unknown name writes false and leaves listener null, so a later stop has
				// nothing to unregister.
				AmoUtils.showToast(context, "传感器类型不支持", false);
				params.set(paramBeg, false);
				break;
			}
			try {
				Sensor sensor = sensorManager.getDefaultSensor(type);
				// 注册
				listener = new SensorListener(this);
				sensorManager.registerListener(listener, sensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				params.set(paramBeg, true);
			} catch (Exception e) {
				break;
			}
			break;
		}
		case 302: {
			try {
				// The callback is cleared before unregistering, so an event still being delivered
				// sends nothing to script.
				pendingCallback = null;
				if (listener != null) {
					sensorManager.unregisterListener(listener);
					listener = null;
				}
			} catch (Exception e) {
			}
			break;
		}
		case 303: {
			int ix;
			// Returns a new array of the three stored readings; they are zero until the first
			// event arrives.
			JsonArray numbers = new JsonArray();
			for (ix = 0; ix < 3; ix++) {
				numbers.set(ix, values[ix]);
			}
			params.set(paramBeg, numbers);
			break;
		}
		case 304:
			break;
		default:
			super.dispatch(uniqueId, params, paramBeg, paramLen);
			break;
		}
	}

	/**
	 * Used for toasts and, when it is an ActivityCreator, for delivering sensor callbacks.
	 */
	Context context = null;
	/**
	 * 数据变化回调
	 */
	EventTarget pendingCallback = null;
	/**
	 * 监听
	 */
	SensorListener listener = null;
	/**
	 * 传感器类型
	 */
	String sensorType = "";
	/**
	 * 传感器当前值
	 */
	float[] values = new float[3];
	/**
	 * 传感器管理
	 */
	SensorManager sensorManager;

	/**
	 * name selects the sensor that a later start registers; it is not checked until then.
	 */
	public SensorModule(Context context, String name) {
		super(COMMANDS);
		this.context = context;
		sensorType = name;
		// 获取传感器管理服务
		sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		int ix;
		for (ix = 0; ix < 3; ix++) {
			values[ix] = 0;
		}
	}
}
