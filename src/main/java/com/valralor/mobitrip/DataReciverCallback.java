/*
 * Display side of DataReceiver's loading. It answers which places and routes are shown, stored or
 * due for removal, accepts additions and removals, and receives loadingEnd. DataReceiver calls it
 * from its consumer thread, and also calls loadingEnd from consumePlaces.
 */
package com.valralor.mobitrip;

import com.valralor.mobitrip.places.MTPlace;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.routes.MTRoute;

import java.util.Collection;

public interface DataReciverCallback {
	
	public void synchFavorite(MTPlace place);
	
	public void addPlacesToDataDisplayManager(Collection<MTPlace> placesToShow, boolean loadingFinished);
	
	public Collection<MTPlace> getNotAddedSpecialPoints();
	
	public boolean isPlaceAlreadyStored(MTPlace place);
	
	public void loadingEnd(SimpleProgramMode spm);
	
	public boolean isPlaceToRemove(MTPlace place);
	
	public void removePlacesFromDataDisplayManager(Collection<MTPlace> placesToRemove);

	public Collection<MTPlace> getAllPlaces();

	public Collection<MTRoute> getAllRoutes();

	public void addRoutesToDataDisplayManager(Collection<MTRoute> loadedRoutes);

	public void removeRoutesFromDataDisplayManager(
			Collection<MTRoute> routesToRemove);
}
