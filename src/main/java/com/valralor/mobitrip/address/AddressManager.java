/*
 * Wraps an AddressDAO: it loads address locations in a background AsyncTask with progress
 * reporting, and serves them sorted by name or as a short label built from their parent levels. A
 * reload ends with onFinish, or with onBreak if stopReload() was called, and sets isLoaded to
 * match. reset() clears the DAO and both flags before another load. Lookups read the DAO's
 * id-to-location map, so they reflect whatever has been loaded so far.
 */
package com.valralor.mobitrip.address;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AddressManager {
	private static final String SEPARATOR = ";";
	private static int generatorValue = 0;
	/**
	 * Orders by stored value ignoring case; a null left item with a non-null right item sorts
	 * first, and two nulls are equal.
	 */
	private static Comparator<AddressLocation> addressComparator = new Comparator<AddressLocation>() {
		@Override
		public int compare(AddressLocation lhs, AddressLocation rhs) {
			return lhs == null && rhs != null ? -1 : (lhs == null && rhs != null ? 1
					: (lhs == null && rhs == null ? 0 : lhs
							.getStoredValue().compareToIgnoreCase(rhs.getStoredValue())));
		}
	};

	/**
	 * Written by stopReload() and read in onPostExecute; volatile makes the write visible across
	 * threads.
	 */
	private volatile boolean breaked = false;
	private boolean isLoaded = false;
	private AddressDAO addressDAO;

	public AddressManager(MobiTripContext mobiTripContext,Context ctx) {
		addressDAO = new AddressDAO(mobiTripContext,ctx);
		// The legacy file is deleted on each construction; delete() returning false when the file
		// is absent is ignored.
		File legacyAddressFile = new File(DirUtils.APPLICATION_DIR,"addresses.mgd");
		legacyAddressFile.delete();// on init
	}

	/**
	 * Состояние загруженности базы
	 * 
	 * @return Флаг состояния загруженности
	 */
	public boolean isLoaded() {
		return isLoaded;
	}

	public void stopReload() {
		breaked = true;
		addressDAO.stopLoading();
	}

	public void reset() {
		addressDAO.reset();
		isLoaded = false;
		breaked = false;
	}

	/**
	 * The lock covers only creating and starting the task, not the load that runs in the
	 * background.
	 */
	public synchronized void reloadAdresses(final Action onFinish,final Action onBreak,final ProgressDialog progressDialog) {
		AsyncTask<Void, Integer, Void> asyncTask = new AsyncTask<Void, Integer, Void>(){
		 @Override
		protected Void doInBackground(Void... params) {
			// Carries no values, and onProgressUpdate ignores calls with fewer than two, so this
			// changes nothing on the dialog.
			publishProgress();
			try {
				// The total is read before loading; each DAO callback adds one, so with a count of
				// 500 the dialog reads 120 of 500 after 120 callbacks.
				final int count = (int) addressDAO.getCount();
				final AtomicInteger progress = new AtomicInteger(0);
				addressDAO.reloadAndGetAddressLocations(new Action() {
					@Override
					public void doIt() {
						publishProgress(count,progress.incrementAndGet());
					}
				});
			} finally {
				// Closes the database even when loading throws.
				addressDAO.closeDb();
			}
			return null;
		}
		 
		@Override
		protected void onProgressUpdate(Integer... values) {
			if(values.length>1){
				progressDialog.setMax(values[0]);
				progressDialog.setProgress(values[1]);
			}
		}
		 @Override
		protected void onPostExecute(Void result) {
			 // Runs on the main thread after the load; the breaked flag decides between the finish
			 // and break actions.
			 if(!breaked){
					isLoaded =true;
					onFinish.doIt();
				}else{
					isLoaded =false;
					onBreak.doIt();
				}
		}
		};
		asyncTask.execute();
	}

	/**
	 * Builds a label from the parent levels; for example, level1, level2 and level3 set with no
	 * town gives "level2,level1", and any combination not listed returns null.
	 */
	public String getTopAddress(AddressLocation addressLocation) {
		String result = null;
		AddressLocation level1 = addressLocation.getLevel1Id() != null ? addressDAO.getAddressLocationMap().get(
				addressLocation.getLevel1Id()) : null;
		AddressLocation level2 = addressLocation.getLevel2Id() != null ? addressDAO.getAddressLocationMap().get(
				addressLocation.getLevel2Id()) : null;
		AddressLocation level3 = addressLocation.getLevel3Id() != null ? addressDAO.getAddressLocationMap().get(
				addressLocation.getLevel3Id()) : null;
		AddressLocation town = addressLocation.getTownId() != null ? addressDAO.getAddressLocationMap().get(
				addressLocation.getTownId()) : null;
		AddressLocation street = addressLocation.getStreetId() != null ? addressDAO.getAddressLocationMap().get(
				addressLocation.getStreetId()) : null;
		if (level1 != null && level2 != null && level3 == null) {
			result = level1.getStoredValue();
		} else if (level1 != null && level2 != null && level3 != null && town == null) {
			result = (level2.getStoredValue() + "," + level1.getStoredValue());
		} else if (level1 != null && level2 != null && level3 != null && town != null && street == null) {
			result = (level3.getStoredValue() + "," + level2.getStoredValue() + "," + level1.getStoredValue());
		}
		return result;
	}

	public synchronized List<AddressLocation> getAddressLocations() {
		// Copies the map's values into a new list so sorting leaves the map untouched.
		List<AddressLocation> addressLocations = new ArrayList<AddressLocation>(
				addressDAO.getAddressLocationMap().values());
		Collections.sort(addressLocations, addressComparator);
		return addressLocations;
	}

}
