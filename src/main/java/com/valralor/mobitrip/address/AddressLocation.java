/*
 * Holds one address entry: its hierarchy ids from country down to street, a coordinate, and the
 * display name with a lowercase normalized copy for comparisons. The constructor derives the
 * location level from the most specific non-null id, and that level gives the map zoom for the
 * entry.
 */
package com.valralor.mobitrip.address;

import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.WgsLongPoint;

public class AddressLocation {
	private Integer countryId;
	private Integer level1Id;
	private Integer level2Id;
	private Integer level3Id;
	private Integer townId;
	private Integer streetId;
	private String normalizedStoredValue;
	private String storedValue;
	private int adressLocationId;
	private WgsLongPoint location;
	private LocationLevel locationLevel;

	public AddressLocation(int adressLocationId, Integer countryId, Integer level1Id, Integer level2Id, Integer level3Id, Integer townId, Integer streetId,
			WgsLongPoint location, String storedValue) {
		super();
		this.countryId = countryId;
		this.level1Id = level1Id;
		this.level2Id = level2Id;
		this.level3Id = level3Id;
		this.townId = townId;
		this.streetId = streetId;
		this.adressLocationId = adressLocationId;
		this.location = location;
		this.storedValue = storedValue;
		// Kept lowercase and normalized so it can be compared without case. A null name fails here
		// since AppUtils.normalize does not accept null.
		this.normalizedStoredValue = AppUtils.normalize(storedValue).toLowerCase();

		// Checks from most to least specific. For example, with streetId null and townId 7 the
		// level is TOWN, with zoom 13. If every id is null the level stays null.
		if (streetId != null) {
			this.locationLevel = LocationLevel.STREET;
		} else if (townId != null) {
			this.locationLevel = LocationLevel.TOWN;
		} else if (level3Id != null) {
			this.locationLevel = LocationLevel.LEVEL3;
		} else if (level2Id != null) {
			this.locationLevel = LocationLevel.LEVEL2;
		} else if (level1Id != null) {
			this.locationLevel = LocationLevel.LEVEL1;
		} else if (countryId != null) {
			this.locationLevel = LocationLevel.COUNTRY;
		}

	}

	public Integer getStreetId() {
		return streetId;
	}

	public Integer getCountryId() {
		return countryId;
	}

	public Integer getLevel1Id() {
		return level1Id;
	}

	public Integer getLevel2Id() {
		return level2Id;
	}

	public Integer getLevel3Id() {
		return level3Id;
	}

	public Integer getTownId() {
		return townId;
	}

	public int getAdressLocationId() {
		return adressLocationId;
	}

	public String getStoredValue() {
		return storedValue;
	}

	public String getNormalizedStoredValue() {
		return normalizedStoredValue;
	}

	public WgsLongPoint getLocation() {
		return location;
	}

	public LocationLevel getLocationLevel() {
		return locationLevel;
	}

	public void setLocation(WgsLongPoint location) {
		this.location = location;
	}

	@Override
	public String toString() {
		return storedValue + ":" + adressLocationId;
	}

	public enum LocationLevel {
		/**
		 * Zoom rises with specificity, from 6 for a country to 15 for a street.
		 */
		COUNTRY(6), LEVEL1(8), LEVEL2(10), LEVEL3(12), TOWN(13), STREET(15);

		private int zoomLevel;

		LocationLevel(int zoomLevel) {
			this.zoomLevel = zoomLevel;
		}

		public int getZoomLevel() {
			return zoomLevel;
		}
	}
}
