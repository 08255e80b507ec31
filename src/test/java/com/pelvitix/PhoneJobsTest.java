/*
 * These tests run the "jobs" plugin's jb_phone form against one Robolectric content provider that
 * backs both contacts and the call log with an in-memory SQLite database. fillProviders registers
 * that provider, creates its three tables and seeds them, and each test calls it before opening
 * the form so the script's queries find rows. The script hands its results back through
 * PluginManager.dataStore, while SMS, vibration and started activities are checked on Robolectric
 * shadows.
 */
package com.pelvitix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** Job 34: telephony, SMS, contacts, call log and vibrate through PHONE. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest extends RemotePluginTest {

	/** The contacts and call log providers: one SQLite table per path (data/phones → data_phones), a row by its _id (contacts/2). */
	public static class TableProvider extends ContentProvider {
		/**
		 * An in-memory database with no cursor factory, so each provider instance starts with no
		 * tables until fillProviders creates them.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			return true;
		}

		static String table(Uri uri) {
			// Drops the leading slash and any trailing numeric segment, then turns the remaining
			// slashes into underscores: "/data/phones" becomes "data_phones" and "/contacts/2"
			// becomes "contacts".
			return uri.getPath().substring(1).replaceAll("/\\d+$", "").replace('/', '_');
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A numeric last segment overrides any selection the caller passed, so a row URI such
			// as contacts/2 returns only the row with _id 2.
			if (uri.getLastPathSegment().matches("\\d+"))
				selection = "_id=" + uri.getLastPathSegment();
			return db.query(table(uri), projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert(table(uri), null, values);
			// The given URI comes back unchanged; no row id is appended to it.
			return uri;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * Delete and update change nothing and report zero affected rows.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Override
	protected String app() {
		return "jobs";
	}

	static TableProvider fillProviders() {
		TableProvider provider = Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
		// The same instance is also registered under the call_log authority, so contacts, phone
		// data and calls all share one database.
		ShadowContentResolver.registerProviderInternal("call_log", provider);
		provider.db.execSQL("create table contacts(_id integer, display_name text)");
		// data1 and data2 are the column names ContactsContract uses for a phone's number and
		// type. Type 2 is mobile and type 1 is home, which is why Bob's 555 is expected below as
		// "Mobile".
		provider.db.execSQL("create table data_phones(contact_id integer, display_name text, data1 text, data2 integer)");
		// Call type 1 is incoming and type 3 is missed, so only Ann's 111 call matches the
		// script's "type=3" filter.
		provider.db.execSQL("create table calls(number text, name text, type integer, date integer, duration integer, new integer)");
		provider.db.execSQL("insert into contacts values (1, 'Bob'), (2, 'Ann')");
		provider.db.execSQL("insert into data_phones values (1, 'Bob', '555', 2), (2, 'Ann', '111', 2), (2, 'Ann', '222', 1)");
		provider.db.execSQL("insert into calls values ('555', 'Bob', 1, 1000, 30, 0), ('111', 'Ann', 3, 2000, 0, 1)");
		return provider;
	}

	@Test
	public void scriptReadsContactsAndCallLogSendsSmsVibratesAndCalls() {
		fillProviders();
		// The event runs the script, which leaves its results in dataStore under the keys read
		// below.
		open("jb_phone").invokeEvent("phoneJob", null);
		JsonArray contacts = (JsonArray) PluginManager.dataStore.get("contacts");
		assertEquals("Ann", ((ScriptObject) contacts.getAt(0)).getString("name"));
		// Ann has two rows in data_phones (111 and 222), so her phones list must hold both.
		assertEquals(2, ((JsonArray) ((ScriptObject) contacts.getAt(0)).get("phones")).size());
		// getContactInfo(contacts[1].id): Bob's name and his phone with its type label
		ScriptObject bob = (ScriptObject) PluginManager.dataStore.get("contact");
		assertEquals("Bob", bob.getString("name"));
		ScriptObject phone = (ScriptObject) ((JsonArray) bob.get("phones")).getAt(0);
		assertEquals("555", phone.getString("phone"));
		assertEquals("Mobile", phone.getString("phoneType"));
		// readCallLog("type=3"): the missed call only
		JsonArray calls = (JsonArray) PluginManager.dataStore.get("calls");
		assertEquals(1, calls.size());
		assertEquals("111", ((ScriptObject) calls.getAt(0)).getString("number"));
		assertEquals("10086", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// A vibration pattern of no delay followed by 300 ms on.
		assertArrayEquals(new long[] {0, 300}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:10010", call.getDataString());
	}

	@Test
	public void pickedContactReachesTheCallbackAndInsertContactOpensTheEditor() {
		fillProviders();
		ActivityCreator activity = open("jb_phone");
		activity.invokeEvent("pickJob", null);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// the contacts app answers with the picked contact's URI
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/2")));
		assertEquals("Ann 222", PluginManager.dataStore.getString("picked"));
		// the activity would requery a cursor it manages when it comes back: none is closed
		assertTrue(shadowOf(activity).getManagedCursors().stream().noneMatch(Cursor::isClosed));
		// The insert event must start the contacts editor with the name and phone as
		// ContactsContract insert extras.
		activity.invokeEvent("insertJob", null);
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Cy", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("333", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}
}
