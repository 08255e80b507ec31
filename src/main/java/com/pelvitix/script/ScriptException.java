package com.pelvitix.script;

/** A script failed; line is the 1-based line in the module sources (0 when unknown). */
public class ScriptException extends RuntimeException {

	int line;

	String sourceText = "";

	public ScriptException() {
	}

	public ScriptException(String message) {
		super(message);
	}

	public int getLine() {
		return line;
	}

	public String getSourceText() {
		return sourceText;
	}
}
