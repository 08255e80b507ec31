/*
 * Runs DatabaseHelper under Robolectric on a database file named downloadTask.db. One test sends
 * raw SQL, an update and a query through a single helper; the other checks that close() also
 * closes the connection the helper handed out.
 */
package com.pelvitix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void executesUpdatesAndQueriesTheTaskTable() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "downloadTask.db");
        db.execute("create table tblTaskList(fdcKey text, fdnState integer)");
        db.execute("insert into tblTaskList values('a', 0)");
        ContentValues values = new ContentValues();
        values.put("fdnState", 2);
        // Only the row keyed 'a' matches the where clause, so update must report exactly one
        // changed row.
        assertEquals(1, db.update("tblTaskList", values, "fdcKey=?", new String[] {"a"}));
        Cursor c = db.query("select fdnState from tblTaskList");
        assertTrue(c.moveToFirst());
        // Expects the 2 written by the update, not the 0 from the insert.
        assertEquals(2, c.getInt(0));
        c.close();
    }

    @Test
    public void closeClosesTheConnectionToAnExistingFile() {
        // the file is created (onCreate runs) by an earlier helper
        DatabaseHelper first = new DatabaseHelper(RuntimeEnvironment.getApplication(), "downloadTask.db");
        first.execute("create table t(a)");
        first.close();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication(), "downloadTask.db");
        SQLiteDatabase connection = db.getWritableDatabase();
        db.close();
        // Asserts on the connection object itself, so the test fails if close() leaves that
        // connection open.
        assertFalse(connection.isOpen());
    }
}
