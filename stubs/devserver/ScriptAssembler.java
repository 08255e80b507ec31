// Stand-in for the server's script compiler: it assembles a plain text listing of the script VM's
// instructions (com.pelvitix.script.EventTarget documents them and the compiled format) into the
// <script> element text the loaders read. It writes only our own format, with an empty licence block.
//
// Listing syntax, one item per line; ";" starts a comment (not inside a string or a .line text):
//   .entry NAME START LENGTH   entry-table line: module NAME holds source lines START.. (LENGTH lines)
//   .line N [TEXT]             the following instructions belong to source line N (TEXT: its source)
//   .function NAME [PARAMS]    declared function (hoisted; found by getFunction, e.g. onLoad), up to .end
//   .lambda NAME [PARAMS]      function literal, made where `closure NAME` runs (a closure), up to .end
//   .end                       ends the innermost function; blocks nest, the rest is the top level
//   LABEL:                     jump target within its function
//   push VALUE                 number, "string" (\" \\ \n \t \\uXXXX), true, false, null or undefined
//   get [NAME] / set [NAME]    with NAME: the key NAME is pushed first (set takes object, value, key)
//   load/ref/store/var NAME, call N, array N, object N, closure NAME, jmp/jf/jt LABEL, and the
//   operand-less instructions of EventTarget.OPCODES (this args pop dup ret add ... ge)
// A call is written ref f (or: load o, dup, get m), the arguments, call N. Example:
//   .function onLoad
//   .line 2 frm.caption.text = "hi";
//     load frm
//     get caption
//     push "hi"
//     set text
//   .end
package devserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.pelvitix.script.EventTarget;

public final class ScriptAssembler {

	private static final List<String> OPS = Arrays.asList(EventTarget.OPCODES.split(" "));

	/** One function being assembled. */
	private static final class Fn {
		String name = "";
		boolean declared;
		String[] params = {};
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		List<Fn> funcs = new ArrayList<Fn>();
		List<int[]> lines = new ArrayList<int[]>();
		Map<String, Integer> labels = new HashMap<String, Integer>();
		List<Object[]> fixups = new ArrayList<Object[]>(); // {pc, label or function name, listing line, kind}
	}

	private final Map<String, Integer> strings = new LinkedHashMap<String, Integer>();

	private int str(String s) {
		Integer i = strings.get(s);
		if (i == null)
			strings.put(s, i = strings.size());
		return i;
	}

	public static String compile(String listing, String salt) throws Exception {
		return new ScriptAssembler().assemble(listing, salt);
	}

	private String assemble(String listing, String salt) throws Exception {
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		DataOutputStream entryOut = new DataOutputStream(entries);
		int entryCount = 0;
		List<Fn> open = new ArrayList<Fn>();
		Fn top = new Fn();
		open.add(top);
		str("");
		String[] text = listing.split("\r?\n", -1);
		for (int no = 1; no <= text.length; no++) {
			String line = text[no - 1].trim();
			Fn fn = open.get(open.size() - 1);
			try {
				if (line.startsWith(".line")) {
					String[] p = line.split("\\s+", 3);
					fn.lines.add(new int[] { fn.code.size(), Integer.parseInt(p[1]), str(p.length > 2 ? p[2] : "") });
					continue;
				}
				line = stripComment(line);
				if (line.isEmpty())
					continue;
				String[] p = line.split("\\s+", 2);
				String op = p[0], arg = p.length > 1 ? p[1].trim() : null;
				if (op.endsWith(":")) {
					if (fn.labels.put(op.substring(0, op.length() - 1), fn.code.size()) != null)
						throw new Exception("label defined twice");
				} else if (op.equals(".entry")) {
					String[] a = arg.split("\\s+");
					entryOut.writeUTF(a[0]);
					entryOut.writeShort(Integer.parseInt(a[1]));
					entryOut.writeShort(Integer.parseInt(a[2]));
					entryCount++;
				} else if (op.equals(".function") || op.equals(".lambda")) {
					String[] a = arg.split("[\\s,]+");
					Fn f = new Fn();
					f.name = a[0];
					f.declared = op.equals(".function");
					f.params = Arrays.copyOfRange(a, 1, a.length);
					for (String n : a)
						str(n);
					fn.funcs.add(f);
					open.add(f);
				} else if (op.equals(".end")) {
					if (open.size() == 1)
						throw new Exception(".end outside a function");
					finish(open.remove(open.size() - 1));
				} else {
					instruction(fn, op, arg, no);
				}
			} catch (Exception x) {
				throw new Exception("listing line " + no + " (" + text[no - 1].trim() + "): " + (x.getMessage() != null ? x.getMessage() : x.toString()), x);
			}
		}
		if (open.size() > 1)
			throw new Exception("listing: .function " + open.get(open.size() - 1).name + " has no .end");
		finish(top);
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(payload);
		d.writeShort(entries.size() + 2);
		d.writeShort(entryCount);
		entries.writeTo(payload);
		d.writeBytes("aMoFwJs");
		d.writeByte(1);
		d.writeShort(0); // empty licence block: accepted only in remote (tester) mode
		d.writeInt(0); // no embedded data
		d.writeShort(strings.size());
		for (String s : strings.keySet())
			d.writeUTF(s);
		write(d, top);
		byte[] bytes = payload.toByteArray();
		return md5Hex((md5Hex(bytes) + salt).getBytes("utf-8")) + Base64.getEncoder().encodeToString(bytes);
	}

