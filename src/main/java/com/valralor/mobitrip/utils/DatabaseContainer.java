/*
 * Holds one shared SQLite open helper, its precompiled statements keyed by integer id, and the set
 * of objects currently using it. DatabaseHelper fills the package-private collections when
 * opening, and shutDown releases everything.
 */
package com.valralor.mobitrip.utils;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Container for database
 * 
 */
public class DatabaseContainer {

	/**
	 * Each object using this database; DatabaseHelper shuts the container down once the set
	 * becomes empty.
	 */
	private final Set<Object> handlers = new HashSet<Object>();
	private final Map<Integer, SQLiteStatement> statements = new HashMap<Integer, SQLiteStatement>();
	private final SQLiteOpenHelper openHelper;

	public DatabaseContainer(SQLiteOpenHelper openHelper) {
		super();
		if (openHelper == null) {
			throw new IllegalArgumentException("Database can not be null");
		}
		this.openHelper = openHelper;
	}

	public SQLiteOpenHelper getDatHelper() {
		return openHelper;
	}

	Set<Object> getHandlers() {
		return handlers;
	}

	/**
	 * Returns null for an id that was never registered.
	 */
	public SQLiteStatement getStatement(int key) {
		return statements.get(key);
	}

	Map<Integer, SQLiteStatement> getStatements() {
		return statements;
	}

	/**
	 * Each call asks the helper again rather than caching a database.
	 */
	public SQLiteDatabase getDatabase() {
		return openHelper.getWritableDatabase();
	}

	/**
	 * Statements are closed before the helper so that none outlive their database.
	 */
	void shutDown() {
		for (SQLiteStatement sqLiteStatement : statements.values()) {
			sqLiteStatement.close();
		}
		if (openHelper != null) {
			openHelper.close();
		}
		handlers.clear();
		statements.clear();
	}

}
