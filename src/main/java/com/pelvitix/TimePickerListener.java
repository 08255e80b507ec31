/*
 * Turns a time picked in a dialog into a script object holding hour and minute, and passes it to
 * the DialogHandler as a "time" result.
 */
package com.pelvitix;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.pelvitix.script.ScriptObject;

final class TimePickerListener implements TimePickerDialog.OnTimeSetListener {
    final DialogHandler handler;

    TimePickerListener(DialogHandler h) {
        handler = h;
    }

    @Override
    public final void onTimeSet(final TimePicker t, final int hour,
            final int minute) {
        ScriptObject scriptObject = new ScriptObject(ScriptObject.PROTOTYPE);
        // Unlike the date listener, both values are stored as received, with no offset.
        scriptObject.put("hour", hour);
        scriptObject.put("minute", minute);
        handler.dispatchDialogResult("time", scriptObject);
    }
}
