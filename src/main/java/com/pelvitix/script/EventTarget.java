package com.pelvitix.script;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Script function, or a native method/property descriptor (EventTarget(id, argc)).
 *
 * Calling convention: stack[sp] = this, and the result on exit; stack[sp+1] = the callee; arguments
 * from stack[sp+2]. The same JsonArray is the operand stack; a function's operands start above its
 * arguments. A native method call clears what lies above its arguments (missing ones read as null)
 * and calls receiver.dispatch(id, stack, sp, argc).
 *
 * Compiled format (what follows the loader header; big-endian, as DataInputStream reads it):
 *   program  = u16 n, n x UTF (string table), function (the top level)
 *   function = u8 flags (1: declared: hoisted into the scope of the enclosing function, found by
 *              getFunction), u16 name, u8 p, p x u16 parameter name, u16 f, f x function (nested,
 *              by index), u16 k, k x (u16 pc, u16 line, u16 source text) (code from pc on belongs
 *              to that 1-based source line), u16 c, c bytes of code.
 * Names, texts and string literals are indexes into the string table. Each instruction is one
 * opcode byte (its index in OPCODES); opcodes 0-11 take a u16 operand, num an 8-byte double.
 *   str s      push string s                    load s   push variable s
 *   ref s      push the scope object holding variable s, then its value (a call's this and callee)
 *   store s    pop into existing variable s     var s    pop into new variable s of this function
 *   call n     this, callee, n arguments -> result
 *   closure f  push nested function f bound to the current scope (a closure)
 *   array n    n values -> array               object n   n pairs (key, value) -> object
 *   jmp a      jump to code offset a            jf a / jt a   pop, jump if false / true
 *   num d      push number d                    null undef true false this   push that value
 *   args       push the arguments object        get   object key -> value
 *   set        object value key -> (nothing)    pop dup ret (return the top, or undefined at the end)
 *   add sub mul div mod neg not eq ne seq sne lt le gt ge   operators as in JavaScript
 * Variables live in scope objects: a call makes an activation object (parameters by name and
 * argument i under JsonArray.KEY_NAMES[i]) whose scope is the function's; the top level runs in
 * the object it is bound to. A failure throws ScriptException with the line of its instruction.
 */
public class EventTarget extends ScriptObject {

	public static final String OPCODES = "str load ref store var call closure array object jmp jf jt num null undef true false this args get set pop dup ret add sub mul div mod neg not eq ne seq sne lt le gt ge";

	/** Function name ("" for the top level and function literals). */
	public String name = "";

	/** Native id and declared argument count (-1: a property). */
	final int id, argc;

	/** The loaded function whose code this one runs (null for a native descriptor). */
	EventTarget code;

	boolean declared, top;

	String[] strings, params;

	EventTarget[] funcs;

	int[] lines;

	byte[] bytes;

	/** A native method or property descriptor. */
	public EventTarget(int id, int argc) {
		super(PROTOTYPE);
		this.id = id;
		this.argc = argc;
	}

	/** Loads one compiled function; strings is null for the top level, which reads the string table. */
	public EventTarget(DataInputStream in, String[] strings) throws IOException {
		this(0, 0);
		top = strings == null;
		if (top) {
			strings = new String[in.readUnsignedShort()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = in.readUTF();
		}
		this.strings = strings;
		declared = in.readUnsignedByte() == 1;
		name = strings[in.readUnsignedShort()];
		params = new String[in.readUnsignedByte()];
		for (int i = 0; i < params.length; i++)
			params[i] = strings[in.readUnsignedShort()];
		funcs = new EventTarget[in.readUnsignedShort()];
		for (int i = 0; i < funcs.length; i++)
			funcs[i] = new EventTarget(in, strings);
		lines = new int[in.readUnsignedShort() * 3];
		for (int i = 0; i < lines.length; i++)
			lines[i] = in.readUnsignedShort();
		bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		code = this;
	}

	/** fn bound to a scope (a closure keeps the scope it captured). */
	public EventTarget(EventTarget fn, ScriptObject scope) {
		this(fn.id, fn.argc);
		this.code = fn.code;
		this.name = fn.name;
		this.scope = fn.scope != null ? fn.scope : scope;
	}

	/** Calls this function under the calling convention above. */
	public void execute(JsonArray stack, int sp, int argc) {
		if (code == null) {
			ScriptObject receiver = (ScriptObject) stack.getAt(sp);
			stack.set(sp, BridgeValues.UNDEFINED);
			stack.truncate(sp + 2 + argc);
			receiver.dispatch(id, stack, sp, argc);
			return;
		}
		EventTarget f = code;
		ScriptObject act = scope;
		if (!f.top || act == null) {
			act = new ScriptObject(null);
			act.scope = scope;
			for (int i = 0; i < argc || i < f.params.length; i++) {
				Object a = i < argc ? stack.getAt(sp + 2 + i) : BridgeValues.UNDEFINED;
				if (i < f.params.length)
					act.put(f.params[i], a);
				if (i < argc && i < JsonArray.KEY_NAMES.length)
					act.put(JsonArray.KEY_NAMES[i], a);
			}
		}
		for (EventTarget fn : f.funcs)
			if (fn.declared)
				act.put(fn.name, new EventTarget(fn, act));
		byte[] b = f.bytes;
		int t = sp + 1 + argc, pc = 0, at = 0;
		Object r = BridgeValues.UNDEFINED;
		try {
			while (pc < b.length) {
				at = pc;
				int op = b[pc++], operand = op < 12 ? (b[pc++] & 0xFF) << 8 | b[pc++] & 0xFF : 0;
				String n = op < 5 ? f.strings[operand] : null;
				ScriptObject o = op > 0 && op < 4 ? find(act, n) : null;
				switch (op) {
				case 0:
					stack.set(++t, n);
					break;
				case 1:
				case 2:
					stack.set(++t, o);
					if (op == 2)
						stack.set(++t, o);
					stack.set(t + 1, n);
					o.getProperty(stack, t + 1, t);
					break;
				case 3:
					stack.set(t + 1, n);
					o.setProperty(stack, t + 1, t--);
					break;
				case 4:
					act.put(n, stack.getAt(t--));
					break;
				case 5:
					t -= operand + 1;
					Object fn = stack.getAt(t + 1);
					if (!(fn instanceof EventTarget) || ((EventTarget) fn).code == null && !(stack.getAt(t) instanceof ScriptObject))
						throw new ScriptException(fn + " is not a function");
					((EventTarget) fn).execute(stack, t, operand);
					break;
				case 6:
					stack.set(++t, new EventTarget(f.funcs[operand], act));
					break;
				case 7:
					JsonArray a = new JsonArray();
					t -= operand;
					for (int i = 0; i < operand; i++)
						a.set(i, stack.getAt(t + 1 + i));
					stack.set(++t, a);
					break;
				case 8:
					ScriptObject obj = new ScriptObject(PROTOTYPE);
					t -= 2 * operand;
					for (int i = 0; i < operand; i++)
						obj.put(BridgeValues.asString(stack.getAt(t + 1 + 2 * i)), stack.getAt(t + 2 + 2 * i));
					stack.set(++t, obj);
					break;
				case 9:
				case 10:
				case 11:
					if (op == 9 || BridgeValues.asBoolean(stack.getAt(t--)) == (op == 11))
						pc = operand;
					break;
				case 12:
					long bits = 0;
					for (int i = 0; i < 8; i++)
						bits = bits << 8 | b[pc++] & 0xFF;
					stack.set(++t, Double.longBitsToDouble(bits));
					break;
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					stack.set(t + 1, op == 13 ? null : op == 14 ? BridgeValues.UNDEFINED : op == 17 ? stack.getAt(sp) : op == 15);
					t++;
					break;
				case 18:
					ArgumentsObject args = new ArgumentsObject(this, act);
					args.put("length", (double) argc);
					stack.set(++t, args);
					break;
				case 19:
					Object x = stack.getAt(--t);
					if (x instanceof ScriptObject)
						((ScriptObject) x).getProperty(stack, t + 1, t);
					else if (x instanceof CharSequence && "length".equals(stack.getAt(t + 1)))
						stack.set(t, (double) ((CharSequence) x).length());
					else if (x == null || x == BridgeValues.UNDEFINED)
						throw new ScriptException("cannot read " + stack.getAt(t + 1) + " of " + x);
					else
						stack.set(t, BridgeValues.UNDEFINED);
					break;
				case 20:
					t -= 3;
					if (!(stack.getAt(t + 1) instanceof ScriptObject))
						throw new ScriptException("cannot set " + stack.getAt(t + 3) + " of " + stack.getAt(t + 1));
					((ScriptObject) stack.getAt(t + 1)).setProperty(stack, t + 3, t + 2);
					break;
				case 21:
					t--;
					break;
				case 22:
					stack.set(t + 1, stack.getAt(t));
					t++;
					break;
				case 23:
					r = stack.getAt(t);
					pc = b.length;
					break;
				case 29:
					stack.set(t, -BridgeValues.asNumber(stack.getAt(t)));
					break;
				case 30:
					stack.set(t, !BridgeValues.asBoolean(stack.getAt(t)));
					break;
				default:
					Object y = stack.getAt(t--);
					stack.set(t, operate(op, stack.getAt(t), y));
				}
			}
		} catch (ScriptException e) {
			throw f.locate(e, at);
		} catch (RuntimeException e) {
			ScriptException x = new ScriptException(e.toString());
			x.initCause(e);
			throw f.locate(x, at);
		}
		stack.set(sp, r);
	}

	private static ScriptObject find(ScriptObject scope, String name) {
		for (ScriptObject o = scope; o != null; o = o.scope)
			if (o.has(name))
				return o;
		throw new ScriptException(name + " is not defined");
	}

	private static Object operate(int op, Object x, Object y) {
		double a = BridgeValues.asNumber(x), c = BridgeValues.asNumber(y);
		boolean strings = x instanceof CharSequence && y instanceof CharSequence;
		int k = strings ? Integer.signum(x.toString().compareTo(y.toString())) : a < c ? -1 : a > c ? 1 : a == c ? 0 : 2;
		switch (op) {
		case 24:
			return x instanceof CharSequence || y instanceof CharSequence ? BridgeValues.asString(x) + BridgeValues.asString(y) : a + c;
		case 25:
			return a - c;
		case 26:
			return a * c;
		case 27:
			return a / c;
		case 28:
			return a % c;
		case 31:
		case 32:
			return equal(x, y) == (op == 31);
		case 33:
		case 34:
			boolean none = x == null || y == null || x == BridgeValues.UNDEFINED || y == BridgeValues.UNDEFINED;
			return (none ? x == y : kind(x) == kind(y) && equal(x, y)) == (op == 33);
		case 35:
			return k == -1;
		case 36:
			return k == -1 || k == 0;
		case 37:
			return k == 1;
		default:
			return k == 1 || k == 0;
		}
	}

	private static int kind(Object o) {
		return o instanceof Number ? 1 : o instanceof CharSequence ? 2 : o instanceof Boolean ? 3 : 4;
	}

	/** Loose equality: null equals undefined, numbers and strings compare by value, objects by identity. */
	private static boolean equal(Object x, Object y) {
		if (x == y)
			return true;
		if (x == null || y == null || x == BridgeValues.UNDEFINED || y == BridgeValues.UNDEFINED || x instanceof ScriptObject || y instanceof ScriptObject)
			return (x == null || x == BridgeValues.UNDEFINED) && (y == null || y == BridgeValues.UNDEFINED);
		if (x instanceof CharSequence && y instanceof CharSequence)
			return x.toString().equals(y.toString());
		if (kind(x) < 4 && kind(y) < 4)
			return BridgeValues.asNumber(x) == BridgeValues.asNumber(y);
		return x.equals(y);
	}

	/** Gives e the source line of the instruction at pc, unless an inner call already did. */
	private ScriptException locate(ScriptException e, int pc) {
		int line = e.line;
		for (int i = 0; line == 0 && i < lines.length && lines[i] <= pc; i += 3) {
			e.line = lines[i + 1];
			e.sourceText = strings[lines[i + 2]];
		}
		return e;
	}

	/** A named function the program declares, found before the top level has run; null when none. */
	public EventTarget getFunction(String name) {
		if (code != null)
			for (EventTarget f : code.funcs)
				if (f.declared && f.name.equals(name))
					return new EventTarget(f, scope);
		return null;
	}

	/** Fields, then the declared functions (DaemonService reads "svcHandle" before the top level runs). */
	@Override
	public Object getField(String name) {
		Object v = super.getField(name);
		return v != null ? v : getFunction(name);
	}

	@Override
	public String toString() {
		return "function " + name;
	}
}
