/*
 * Unit tests of the script VM. Each test assembles a text listing with the dev server's
 * ScriptAssembler, skips the header to reach the code, and binds the result to a shared scope. The
 * tests then call functions on a hand-built stack: slot 1 holds the receiver and receives the
 * result, slot 2 holds the function, and the arguments follow. Together they cover native bridge
 * dispatch, closures, the arguments object, and line numbers in script errors.
 */
package com.pelvitix.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Base64;

import org.junit.Test;

import devserver.ScriptAssembler;

public class ScriptVmTest {

	/** A bridge: method add(n) (id 1) and property value (ids 2 read, 3 write). */
	static final class Counter extends ScriptObject {
		/**
		 * Maps the script names "add" and "value" to dispatch ids; both the read id 2 and the
		 * write id 3 reach the one "value" entry.
		 */
		static final ScriptObject TABLE = new ScriptObject(PROTOTYPE)
				.defineMethod("add", new EventTarget(1, 1)).defineMethod("value", new EventTarget(2, -1));
		double value;

		Counter() {
			super(TABLE);
		}

		@Override
		public void dispatch(int id, JsonArray s, int sp, int argc) {
			// The result goes in slot sp and the first argument is at sp+2. For example, with
			// value 5, add(2) stores 7 in both the field and s[sp]. Any other id goes on to
			// ScriptObject's own handling.
			if (id == 1)
				s.set(sp, value += s.getNumber(sp + 2));
			else if (id == 2)
				s.set(sp, value);
			else if (id == 3)
				value = s.getNumber(sp);
			else
				super.dispatch(id, s, sp, argc);
		}
	}

	final ScriptObject scope = new ScriptObject(ScriptObject.PROTOTYPE);

	/** Assembles a listing, reads it back past the header as ActivityCreator.loadScript does, binds it to scope. */
	EventTarget load(String listing) throws Exception {
		// The compiled text has its first 32 characters dropped before Base64 decoding. Then three
		// length-prefixed blocks are skipped: a short length plus 8 more bytes, a short length,
		// and an int length.
		byte[] b = Base64.getDecoder().decode(ScriptAssembler.compile(listing, "aMo").substring(32));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		in.skipBytes(in.readUnsignedShort() + 8);
		in.skipBytes(in.readUnsignedShort());
		in.skipBytes(in.readInt());
		return new EventTarget(new EventTarget(in, null), scope);
	}

	/** Calls fn as ActivityCreator.invokeCallback does; returns the stack (result in slot 1). */
	JsonArray run(EventTarget fn, Object... args) {
		EventTarget bound = new EventTarget(fn, scope);
		JsonArray s = new JsonArray();
		s.set(0, scope);
		s.set(1, scope);
		s.set(2, bound);
		for (int i = 0; i < args.length; i++)
			s.set(i + 3, args[i]);
		// Executing at sp 1 with the argument count puts the first argument at slot 3 (sp+2) and
		// leaves the result in slot 1.
		bound.execute(s, 1, args.length);
		return s;
	}

	@Test
	public void callsNativeMethodAndReadsAndWritesNativeProperty() throws Exception {
		Counter c = new Counter();
		scope.defineMethod("c", c);
		// The listing sets c.value to 5, calls c.add(2) into r, and returns r == 7 && c.value ==
		// 7. If r is not 7, jf jumps to end and returns false.
		JsonArray s = run(load("load c\npush 5\nset value\n"
				+ "load c\ndup\nget add\npush 2\ncall 1\nvar r\n"
				+ "load r\npush 7\neq\ndup\njf end\npop\nload c\nget value\npush 7\neq\nend:\nret"));
		assertTrue(s.getBoolean(1));
		assertEquals(7, c.value, 0);
	}

	@Test
	public void closureKeepsItsVariablesWhenCalledLater() throws Exception {
		EventTarget main = load(".function make start\nload start\nvar n\n"
				+ ".lambda inc step\nload n\nload step\nadd\nstore n\nload n\nret\n.end\n"
				+ "closure inc\nret\n.end");
		// make(10) returns inc with n captured as 10. inc(5) gives 15 and stores it in n, so
		// inc(1) then gives 16.
		EventTarget inc = (EventTarget) run(main.getFunction("make"), 10).getAt(1);
		assertEquals(15, run(inc, 5).getNumber(1), 0);
		assertEquals(16, run(inc, 1).getNumber(1), 0);
	}

	@Test
	public void argumentsObjectReadsTheCallsArguments() throws Exception {
		EventTarget main = load(".function count\nargs\nget length\nargs\npush 1\nget\nadd\nret\n.end");
		// With arguments ("a", 4, 6), length 3 plus arguments[1], which is 4, gives 7.
		assertEquals(7, run(main.getFunction("count"), "a", 4, 6).getNumber(1), 0);
	}

	@Test
	public void failingScriptNamesItsLine() throws Exception {
		EventTarget main = load(".entry main 1 5\n.function f\n.line 3 return o.x;\npush null\nget x\nret\n.end\n"
				+ ".line 5 f();\nref f\ncall 0");
		try {
			run(main);
			fail();
		} catch (ScriptException e) {
			assertEquals(3, e.getLine());
			assertEquals("return o.x;", e.getSourceText());
		}
	}
}
