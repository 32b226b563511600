/*
 * A cursor factory that builds a plain SQLiteCursor for each query, for passing to SQLiteDatabase
 * methods that accept a CursorFactory.
 */
package com.valralor.mobitrip.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class SqlCursor implements SQLiteDatabase.CursorFactory {

	@Override
	public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {

		return new SQLiteCursor(db, masterQuery, editTable, query);
	}

}
