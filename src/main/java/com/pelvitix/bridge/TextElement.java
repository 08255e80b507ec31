/*
 * Exposes a TextView to scripts, adding text, colour, size, HTML, focus and input type handling on
 * top of the base view element, whose dispatch receives any id not matched here. The second
 * constructor lets subclasses supply their own template.
 */
package com.pelvitix.bridge;

import android.text.Html;
import android.widget.TextView;

import com.pelvitix.LayoutBuilder;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

public class TextElement extends ViewElement {

	static final ScriptObject TEXT_TEMPLATE = new ScriptObject(PROTOTYPE);

	public TextElement(ScriptObject parent, TextView v) {
		super(TEXT_TEMPLATE, parent, v);
	}

	public TextElement(ScriptObject template, ScriptObject parent, TextView v) {
		super(template, parent, v);
	}
	
	public static void initTextProperties() {

		ScriptObject t = TEXT_TEMPLATE;

		declareProperties(t);

		t.defineMethod("text", new EventTarget(1000, -1)).
		defineMethod("textColor", new EventTarget(1002, -1)).
		defineMethod("textSize", new EventTarget(1004, -1)).
		defineMethod("setHtml", new EventTarget(1020, 1)).
		defineMethod("setFocus", new EventTarget(1021, 0)).
		defineMethod("setInputType", new EventTarget(1022, 1));
	}

	@Override
	public void dispatch(int index, JsonArray p, int fromIndex, int argc) {
			
		switch (index) {
		
		case 1000: // text
			p.set(fromIndex, ((TextView) view).getText().toString());
			break;
		case 1001: // setText
			((TextView) view).setText(p.getString(fromIndex));
			break;
			
		case 1002: // textColor
			// Reports the colour for the default state of the view's colour list, ignoring pressed
			// or focused variants.
			p.set(fromIndex, ((TextView) view).getTextColors().getDefaultColor());
			break;
		case 1003: // setTextColor
			String cl= p.getString(fromIndex);
			try {
				int color;
				// A "@css:" value is resolved first and must then yield a "@color:" string. The
				// seven-character prefix is stripped before parsing, and a parsed value of 0
				// leaves the colour unchanged.
				if(cl.startsWith("@css:")){
					cl = AmoUtils.resolveCssStyle(cl);
				}
				if (cl.startsWith("@color:")) {
					color = AmoUtils.parseColor(cl.substring(7));
					
					if (color != 0) {
						((TextView) view).setTextColor(color);
					}
				}
				else{
					AmoLog.error("aMo", "textColor数据格式不正确:" + cl);
				}

			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"setTextColor argument Number Format err ");
			}
			
			break;
			
		case 1004: // textSize
			// Reports pixels, while the setter passes the number to setTextSize(float), which
			// Android reads as scaled pixels, so a written size may read back larger on dense
			// screens.
			p.set(fromIndex, ((TextView) view).getTextSize());
			break;
		
		case 1005: // setTextSize
			float ps = (float)p.getNumber(fromIndex);
			((TextView) view).setTextSize(ps);
			break;
			
		case 1020: // setHtml
			
			((TextView) view).setText(Html.fromHtml(p.getString(fromIndex + 2)));   
			break;
		
		case 1021: // setFocus
			((TextView) view).requestFocus();
			break;
			
		case 1022: // setInputType
			LayoutBuilder.applyInputType((TextView) view, p.getString(fromIndex + 2));
			break;
			
		default:
			super.dispatch(index, p, fromIndex, argc);
			break;

		}
		

	}

}
