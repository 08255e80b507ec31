package com.pelvitix.script;

import java.io.DataInputStream;
import java.io.IOException;

/** Script function, or a native method/property descriptor (EventTarget(id, argc)). */
public class EventTarget extends ScriptObject {

	/** Function name ("" for the top level and function literals). */
	public String name = "";

	/** Native id and declared argument count (-1: a property); unused by script functions. */
	final int id, argc;

	/** A native method or property descriptor. */
	public EventTarget(int id, int argc) {
		super(PROTOTYPE);
		this.id = id;
		this.argc = argc;
	}

	/** Loads one compiled function. */
	public EventTarget(DataInputStream in, String[] strings) throws IOException {
		super(PROTOTYPE);
		throw new UnsupportedOperationException();
	}

	/** fn bound to a scope (a closure keeps the scope it captured). */
	public EventTarget(EventTarget fn, ScriptObject scope) {
		super(PROTOTYPE);
		this.id = fn.id;
		this.argc = fn.argc;
		this.name = fn.name;
		this.scope = fn.scope != null ? fn.scope : scope;
	}

	/** Calls this function: stack[sp] = this and then the result, stack[sp+1] = callee, arguments from sp+2. */
	public void execute(JsonArray stack, int sp, int argc) {
		throw new UnsupportedOperationException();
	}

	/** A named function the program declares, found before the top level has run; null when none. */
	public EventTarget getFunction(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return "function " + name;
	}
}
