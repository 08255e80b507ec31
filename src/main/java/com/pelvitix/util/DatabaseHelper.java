package com.pelvitix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
	private SQLiteDatabase database;

	public DatabaseHelper(Context context, String filename) {
		// Schema version 2. onUpgrade does nothing, so raising this number alters no tables.
		super(context, filename, null, 2);
	}

	/**
	 * 更新数据
	 * @param tableName
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public final int update(String tableName, ContentValues values,
			String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(tableName, values, whereClause,
				whereArgs);
	}

	/**
	 * SQL查询
	 * @param sql
	 * @return
	 */
	public final Cursor query(String sql) {
		// The writable database is used even for reads. The caller must close the returned Cursor.
		return getWritableDatabase().rawQuery(sql, null);
	}

	/**
	 * SQL执行
	 * @param sql
	 */
	public final void execute(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public final void close() {
		// database is only set in onCreate, when the file is first created. The connection opened
		// by getWritableDatabase is closed by super.close in either case.
		if (database != null) {
			database.close();
			database = null;
		}
		super.close();
	}

	public final void onCreate(SQLiteDatabase db) {
		// No tables are created here. The handle is kept only for close().
		database = db;
	}

	public final void onUpgrade(SQLiteDatabase db, int oldversion,
			int newversion) {
	}
}
