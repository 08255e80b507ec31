/*
 * Implements the script engine's value rules in static helpers: string, number and truth
 * conversion, wrapping plain values, and JSON output. toJson recurses through appendJson,
 * unwrapping wrapper objects, writing arrays and objects member by member, and turning dates and
 * byte content into strings that AmoUtils.parseJson reads back.
 */
package com.pelvitix.script;

import android.util.Base64;

import java.util.Map;

/** Conversions between script values and Java values; UNDEFINED is the script value undefined. */
public enum BridgeValues {
	/**
	 * The enum's only constant; compare by identity.
	 */
	UNDEFINED;

	/** Built-in scope above every script's own scope object. */
	private static final ScriptObject GLOBAL = new ScriptObject(ScriptObject.PROTOTYPE);

	@Override
	public String toString() {
		return "undefined";
	}

	public static ScriptObject currentScope() {
		return GLOBAL;
	}

	/** Script ToString; null and undefined give "". */
	public static String asString(Object o) {
		if (o == null || o == UNDEFINED)
			return "";
		if (o instanceof Double || o instanceof Float) {
			double d = ((Number) o).doubleValue();
			// Whole doubles below 1e15 print without a fraction: 3.0 gives "3", 2.5 gives "2.5",
			// and 1e15 gives "1.0E15".
			if (d == (long) d && Math.abs(d) < 1e15)
				return Long.toString((long) d);
		}
		return o.toString();
	}

	/** Script ToNumber; null gives 0, what is no number gives NaN. */
	public static double asNumber(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		if (o instanceof Boolean)
			return (Boolean) o ? 1 : 0;
		if (o instanceof CharSequence) {
			String s = o.toString().trim();
			try {
				// Blank text is 0, " 12 " is 12, "abc" is NaN; undefined is neither a CharSequence
				// nor a Number, so it also gives NaN.
				return s.isEmpty() ? 0 : Double.parseDouble(s);
			} catch (NumberFormatException e) {
			}
		}
		return Double.NaN;
	}

	/** Script truthiness. */
	public static boolean asBoolean(Object o) {
		if (o == null || o == UNDEFINED)
			return false;
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			// 0 and NaN are false; every other number is true.
			return d != 0 && !Double.isNaN(d);
		}
		if (o instanceof CharSequence)
			return ((CharSequence) o).length() > 0;
		// Any other object, even an empty script object, is true.
		return true;
	}

	/** A script object unchanged, null for null or undefined, a wrapper for anything else. */
	public static ScriptObject toScriptObject(Object o) {
		if (o instanceof ScriptObject || o == null || o == UNDEFINED)
			return o instanceof ScriptObject ? (ScriptObject) o : null;
		ScriptObject w = new ScriptObject(ScriptObject.PROTOTYPE);
		w.value = o;
		return w;
	}

	public static Double wrap(int i) {
		return (double) i;
	}

	/** JSON text that AmoUtils.parseJson reads back (dates as "/Date(ms)/", bytes as "new ByteArray('...')"). */
	public static String toJson(Object o) {
		StringBuilder sb = new StringBuilder();
		appendJson(sb, o);
		return sb.toString();
	}

	private static void appendJson(StringBuilder sb, Object o) {
		// A wrapper made by toScriptObject is written as its held value.
		if (o instanceof ScriptObject && ((ScriptObject) o).value != null)
			o = ((ScriptObject) o).value;
		// NaN numbers and functions (EventTarget) become null.
		if (o == null || o == UNDEFINED || o instanceof Number && Double.isNaN(asNumber(o)) || o instanceof EventTarget) {
			sb.append("null");
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(asString(o));
		} else if (o instanceof DateValue) {
			// A time of 1000 ms is written as the quoted string "/Date(1000)/".
			appendJson(sb, "/Date(" + ((DateValue) o).getTime() + ")/");
		} else if (o instanceof ByteContent) {
			byte[] b = ((ByteContent) o).getBytes();
			appendJson(sb, "new ByteArray('" + (b == null ? "" : Base64.encodeToString(b, Base64.NO_WRAP)) + "')");
		} else if (o instanceof JsonArray) {
			JsonArray a = (JsonArray) o;
			sb.append('[');
			for (int i = 0; i < a.size(); i++) {
				if (i > 0)
					sb.append(',');
				appendJson(sb, a.getAt(i));
			}
			sb.append(']');
		} else if (o instanceof ScriptObject) {
			sb.append('{');
			for (Map.Entry<String, Object> e : ((ScriptObject) o).properties.entrySet()) {
				// A comma goes before every entry but the first, since only the first follows '{'
				// directly.
				if (sb.charAt(sb.length() - 1) != '{')
					sb.append(',');
				appendJson(sb, e.getKey());
				sb.append(':');
				appendJson(sb, e.getValue());
			}
			sb.append('}');
		} else {
			String s = o.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
			sb.append('"');
		}
	}
}
