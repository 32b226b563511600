/*
 * Records which kinds of input files were found for a package, as independent boolean flags that
 * start false and are set through setters. isCorrect combines them into a single accept or reject
 * decision. The route database and delta flags are stored and printed but play no part in that
 * decision.
 */
package com.valralor.mobitrip.instaling;

public class PackageInputStructure {

	private boolean isDetailFile = false;
	private boolean isDataFile = false;
	private boolean isPlacesFile = false;
	private boolean isGroupFile = false;
	private boolean isPlaceDatabase = false;
	private boolean isRouteDatabase = false;
	private boolean isDeltaFile = false;

	public void setPlaceDatabase(boolean isPlaceDatabase) {
		this.isPlaceDatabase = isPlaceDatabase;
	}

	public void setRouteDatabase(boolean isRouteDatabase) {
		this.isRouteDatabase = isRouteDatabase;
	}

	public boolean isRouteDatabase() {
		return isRouteDatabase;
	}
	
	public void setDataFile(boolean isDataFile) {
		this.isDataFile = isDataFile;
	}

	public void setDeltaFile(boolean isDeltaFile) {
		this.isDeltaFile = isDeltaFile;
	}
	
	
	
	
	public void setDetailFile(boolean isDetailFile) {
		this.isDetailFile = isDetailFile;
	}

	public void setGroupFile(boolean isGroupFile) {
		this.isGroupFile = isGroupFile;
	}

	public void setPlacesFile(boolean isPlacesFile) {
		this.isPlacesFile = isPlacesFile;
	}

	/**
	 * A detail file is always required, plus either a place database or the full trio of places,
	 * group and data files. For example, detail, places and group without data gives false, while
	 * detail with only a place database gives true.
	 */
	public boolean isCorrect(){
		return isDetailFile && 
				( 
						 isPlaceDatabase 
						   || ( isPlacesFile && isGroupFile && isDataFile ) 
						   
				);
	}

	public boolean isPlaceDatabase() {
		return isPlaceDatabase;
	}
	
	
	@Override
	public String toString() {
		// Builds a one-line dump of all seven flags, each prefixed by a space, for logging.
		String ret ="";
		ret +=  " DetailFile:"+isDetailFile;
		ret +=   " DataFile:"+isDataFile;
		ret +=   " PlacesFile:"+isPlacesFile;
		ret +=   " GroupFile:"+isGroupFile;
		ret +=   " PlaceDatabaseFile:"+isPlaceDatabase;
		ret +=   " RouteDatabaseFile:"+isRouteDatabase;
		ret +=   " DeltaFile:"+isDeltaFile;
		return ret;
	}

	
}
