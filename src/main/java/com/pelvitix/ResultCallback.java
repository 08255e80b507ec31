/*
 * Callback that reports a finished operation's result code, error text, parameters and callback
 * id.
 */
package com.pelvitix;

import com.pelvitix.script.ScriptObject;

public interface ResultCallback
{
	public void onResult(int resultCode, String errorMessage, ScriptObject inParams, String callbackId);
}
