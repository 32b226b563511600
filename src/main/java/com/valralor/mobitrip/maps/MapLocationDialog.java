/*
 * Builds a chooser dialog of stored map locations for a position and records the user's pick in
 * MobiTripContext. The dialog is created once in init, and show rebuilds its rows through refresh
 * each time before opening it. A location is listed only if a stored map with the same name has a
 * file for the position. A default OpenStreetMap entry is always appended last. The current
 * selection, or the default when none is set, has its icon merged with the tick drawable.
 */
package com.valralor.mobitrip.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import com.nutiteq.components.MapPos;
import com.nutiteq.maps.StoredMap;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapLocationDef;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.Action;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MapLocationDialog {
	
	/**
	 * Id of the default entry; picking the default stores that entry in the context rather than
	 * clearing the selection.
	 */
	public static int DEFAULT_MAP_LOCATION_ID = 0; 

	private Context context;
	private Dialog dialog;
	private LinearLayout layout;
	
	private Map<Integer, Drawable> icons;
	private MobiTripContext mobiTripContext;
	private Drawable tick;
	
	public MapLocationDialog(MobiTripContext mobiTripContext, Context context) {
		this.context = context;
		this.mobiTripContext = mobiTripContext;
		init();
	}

	private void init() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		builder.setView(layout);
		dialog = builder.create();
		tick = context.getResources().getDrawable(R.drawable.confirm);
	}
	
	private void refresh(final MapPos pos, List<MapLocationDef> mapLocationLanguagesStored, List<StoredMap> storedMaps){
		layout.removeAllViews();
		List<MapLocationDef> mapLocationLanguages = new ArrayList<MapLocationDef>(mapLocationLanguagesStored);
		boolean existsAlreadyToLoad = false;
		for(final MapLocationDef mapLocation: mapLocationLanguages){
			// Reset for each location so that a match found for an earlier location does not carry
			// over.
			existsAlreadyToLoad = false;
			for (StoredMap sm: storedMaps){
				// A stored map counts for this location if its name equals the location string and
				// its file for pos exists; one such map is enough.
				if (Objects.eq(sm.getName(), mapLocation.getLocation())){
					File requiredFile = MapUtils.getMapFile(pos, sm);
					if (requiredFile != null && requiredFile.exists()){
						existsAlreadyToLoad = true;
						break;
					}
				}
			}
			
			if (existsAlreadyToLoad ){
				// The icon is read from the stored-locations folder as <id>.mgzr; if it cannot be
				// loaded, the generic map drawable is used instead.
				Drawable dr = UiUtils.getDrawableFromFile(new File(DirUtils.APPLICATION_STORED_MAP_LOCATIONS, new StringBuilder(
						String.valueOf(mapLocation.getId())).append(".").append("mgzr").toString()), true); 
				if (dr == null){
					dr = context.getResources().getDrawable(R.drawable.map);
				}
				if (Objects.eq(mobiTripContext.getExtraStoredMapLocation(), mapLocation)){
					dr = UiUtils.mergeTransitionDrawables(dr, tick);
				}
				View view = UiUtils.getConfigurationActionView(dr, mapLocation.getTitle(),
						mapLocation.getDescription(), new Action() {
							
							@Override
							public void doIt() {
								mobiTripContext.setExtraStoredMapocation(mapLocation);
								dialog.dismiss();
							}
						}, context);
				view.setPadding(8, 8, 8, 0);
				layout.addView(view);
			}
		}
		final MapLocationDef defaultMapLocation = getDeafultMapLocation();
		Drawable dr = context.getResources().getDrawable(R.drawable.map); 
		// The default is ticked when nothing is selected or the default itself is selected. It is
		// compared with a freshly built instance, so the match depends on MapLocationDef equality.
		if(mobiTripContext.getExtraStoredMapLocation() == null || Objects.eq(mobiTripContext.getExtraStoredMapLocation(), 
				defaultMapLocation)){
			dr = UiUtils.mergeTransitionDrawables(dr, tick);
		}
		View view = UiUtils.getConfigurationActionView(dr,
				defaultMapLocation.getTitle(),
				defaultMapLocation.getDescription(), new Action() {
					
					@Override
					public void doIt() {
						mobiTripContext.setExtraStoredMapocation(defaultMapLocation);
						dialog.dismiss();
					}
				}, context);
		layout.addView(view);
		view.setPadding(8, 8, 8, 0);
	}

	public void show(MapPos pos, List<MapLocationDef> mapLocations, List<StoredMap> storedMaps) {
		// A null or empty location list opens nothing, so the default entry is never shown on its
		// own.
		if (mapLocations != null && mapLocations.size() != 0){
			refresh(pos, mapLocations, storedMaps);
			dialog.show();
		}
	}

	
	/**
	 * Built anew on every call, using DEFAULT_MAP_LOCATION_ID and a localized title and
	 * description.
	 */
	private MapLocationDef getDeafultMapLocation(){
		return new MapLocationDef(DEFAULT_MAP_LOCATION_ID, context.getString(R.string.map_location_deafult_title),
		context.getString(R.string.map_location_deafult_description), "OpenStreetMap", 1);
	}
	
}
