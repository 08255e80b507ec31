package com.pelvitix.script.core;

/** Aborts the running script (FormNavigator, after a form reload): no error, ActivityCreator's initScript, invokeEvent and invokeCallback end the script quietly. */
public class ScriptException extends com.pelvitix.script.ScriptException {
}
