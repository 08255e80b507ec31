/*
 * Turns a date picked in a dialog into a script object holding year, month and day, and passes it
 * to the DialogHandler as a "date" result.
 */
package com.pelvitix;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.pelvitix.script.ScriptObject;

final class DatePickerListener implements DatePickerDialog.OnDateSetListener {
    final DialogHandler handler;

    DatePickerListener(DialogHandler h) {
        handler = h;
    }

    @Override
    public final void onDateSet(final DatePicker d, final int year,
            final int month, final int day) {
        ScriptObject scriptObject = new ScriptObject(ScriptObject.PROTOTYPE);
        // The month is shifted by one before it is stored, so a picker value of 2 is stored as 3.
        scriptObject.put("year", year);
        // DatePicker months start at 0
        scriptObject.put("month", month + 1);
        scriptObject.put("day", day);
        handler.dispatchDialogResult("date", scriptObject);
    }
}