	private void instruction(Fn fn, String op, String arg, int no) throws Exception {
		if (op.equals("push") || op.equals("str") || op.equals("num")) {
			if (arg == null)
				throw new Exception("push needs a value");
			if (arg.startsWith("\"")) {
				emit(fn, "str", str(parseString(arg)));
			} else if (constant(arg) >= OPS.indexOf("null") && constant(arg) <= OPS.indexOf("false")) {
				fn.code.write(constant(arg));
			} else {
				fn.code.write(OPS.indexOf("num"));
				new DataOutputStream(fn.code).writeDouble(Double.parseDouble(arg));
			}
			return;
		}
		int code = OPS.indexOf(op);
		if (code < 0)
			throw new Exception("unknown instruction " + op);
		if ((op.equals("get") || op.equals("set")) && arg != null) {
			emit(fn, "str", str(arg));
			arg = null;
		}
		if (code >= OPS.indexOf("num")) {
			if (arg != null)
				throw new Exception(op + " takes no operand");
			fn.code.write(code);
		} else if (arg == null) {
			throw new Exception(op + " needs an operand");
		} else if (code <= OPS.indexOf("var")) {
			emit(fn, op, str(arg));
		} else if (op.equals("closure") || code >= OPS.indexOf("jmp")) {
			fn.fixups.add(new Object[] { fn.code.size(), arg, no, op });
			emit(fn, op, 0);
		} else {
			emit(fn, op, Integer.parseInt(arg));
		}
	}

	private static int constant(String arg) {
		return OPS.indexOf(arg.equals("undefined") ? "undef" : arg);
	}

	private static void emit(Fn fn, String op, int operand) throws Exception {
		if (operand < 0 || operand > 0xFFFF)
			throw new Exception("operand out of range: " + operand);
		fn.code.write(OPS.indexOf(op));
		fn.code.write(operand >> 8);
		fn.code.write(operand);
	}

	/** Resolves the jumps and closures of a finished function. */
	private static void finish(Fn fn) throws Exception {
		byte[] b = fn.code.toByteArray();
		for (Object[] f : fn.fixups) {
			Integer target = null;
			if ("closure".equals(f[3])) {
				for (int i = 0; i < fn.funcs.size(); i++)
					if (fn.funcs.get(i).name.equals(f[1]))
						target = i;
			} else {
				target = fn.labels.get(f[1]);
			}
			if (target == null)
				throw new Exception("listing line " + f[2] + ": " + ("closure".equals(f[3]) ? "no function " : "no label ") + f[1] + " in " + (fn.name.isEmpty() ? "the top level" : fn.name));
			b[(Integer) f[0] + 1] = (byte) (target >> 8);
			b[(Integer) f[0] + 2] = (byte) (int) target;
		}
		if (b.length > 0xFFFF)
			throw new Exception("function " + fn.name + " is longer than 65535 bytes");
		fn.code.reset();
		fn.code.write(b);
	}

	private void write(DataOutputStream d, Fn fn) throws Exception {
		d.writeByte(fn.declared ? 1 : 0);
		d.writeShort(str(fn.name));
		d.writeByte(fn.params.length);
		for (String p : fn.params)
			d.writeShort(str(p));
		d.writeShort(fn.funcs.size());
		for (Fn f : fn.funcs)
			write(d, f);
		d.writeShort(fn.lines.size());
		for (int[] l : fn.lines)
			for (int v : l)
				d.writeShort(v);
		d.writeShort(fn.code.size());
		fn.code.writeTo(d);
	}

	private static String stripComment(String line) {
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && quoted)
				i++;
			else if (c == '"')
				quoted = !quoted;
			else if (c == ';' && !quoted)
				return line.substring(0, i).trim();
		}
		return line;
	}

	private static String parseString(String s) throws Exception {
		if (s.length() < 2 || !s.endsWith("\""))
			throw new Exception("unterminated string " + s);
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < s.length() - 1; i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				c = s.charAt(++i);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
				} else if (c == 'n' || c == 't') {
					c = c == 'n' ? '\n' : '\t';
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String md5Hex(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data))
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}
}
