/*
 * Loads every row of the SQLite addresses table into AddressLocation objects kept in a concurrent
 * map keyed by row id, and can count the rows. Both queries run under the database lock from
 * DatabaseHelper and always release it in finally. reloadAndGetAddressLocations can be stopped
 * midway by stopLoading from another thread, and it can run a callback after each row.
 */
package com.valralor.mobitrip.address;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DatabaseContainer;
import com.valralor.mobitrip.utils.DatabaseHelper;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.WgsLongPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AddressDAO extends DatabaseHelper {
	/**
	 * Volatile and set by stopLoading, which is not synchronized, so another thread can end a
	 * running reload even while the reload holds this object's lock.
	 */
	private volatile boolean loading = false;

	private Map<Integer, AddressLocation> addressLocationMap = new ConcurrentHashMap<Integer, AddressLocation>();

	/**
	 * Package-private, so only code in this package creates the DAO.
	 */
	AddressDAO(MobiTripContext context, Context androidContext) {
		super(1, context, androidContext);
	}

	@Override
	public synchronized String getDatabaseAsset() {
		return AddressDatabaseNamespace.DATABASE_NAME;
	}

	@Override
	public synchronized String getDatabaseDir() {
		return DirUtils.APPLICATION_DIR;
	}

	@Override
	public synchronized String getDatabaseFile() {
		return AddressDatabaseNamespace.DATABASE_NAME;
	}

	public void reset() {
		addressLocationMap.clear();
	}

	public Map<Integer, AddressLocation> getAddressLocationMap() {
		// Returns the live map that reloads fill, not a copy.
		return addressLocationMap;
	}

	public synchronized long getCount() {
		long ret = 0;
		DatabaseContainer databaseContainer = null;
		SQLiteStatement countLiteStatement = null;
		try {
			databaseContainer = getDatabaseAndLock();
			if (databaseContainer == null) {
				// With no database available the count is zero, and failures also leave it at
				// zero.
				return ret;
			}

			SQLiteDatabase database = databaseContainer.getDatabase();
			countLiteStatement = database.compileStatement("select count(" + AddressDatabaseNamespace.COLUMN_ID + ") from " + AddressDatabaseNamespace.TABLE_NAME);
			ret = countLiteStatement.simpleQueryForLong();
		} catch (Throwable e) {
			MTLog.e(AppUtils.getTag(this), "Address reload failed", e);
		} finally {
			if (countLiteStatement != null) {
				countLiteStatement.close();
			}
			releaseDatabaseLock();
		}
		return ret;
	}

	public void stopLoading() {
		loading = false;
	}

	public synchronized List<AddressLocation> reloadAndGetAddressLocations(Action action) {
		// Clears earlier results first, so the map only ever holds rows from this reload.
		reset();
		List<AddressLocation> ret = null;
		DatabaseContainer databaseContainer = null;
		loading = true;
		Cursor cursor = null;
		try {
			databaseContainer = getDatabaseAndLock();
			// With no database this returns an empty list. If an exception is thrown later, it is
			// logged and ret stays null.
			if (databaseContainer == null) {
				return new ArrayList<AddressLocation>();
			}

			SQLiteDatabase database = databaseContainer.getDatabase();
			// The read order below depends on this column order: indexes 0 to 6 are the ids
			// (country first, then levels 1 to 3, town, street), 7 is lon, 8 is lat and 9 is the
			// name.
			cursor = database.rawQuery("select " + AddressDatabaseNamespace.COLUMN_ID + "," + AddressDatabaseNamespace.COLUMN_COUNTRY_ID + ","
					+ AddressDatabaseNamespace.COLUMN_LEVEL_1_ID + "," + AddressDatabaseNamespace.COLUMN_LEVEL_2_ID + "," + AddressDatabaseNamespace.COLUMN_LEVEL_3_ID
					+ "," + AddressDatabaseNamespace.COLUMN_TOWN_ID + "," + AddressDatabaseNamespace.COLUMN_STREET_ID + "," + AddressDatabaseNamespace.COLUMN_LON + ","
					+ AddressDatabaseNamespace.COLUMN_LAT + "," + AddressDatabaseNamespace.COLUMN_NAME + " from " + AddressDatabaseNamespace.TABLE_NAME, new String[] {});
			// On an empty result isAfterLast is already true, so the loop never runs and an empty
			// list comes back.
			cursor.moveToFirst();
			// Checks loading on each row, so after stopLoading the rows read so far are returned
			// as the result.
			while (!cursor.isAfterLast() && loading) {
				int column = 0;
				int id = cursor.getInt(column);
				++column;
				int countryId = cursor.getInt(column);
				++column;
				// Hierarchy ids may be NULL in the table and are kept as null. The most specific
				// non-null one later sets the location level.
				Integer level1Id = cursor.isNull(column) ? null : cursor.getInt(column);
				++column;
				Integer level2Id = cursor.isNull(column) ? null : cursor.getInt(column);
				++column;
				Integer level3Id = cursor.isNull(column) ? null : cursor.getInt(column);
				++column;
				Integer townId = cursor.isNull(column) ? null : cursor.getInt(column);
				++column;
				Integer streetId = cursor.isNull(column) ? null : cursor.getInt(column);
				++column;
				long lon = cursor.getLong(column);
				++column;
				long lat = cursor.getLong(column);
				++column;
				String name = cursor.getString(column);

				AddressLocation addressLocation = new AddressLocation(id, countryId, level1Id, level2Id, level3Id, townId, streetId, new WgsLongPoint(lon, lat), name);
				addressLocationMap.put(id, addressLocation);

				cursor.moveToNext();
				// Runs after each row, for example to report progress. It is optional.
				if (action != null) {
					action.doIt();
				}
			}
			ret = new ArrayList<AddressLocation>(addressLocationMap.values());
		} catch (Throwable e) {
			MTLog.e(AppUtils.getTag(this), "Address reload failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			releaseDatabaseLock();
			// Cleared in finally so a later stopLoading call finds nothing running.
			loading = false;
		}
		return ret;
	}

}
