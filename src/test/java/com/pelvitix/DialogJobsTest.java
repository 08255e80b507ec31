/*
 * Drives the dialog, picker, popup and toast functions of the ja_dialog form under Robolectric,
 * and checks what the form's callbacks record in the static PluginManager.dataStore. Each step has
 * the same shape. It invokes a script function with invokeEvent, takes the newest dialog or popup
 * from Robolectric's shadows, and acts on it. It then reads the "action" and "value" keys back
 * from the shared store. Since show returns whatever AlertDialog was created last, each invocation
 * is looked up at once, before the next one opens another dialog.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.wheel.WheelDatePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 19: dialogs, pickers, popups and toasts opened by a form script of the test plugin. */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	/**
	 * Only the multi-choice, date and time callbacks leave a ScriptObject under "value". After the
	 * list or confirm callbacks it holds a number, and this cast would throw ClassCastException.
	 */
	static ScriptObject value() {
		return (ScriptObject) PluginManager.dataStore.get("value");
	}

	/**
	 * Runs the named script function with a null event and returns the newest AlertDialog. If the
	 * function opened none, the result is the previous dialog, or null if there never was one.
	 */
	static AlertDialog show(ActivityCreator form, String function) {
		form.invokeEvent(function, null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The click is followed by idle so that work the click posts has run before the test reads the
	 * store.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void showDialogHandsTheChoiceToItsCallback() {
		ActivityCreator form = open("ja_dialog");
		AlertDialog dialog = show(form, "list");
		assertEquals("pick", shadowOf(dialog).getTitle());
		// Index 1 is the second entry, and the callback reports it as action "select" with value
		// 1.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("select", PluginManager.dataStore.getString("action"));
		assertEquals(1, PluginManager.dataStore.getInt("value"));

		// value is 1 here, not the platform's BUTTON_NEGATIVE constant of -2, so the script
		// receives its own button numbering.
		click(show(form, "confirm"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("button", PluginManager.dataStore.getString("action"));
		assertEquals(1, PluginManager.dataStore.getInt("value"));

		shadowOf(show(form, "choose")).clickOnItem(0);
		assertEquals("multiChoice", PluginManager.dataStore.getString("action"));
		assertTrue(value().getBoolean("checked"));

		// The date dialog's content view is the WheelDatePicker. Confirming without scrolling
		// reports the date the script preset, split into year, month and day.
		dialog = show(form, "wheel");
		assertTrue(shadowOf(dialog).getView() instanceof WheelDatePicker);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("date", PluginManager.dataStore.getString("action"));
		assertEquals("2014-7-10", value().getInt("year") + "-" + value().getInt("month") + "-" + value().getInt("day"));

		TimePickerDialog time = (TimePickerDialog) show(form, "time");
		// The picker is moved to 9:15 before confirming, so hour and minute must come from the
		// picker's state.
		time.updateTime(9, 15);
		click(time, DialogInterface.BUTTON_POSITIVE);
		assertEquals("time", PluginManager.dataStore.getString("action"));
		assertEquals(9, value().getInt("hour"));
		assertEquals(15, value().getInt("minute"));

		// the object showDialog returns hides its dialog and shows it again
		ScriptObject wrapper = (ScriptObject) call(form.formBinding, "showDialog", "wait");
		// The dialog is fetched right after showDialog, so hide and show are checked on that same
		// instance.
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		call(wrapper, "hide");
		assertFalse(dialog.isShowing());
		call(wrapper, "show");
		assertTrue(dialog.isShowing());
	}

	@Test
	public void popWinShowsAComponentAndAlertToastsItsText() {
		ActivityCreator form = open("ja_dialog");
		form.invokeEvent("pop", null);
		// Popup windows are tracked on the application's shadow, not on the activity's.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(200, popup.getWidth());
		// The gravity sits on the WindowManager.LayoutParams of the content's root view.
		// RIGHT|BOTTOM there shows where the script placed the popup.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity);
		ScriptObject win = (ScriptObject) PluginManager.dataStore.get("pop");
		// The popup shows the component view frm itself. Its note label and the latest toast both
		// carry "popped".
		assertSame(popup.getContentView(), view(win, "frm"));
		assertEquals("popped", ((TextView) view((ScriptObject) win.get("frm"), "note")).getText().toString());
		assertEquals("popped", ShadowToast.getTextOfLatestToast());
		// hidden, then shown again where it was
		call(win, "hide");
		assertFalse(popup.isShowing());
		call(win, "show");
		assertTrue(popup.isShowing());
		// The same gravity check after show confirms the popup returned to its earlier place.
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).gravity);
	}
}
