package com.valralor.mobitrip.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.bugsense.trace.BugSenseHandler;
import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.MobiTripException;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Helper class for database. Provide thread safe way to get and release database, which is shared by all users, can be
 * use within any class.
 */
public abstract class DatabaseHelper {

	/**
	 * Upper bound on attempts made by open, each failed attempt waiting 100 ms before the next
	 * one.
	 */
	public static final int MAXIMUM_OPEN_TRYS = 5;
	/**
	 * Lock for database protecting from nested calls of {@link #getDatabaseAndLock()} and {@link #releaseDatabaseLock()}
	 * from same thread is locked until {@link #releaseDatabaseLock()} will be called
	 */
	private static ReentrantLock lock = new ReentrantLock(false);
	/**
	 * Static map, so every helper pointing at the same absolute file path shares one container and
	 * connection.
	 */
	private static Map<String, DatabaseContainer> openDatabases = new ConcurrentHashMap<String, DatabaseContainer>();
	private DatabaseUpgrader databaseUpgrade;
	private UpgradeErrorHandle upgradeErrorHandle;
	private int targetVersion = 0;
	private Map<Integer, String> statementsDefinition = new HashMap<Integer, String>();
	private MobiTripContext mobiTripContext;
	private Context context;

	/**
	 * Callback notified when database upgrade fails
	 * 
	 */
	public interface UpgradeErrorHandle {
		void errorCatched(final Exception ex);
	}

	public DatabaseHelper(final int targetVersion, final MobiTripContext mobiTripContext,
			final Context context) {
		super();
		this.mobiTripContext = mobiTripContext;
		this.context = context;
		this.targetVersion = targetVersion;
	}

	/**
	 * Register instance of {@link DatabaseUpgrader} which will be called during opening of the database, instance of
	 * {@link DatabaseUpgrader} must be not null;
	 * 
	 * @param databaseUpgrader
	 *            instance of {@link DatabaseUpgrader}
	 */
	public synchronized void registerDatabaseUpgrader(final DatabaseUpgrader databaseUpgrader) {
		this.databaseUpgrade = databaseUpgrader;
	}

	/**
	 * Register database statements which will be precompiled during opening of the database
	 * 
	 * @param pregnancystatements
	 *            instance of {@link Map} which maps statementId and statement, must be not null!
	 */
	public synchronized void registerStatements(final Map<Integer, String> pregnancystatements) {
		// Replaces every earlier definition; these are compiled only when open creates a new
		// container, so an already open database keeps its old statements.
		statementsDefinition.clear();
		statementsDefinition.putAll(pregnancystatements);
	}

	/**
	 * Register instance of {@link UpgradeErrorHandle} which will be called when database upgrade fails
	 * 
	 * @param upgradeErrorHandle
	 *            instance of {@link UpgradeErrorHandle}, must be not null
	 */
	public void registerErrorHandle(final UpgradeErrorHandle upgradeErrorHandle) {
		this.upgradeErrorHandle = upgradeErrorHandle;
	}

	/**
	 * Returns true only when the file already exists or the asset copy succeeded; every failure
	 * path shows a critical error and returns false.
	 */
	private boolean createIfNotExist() {
		boolean ok = false;
		File location = new File(getDatabaseDir(), getDatabaseFile());
		try {
			if (!AppUtils.isEnoughSpaceToWork()) {
				MobiTripActivity.showCriticalErrorMessage(context.getString(R.string.ci_sd_card_no_space)
						+ " "
						+ AppUtils.getSizeStringFromBytes(AppUtils.MIN_SIZE_TO_START),
						context.getString(R.string.ci_sd_card_no_space_title), mobiTripContext);
			} else {
				final File dbdir = new File(getDatabaseDir());
				if (!AppUtils.myMkDirs(dbdir)) {
					MTLog.e(AppUtils.getTag(this), "Can not create dir: " + dbdir.getAbsolutePath());
					MobiTripActivity.showCriticalErrorMessage(R.string.ci_sd_card_access_faild, mobiTripContext);
				}
				// The copy is skipped when the file already exists, so an existing database is
				// never overwritten from assets.
				if (location.exists() || AppUtils.copyAssetFile(getDatabaseAsset(), location, mobiTripContext, context)) {
					ok = true;
				} else {
					MobiTripActivity.showCriticalErrorMessage(R.string.ci_assets_access_error, mobiTripContext);
				}
			}
		} catch (final Exception ex) {
			MTLog.e(AppUtils.getTag(this), "db copy failed to location:" + location.getAbsolutePath(), ex);
			BugSenseHandler.sendExceptionMessage("Critical",
					"Can not create new database in: " + location.getAbsolutePath(), ex);
			MobiTripActivity.showCriticalErrorMessage(R.string.ci_assets_access_error, mobiTripContext);
		}
		return ok;
	}

