package com.pelvitix.script.core;

/** Aborts the running script (FormNavigator, after a form reload); caught where script.ScriptException is. */
public class ScriptException extends com.pelvitix.script.ScriptException {
}
