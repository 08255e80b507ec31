package com.pelvitix.script;

/**
 * Script array, also the VM's operand stack (see EventTarget). It grows on set; reads past the end
 * give null.
 */
public class JsonArray extends ScriptObject {

	/** Activation names under which the VM stores argument i (read by ArgumentsObject). */
	public static final String[] KEY_NAMES = new String[64];

	static {
		for (int i = 0; i < KEY_NAMES.length; i++)
			KEY_NAMES[i] = String.valueOf(i);
	}

	Object[] items = new Object[8];

	int count;

	public JsonArray() {
		super(PROTOTYPE);
	}

	public void set(int index, Object value) {
		if (index >= items.length) {
			Object[] a = new Object[Math.max(index + 1, items.length * 2)];
			System.arraycopy(items, 0, a, 0, count);
			items = a;
		}
		items[index] = value;
		if (index >= count)
			count = index + 1;
	}

	public Object getAt(int index) {
		return index >= 0 && index < count ? items[index] : null;
	}

	/** The element as the type the caller expects; undefined gives null. */
	@SuppressWarnings("unchecked")
	public <T> T getObject(int index) {
		Object v = getAt(index);
		return (T) (v == BridgeValues.UNDEFINED ? null : v);
	}

	public String getString(int index) {
		return BridgeValues.asString(getAt(index));
	}

	public double getNumber(int index) {
		return BridgeValues.asNumber(getAt(index));
	}

	public int getInt(int index) {
		return (int) getNumber(index);
	}

	public boolean getBoolean(int index) {
		return BridgeValues.asBoolean(getAt(index));
	}

	public int size() {
		return count;
	}

	/** Drops the elements from size on (the VM clears what lies above a native call's arguments). */
	void truncate(int size) {
		for (int i = size; i < count; i++)
			items[i] = null;
		if (size < count)
			count = size;
	}

	/** Removes an element; the later ones shift down. */
	public void remove(int index) {
		if (index < 0 || index >= count)
			return;
		System.arraycopy(items, index + 1, items, index, count - index - 1);
		items[--count] = null;
	}

	/** Inserts an element; the later ones shift up. */
	public void insert(int index, Object value) {
		if (index >= count) {
			set(index, value);
			return;
		}
		set(count, null);
		System.arraycopy(items, index, items, index + 1, count - index - 1);
		items[index] = value;
	}

	public String[] toArray() {
		String[] a = new String[count];
		for (int i = 0; i < count; i++)
			a[i] = BridgeValues.asString(items[i]);
		return a;
	}

	@Override
	public void getProperty(JsonArray stack, int index, int sp) {
		Object key = resolveKey(stack.getAt(index));
		if (key instanceof Integer)
			stack.set(sp, getAt((Integer) key));
		else if ("length".equals(key))
			stack.set(sp, (double) count);
		else
			super.getProperty(stack, index, sp);
	}

	@Override
	public void setProperty(JsonArray stack, int index, int sp) {
		Object key = resolveKey(stack.getAt(index));
		if (key instanceof Integer)
			set((Integer) key, stack.getAt(sp));
		else
			super.setProperty(stack, index, sp);
	}

	@Override
	public String toString() {
		return String.join(",", toArray());
	}
}
