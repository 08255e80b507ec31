/*
 * Turns dialog events into {action, value} objects for the callback stored in the dialog's
 * parameters. Every listener field starts as this handler, except date and time, which use
 * separate listener objects. Each event first records its dialog in the dialog field, which
 * dispatchDialogResult uses to find the parameters in dialogInfos.
 */
package com.pelvitix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.wheel.WheelDatePicker;

import java.util.Hashtable;

/**
 * 对话框事件处理: 把按钮、列表、选项、日期和时间的结果以{action, value}交给对话框参数的callback函数
 */
final class DialogHandler implements DialogInterface.OnClickListener,
		DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
	final ActivityCreator creator;
	Hashtable dialogInfos;// Dialog -> 对话框参数
	Dialog dialog;// 最近显示的对话框
	DialogInterface.OnClickListener listListener = this;
	DialogInterface.OnClickListener buttonListener = this;
	DialogInterface.OnClickListener singleChoiceListener = this;
	DialogInterface.OnMultiChoiceClickListener multiChoiceListener = this;
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerListener(this);
	TimePickerDialog.OnTimeSetListener timeListener = new TimePickerListener(this);
	DialogInterface.OnCancelListener cancelListener = this;

	DialogHandler(ActivityCreator creator) {
		this.creator = creator;
	}

	final void dispatchDialogResult(String kind, Object value) {
		// With no parameters table or no recorded dialog, nothing is dispatched.
		ScriptObject info = dialogInfos == null || dialog == null ? null
				: (ScriptObject) dialogInfos.get(dialog);
		if (info != null && info.get("callback") instanceof EventTarget) {
			ScriptObject result = new ScriptObject(ScriptObject.PROTOTYPE);
			result.put("action", kind);
			result.put("value", value);
			creator.invokeCallback((EventTarget) info.get("callback"), new Object[] { result });
		}
	}

	@Override
	public final void onClick(DialogInterface d, int which) {
		dialog = (Dialog) d;
		// A non-negative which is an item index; buttons arrive as negative constants.
		if (which >= 0) {// 列表或单选条目
			dispatchDialogResult("select", which);
			return;
		}
		Object picker = ((ScriptObject) dialogInfos.get(d)).get("WheelTimePicker");
		// The positive button on a dialog holding a wheel picker reports the picked date; month is
		// shifted to 1-based, e.g. getMonth() 0 gives 1.
		if (which == DialogInterface.BUTTON_POSITIVE && picker instanceof WheelDatePicker) {
			WheelDatePicker wtp = (WheelDatePicker) picker;
			ScriptObject date = new ScriptObject(ScriptObject.PROTOTYPE);
			date.put("year", wtp.getYear());
			date.put("month", wtp.getMonth() + 1);
			date.put("day", wtp.getDay());
			date.put("hour", wtp.getHour());
			date.put("minute", wtp.getMinute());
			dispatchDialogResult("date", date);
		} else
			dispatchDialogResult("button", which == DialogInterface.BUTTON_POSITIVE ? 0 : 1);
		dialogInfos.remove(d);// 按钮点击后对话框自动关闭
	}

	@Override
	public final void onClick(DialogInterface d, int which, boolean isChecked) {
		// Each checkbox toggle is reported at once with its index and new state; the dialog stays
		// listed.
		dialog = (Dialog) d;
		ScriptObject item = new ScriptObject(ScriptObject.PROTOTYPE);
		item.put("index", which);
		item.put("checked", isChecked);
		dispatchDialogResult("multiChoice", item);
	}

	@Override
	public final void onCancel(DialogInterface d) {
		dialog = (Dialog) d;
		dispatchDialogResult("cancel", null);
		// The cancelled dialog's parameters are dropped so the table does not keep them.
		dialogInfos.remove(d);
	}
}
