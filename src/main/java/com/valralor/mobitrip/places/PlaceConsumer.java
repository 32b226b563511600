package com.valralor.mobitrip.places;

import java.util.Collection;

public interface PlaceConsumer {

	/**
	 * Consume package of places.
	 * @param updateId update id
	 * @param places package of places
	 * @param lastPackage package flag
	 */
	public boolean consumePlaces(int updateId, Collection<MTPlace> places, boolean lastPackage);
	
	/**
	 * Get size of the place packages requested by this consumer
	 */
	public int getPlacesPackageSize();
}
