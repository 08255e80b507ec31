package com.pelvitix.script;

/** Native method or property descriptor, as EventTarget(id, argc). */
public class BridgeMethod extends EventTarget {

	public BridgeMethod(int id, int argc) {
		super(id, argc);
	}
}
