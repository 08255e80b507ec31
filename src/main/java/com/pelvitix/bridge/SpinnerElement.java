/*
 * Exposes an Android Spinner to scripts. Reading select gives the chosen position, and writing it
 * (id 1001) changes the selection. setItems replaces the list with a string adapter built from a
 * script array. Other ids go to the base view element.
 */
package com.pelvitix.bridge;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.pelvitix.ActivityCreator;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class SpinnerElement extends ViewElement {

	static final ScriptObject SPINNER_TEMPLATE = new ScriptObject(PROTOTYPE);

	public SpinnerElement(ScriptObject parent, Spinner v) {
		super(SPINNER_TEMPLATE, parent, v);
	}

	public static void initSpinnerTemplate() {

		ScriptObject t = SPINNER_TEMPLATE;

		declareProperties(t);

		t.defineMethod("select", new EventTarget(1000, -1)).
		defineMethod("setItems", new EventTarget(1002, 1));

	}

	@Override
	public final void dispatch(int index, JsonArray p, int fromIndex,
			int argc) {
		
		switch (index) {

		case 1000: // select
			p.set(fromIndex, ((Spinner) view)
					.getSelectedItemPosition());
			break;
		case 1001: // setSelect
			((Spinner) view).setSelection(p.getInt(fromIndex));
			break;
			
		case 1002: // setItems
			// Method arguments start at fromIndex + 2, whereas property values sit at fromIndex;
			// anything other than an array, including null, is rejected.
			Object o = p.getAt(fromIndex + 2);
			if (!(o instanceof JsonArray)) {
				throw new IllegalArgumentException(
						"setDataSource argum must Array ");
			}
			JsonArray ds = (JsonArray)o;
			ActivityCreator ac = (ActivityCreator) (view.getContext());
			ArrayAdapter<String> stringAdapter =  new ArrayAdapter<String>(ac, android.R.layout.simple_spinner_item);
			// Each element passes through getString before it is added; an empty array leaves the
			// spinner with no items.
			for(int i=0;i<ds.size();i++){
				stringAdapter.add(ds.getString(i));
			}
			stringAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			((Spinner)view).setAdapter(stringAdapter);
			
			break;

		default:
			super.dispatch(index, p, fromIndex, argc);
			break;
		}

	}

}