	private static class DatabaseContext extends ContextWrapper {
		public DatabaseContext(Context base) {
			super(base);
		}

		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
			// Opens the given name as a full file path with no cursor factory, so a database
			// outside the app's private folder can be used.
			return SQLiteDatabase.openOrCreateDatabase(new File(name), null);
		}
	}

	private class InnerSqlHelper extends SQLiteOpenHelper {
		public InnerSqlHelper(final String databaseLocation, final int targetVersion, final MobiTripContext context,
				final Context ctx) {
			super(new DatabaseContext(ctx), databaseLocation, new SqlCursor(), targetVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			//no need to do anything, database will be copy from assets
		}

		@Override
		public void onUpgrade(final SQLiteDatabase database, final int arg1, final int arg2) {
			if (databaseUpgrade != null) {
				try {
					databaseUpgrade.upgrade(database, targetVersion);
				} catch (Throwable ex) {
					final MobiTripException ex2 = new MobiTripException("Database upgrade failed, remove database", ex);
					MTLog.e(AppUtils.getTag(this), "Open Error", ex2);
					BugSenseHandler.sendException(ex2);
					if (upgradeErrorHandle != null) {
						upgradeErrorHandle.errorCatched(ex2);
					}
				} finally {
					// The target version is written in finally, even after a failed upgrade, so
					// the same upgrade is not retried on the next open.
					database.setVersion(targetVersion);
				}
			}
		}
	}

	/**
	 * number counts the current attempt, starting from 1. Returns the shared container or null;
	 * callers get null when the file cannot be created, and after the last attempt fails a
	 * critical error is shown.
	 */
	private DatabaseContainer open(final int number) {
		SQLiteOpenHelper sqlOpenHelper = null;
		final File location = new File(getDatabaseDir(), getDatabaseFile());
		DatabaseContainer databaseContainer = null;
		try {
			if (openDatabases.containsKey(location.getAbsolutePath())) {
				databaseContainer = openDatabases.get(location.getAbsolutePath());
				databaseContainer.getHandlers().add(this);
			} else {
				if (createIfNotExist()) {
					sqlOpenHelper = new InnerSqlHelper(location.getAbsolutePath(), targetVersion, mobiTripContext, context);
					databaseContainer = new DatabaseContainer(sqlOpenHelper);
					// Registers this helper as a user so that closeDb leaves the connection open
					// while other helpers still use it.
					databaseContainer.getHandlers().add(this);
					// Calling getWritableDatabase opens the file, which runs onUpgrade when the
					// stored version is lower than targetVersion; it also gives the connection the
					// statements below are compiled on.
					SQLiteDatabase innerdatabase = sqlOpenHelper.getWritableDatabase();
					for (Integer statement : statementsDefinition.keySet()) {
						final String statementDefinition = statementsDefinition.get(statement);
						final SQLiteStatement readStatistics = innerdatabase.compileStatement(statementDefinition);
						databaseContainer.getStatements().put(statement, readStatistics);
					}
					// Stored only after every statement compiled, so a half-built container is
					// never shared.
					openDatabases.put(location.getAbsolutePath(), databaseContainer);
				}
			}
		} catch (Throwable ex) {
			// A failed attempt closes its own helper so the retry starts on a fresh connection.
			if (sqlOpenHelper != null) {
				sqlOpenHelper.close();
			}
			MTLog.e(AppUtils.getTag(this), "Try " + number + " failed ", ex);
			if (number < MAXIMUM_OPEN_TRYS) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex2) {
					// ignore
				}
				// Recursive retry: with a limit of 5 there are at most 5 attempts and 4 pauses of
				// 100 ms.
				return open(number + 1);
			} else {
				MTLog.e(AppUtils.getTag(this), "Access to database " + location.getAbsolutePath() + " failed", ex);
				BugSenseHandler.sendException(new MobiTripException("Problem with access to database:"
						+ location.getAbsolutePath() + "\nApp location is:" + DirUtils.APPLICATION_DIR, ex));
				MobiTripActivity.showCriticalErrorMessage(R.string.ci_db_access_error, mobiTripContext);
				return null;
			}
		}
		return databaseContainer;
	}

	/**
	 * Close database
	 */
	public void closeDb() {
		lock.lock();
		try {
			File location = new File(getDatabaseDir(), getDatabaseFile());
			DatabaseContainer databaseContainer = openDatabases.get(location.getAbsolutePath());
			if (databaseContainer != null) {
				// The connection is shut down and dropped from the map only when no registered
				// helper is left.
				databaseContainer.getHandlers().remove(this);
				if (databaseContainer.getHandlers().size() == 0) {
					databaseContainer.shutDown();
					openDatabases.remove(location.getAbsolutePath());
				}
			}
			SQLiteDatabase.releaseMemory();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Get access to the database
	 * 
	 * @return database (locked)
	 */
	public DatabaseContainer getDatabaseAndLock() {
		// Lock is held on return only when the result is not null; on null it is released here, so
		// callers must not release it again.
		lock.lock();
		final DatabaseContainer database = open(1);
		if (database == null) {
			lock.unlock();
		}
		return database;
	}

	/**
	 * Release the database
	 */
	public void releaseDatabaseLock() {
		if (lock.isLocked() && lock.isHeldByCurrentThread()) {
			// Releases every nested hold of the reentrant lock by this thread, so one call undoes
			// several getDatabaseAndLock calls.
			while (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}

	}

	/**
	 * Get the database path
	 * 
	 * @return database file path
	 */
	public abstract String getDatabaseFile();

	/**
	 * Get folder with the database
	 * 
	 * @return folder dir
	 */
	public abstract String getDatabaseDir();

	/**
	 * Get path to asset - used only when database not created
	 * 
	 * @return folder dir/file
	 */
	public abstract String getDatabaseAsset();

	/**
	 * Optimize database to clean some disk space - locking
	 */
	public synchronized boolean optimizeDatabase() {
		// Takes the shared lock as well as this object's monitor, so vacuum cannot run while
		// another thread holds the database.
		final DatabaseContainer databaseContainer = getDatabaseAndLock();
		if (databaseContainer != null) {
			try {
				SQLiteDatabase database = databaseContainer.getDatHelper().getWritableDatabase();
				// Vacuum rebuilds the file to reclaim free pages, and analyze then refreshes the
				// query planner statistics.
				database.execSQL("vacuum");
				database.execSQL("analyze");
				SQLiteDatabase.releaseMemory();
				return true;
			} catch (SQLException ex) {
				MTLog.e(AppUtils.getTag(this), "Database clean up failed");
			} finally {
				releaseDatabaseLock();
			}
		}
		return false;
	}

	/**
	 * Close all statements and all operne references to database
	 */
	public static void closeAll() {
		// Shuts down every shared container whatever helpers are still registered, so containers
		// held earlier must not be used after this.
		lock.lock();
		try {
			for (DatabaseContainer container : openDatabases.values()) {
				if (container != null) {
					container.shutDown();
				}
			}
			openDatabases.clear();
			SQLiteDatabase.releaseMemory();
		} finally {
			lock.unlock();
		}
	}
}
