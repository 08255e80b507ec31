package com.pelvitix.script;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Script object: named properties and a prototype chain. Equality and hash code stay identity based
 * (objects are Hashtable keys). A native descriptor (EventTarget(id, argc)) stored under a name is a
 * method (argc >= 0) or a property (argc == -1): reading the property calls dispatch(id, ...), writing
 * it calls dispatch(id + 1, ...) with the value in stack[sp].
 */
public class ScriptObject implements Serializable {

	/** Root prototype; a deserialized copy resolves back to this one. */
	public static final ScriptObject PROTOTYPE = new ScriptObject(null) {
		Object readResolve() {
			return PROTOTYPE;
		}
	};

	/** Parent scope searched for names this object does not hold (scope objects and closures). */
	public ScriptObject scope;

	ScriptObject proto;

	final LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

	/** Primitive held by a wrapper that BridgeValues.toScriptObject made. */
	Object value;

	public ScriptObject(ScriptObject prototype) {
		this.proto = prototype;
	}

	/** Stores a descriptor or value under name; returns this for chaining. */
	public ScriptObject defineMethod(String name, Object value) {
		put(name, value);
		return this;
	}

	/** Native entry point: subclasses handle their ids and pass the rest to super. */
	public void dispatch(int id, JsonArray stack, int sp, int argc) {
	}

	/** Normalizes a property key: an Integer for index keys, otherwise the name. */
	public Object resolveKey(Object key) {
		if (key instanceof Number) {
			double d = ((Number) key).doubleValue();
			if (d >= 0 && d == (int) d)
				return (int) d;
		} else if (key instanceof CharSequence) {
			String s = key.toString();
			if (s.matches("0|[1-9][0-9]{0,8}"))
				return Integer.valueOf(s);
			return s;
		}
		return BridgeValues.asString(key);
	}

	/** Reads the property named by stack[index] into stack[sp]. */
	public void getProperty(JsonArray stack, int index, int sp) {
		Object v = getField(String.valueOf(resolveKey(stack.getAt(index))));
		if (v instanceof EventTarget && ((EventTarget) v).argc == -1)
			dispatch(((EventTarget) v).id, stack, sp, 0);
		else
			stack.set(sp, v);
	}

	/** Writes stack[sp] to the property named by stack[index]. */
	public void setProperty(JsonArray stack, int index, int sp) {
		String name = String.valueOf(resolveKey(stack.getAt(index)));
		Object v = getField(name);
		if (v instanceof EventTarget && ((EventTarget) v).argc == -1)
			dispatch(((EventTarget) v).id + 1, stack, sp, 1);
		else
			put(name, stack.getAt(sp));
	}

	/** Own property or one of the prototype chain, null when absent. */
	public Object getField(String name) {
		for (ScriptObject o = this; o != null; o = o.proto) {
			Object v = o.properties.get(name);
			if (v != null)
				return v;
		}
		return null;
	}

	boolean has(String name) {
		return properties.containsKey(name) || proto != null && proto.has(name);
	}

	public void put(String name, Object value) {
		properties.put(name, value);
	}

	public Object get(String name) {
		return getField(name);
	}

	public String getString(String name) {
		return BridgeValues.asString(get(name));
	}

	public double getNumber(String name) {
		return BridgeValues.asNumber(get(name));
	}

	public int getInt(String name) {
		return (int) getNumber(name);
	}

	public boolean getBoolean(String name) {
		return BridgeValues.asBoolean(get(name));
	}

	public void clear() {
		properties.clear();
	}

	/** Own property names. */
	public Enumeration keys() {
		return Collections.enumeration(properties.keySet());
	}

	public String toJson() {
		return BridgeValues.toJson(this);
	}

	/** Own properties as k=v&amp;... (values not encoded: callers escape "+" themselves). */
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : properties.entrySet())
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(BridgeValues.asString(e.getValue()));
		return sb.toString();
	}

	/** "STRING_PROTOTYPE" for a String wrapper, otherwise "Object". */
	public String getClassName() {
		return value instanceof CharSequence ? "STRING_PROTOTYPE" : "Object";
	}

	@Override
	public String toString() {
		return value != null ? BridgeValues.asString(value) : "[object Object]";
	}
}
