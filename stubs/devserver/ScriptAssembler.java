// Stand-in for the server's script compiler: placeholder until the assembler (branch vm) is merged.
package devserver;

public final class ScriptAssembler {
	public static String compile(String listing, String salt) throws Exception {
		throw new Exception("assembler not merged yet");
	}
}
