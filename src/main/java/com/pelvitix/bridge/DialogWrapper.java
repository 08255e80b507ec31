/*
 * Lets scripts close, hide or show a dialog. close dismisses the dialog through the
 * ActivityCreator and drops the reference, so any later hide or show does nothing.
 */
package com.pelvitix.bridge;

import android.app.Dialog;

import com.pelvitix.ActivityCreator;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class DialogWrapper extends ScriptObject {
	static final ScriptObject FUNCTIONS = 
		new ScriptObject(PROTOTYPE)
		.defineMethod("close", new EventTarget(300,0))
		.defineMethod("hide", new EventTarget(301,0))
		.defineMethod("show", new EventTarget(302,0));
		
	Dialog dialog;
	ActivityCreator creator;
	
	public DialogWrapper(ActivityCreator creator, Dialog dialog) {
		super(FUNCTIONS);
		this.dialog = dialog;
		this.creator = creator;
	}
	
	@Override
	public final void dispatch(int pFunctionIndex,JsonArray pStack,int pBase,int pParaCount){
		switch (pFunctionIndex){
			case 300: //close
			{
				creator.dismissDialog(dialog);
				// Clearing the field is what makes the null checks in hide and show skip a
				// dismissed dialog.
				dialog = null;
				break;
			}
			case 301: //hide
			{
				if(dialog != null){
					dialog.hide();
				}
				break;
			}
			case 302: //show
			{
				if(dialog != null){
					dialog.show();
				}
				break;
			}
			default:
				super.dispatch(pFunctionIndex,pStack,pBase,pParaCount);
				break;
		}
	}
}
