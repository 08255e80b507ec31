/*
 * Drives the jd_callmemo form through a ringing, then an idle, phone-state broadcast and checks
 * the memo popup. The call log is stubbed with one row. The form's onLoad fills the memo data and
 * registers its listener. Ringing must add a second window whose first child holds the memo text,
 * and idle must remove that window and let the form record jdPhoneState.
 */
package com.pelvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CallMemoPopupTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	/**
	 * Sets the shadow's call state and sends the matching broadcast with the same number. It then
	 * idles so the form's listener has run before the caller inspects the windows.
	 */
	private void phoneState(ShadowTelephonyManager phone, int state, String extra) {
		phone.setCallState(state, "13800001111");
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, extra)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "13800001111"));
		idle();
	}

	private List<View> windows() {
		// Lists the views the shadow window manager holds; popup windows added outside the
		// activity show up here next to the form's own window.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
	}

	@Test
	public void ringingShowsTheNumbersMemoAndIdleHidesItAndTellsTheForm() {
		// the call log holds one earlier call from the number, with no contact name
		shadowOf(app.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, new BaseCursor() {
			public int getCount() {
				return 1;
			}

			public boolean moveToPosition(int position) {
				return true;
			}

			// Column 0 gives the stored value and every other column gives null, which is how the
			// row has no contact name.
			public String getString(int column) {
				return column == 0 ? "1404979200000" : null;
			}

			public void close() {
			}
		});
		// onLoad: AppData.callInMemo = {memoList: [...], mobileList: [...]}; frm.registerBroadcast("phoneStateChange", stateChanged)
		open("jd_callmemo");
		ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));

		phoneState(phone, TelephonyManager.CALL_STATE_RINGING, TelephonyManager.EXTRA_STATE_RINGING);
		List<View> windows = windows();
		assertEquals(2, windows.size()); // the form's and the popup's
		String memo = ((TextView) ((ViewGroup) windows.get(1)).getChildAt(0)).getText().toString();
		assertTrue(memo, memo.startsWith("通话1次,最近 "));
		assertTrue(memo, memo.endsWith("\r\n138【 jd mobile】\r\njd: call back about the order\r\n"));

		phoneState(phone, TelephonyManager.CALL_STATE_IDLE, TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(1, windows().size());
		assertEquals("changed", PluginManager.dataStore.getString("jdPhoneState"));
	}
}
