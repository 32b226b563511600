/*
 * Names the SQLite database file, the address table and its columns, which AddressDAO puts
 * together into its count and select queries. The same file name is used for both the database
 * asset and the file on disk.
 */
package com.valralor.mobitrip.address;

public class AddressDatabaseNamespace {
	public static final String DATABASE_NAME = "addressesDB.mgd";
	public static final String TABLE_NAME = "addresses";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_COUNTRY_ID = "country_id";
	public static final String COLUMN_LEVEL_1_ID = "level_1_id";
	public static final String COLUMN_LEVEL_2_ID = "level_2_id";
	public static final String COLUMN_LEVEL_3_ID = "level_3_id";
	public static final String COLUMN_TOWN_ID = "town_id";
	public static final String COLUMN_STREET_ID = "street_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_LON = "lon";
	public static final String COLUMN_LAT = "lat";
	public static final String SEPARATOR = ";";
}
