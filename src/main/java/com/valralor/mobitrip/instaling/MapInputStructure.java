/*
 * Holds two flags marking a map input as a detail file or a data file, plus a file count; they
 * start as false, false and zero.
 */
package com.valralor.mobitrip.instaling;

public class MapInputStructure {
	
	private boolean isDetailFile = false;
	private boolean isDataFile = false;
	private int filesCount = 0;
	
	
	public boolean isDetailFile() {
		return isDetailFile;
	}
	public void setDetailFile(boolean isDetailFile) {
		this.isDetailFile = isDetailFile;
	}
	public boolean isDataFile() {
		return isDataFile;
	}
	public void setDataFile(boolean isDataFile) {
		this.isDataFile = isDataFile;
	}
	public int getFilesCount() {
		return filesCount;
	}
	public void setFilesCount(int filesCount) {
		this.filesCount = filesCount;
	}
	
	/**
	 * Prints only the two flags; the file count is left out.
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(" DataFile:"+this.isDataFile);
		buffer.append(" DetailFile:"+this.isDetailFile);
		return buffer.toString();
	}
}
