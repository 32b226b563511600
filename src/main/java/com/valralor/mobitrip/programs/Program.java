/*
 * Models a trip program identified by a lower-cased main id plus a language id, grouping the
 * packet definitions (modes) that belong to it. It derives per-mode database names,
 * SimpleProgramMode keys and the sorted, de-duplicated list of mode type ids. Its map position is
 * held in a ProgramLocationDetails created at construction, and icons are loaded lazily from an
 * image file that is looked up in two directories. One shared common program is kept in a static
 * field, and its center follows the live map center of the MobiTripContext given on the first
 * call.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.PacketDef;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Program {

	public static final String COMMON_PROGRAM_ID = "common"; 
	public static final int POLYGON_ALPHA = 100;
	
	
	/**
	 * Created on the first getCommonProgram call and reused afterwards; it is never reset here.
	 */
	private static Program commonProgram = null;
	private String id;
	private String title;
	private int languageId;
	private String description;
	private Set<PacketDef> packets;
	private MapType map;
	private String imageSource;
	private Drawable drawable; 
	private Drawable mapDrawable;
	private boolean onLineMapRecommended = false;
	private boolean isAnyRoute;
	private ProgramType programType = ProgramType.DEFAULT;
	private ProgramLocationDetails locationDetails;
	
	private ProgramModeType.PlaceModeIdComparator placeModeIdComparator = new ProgramModeType.PlaceModeIdComparator();

	private Program(String id, String title, String description, int languageId, Long centerLat, Long centerLon, MapType type, String imageSource, Drawable drawable) {
		// The id is normalised to its main program id and lower-cased, but locationDetails below
		// receives the raw id.
		this.id = ProgramModesManager.getMainProgramId(id).toLowerCase();
		this.title = title;
		this.languageId = languageId;
		this.description = description;
		this.packets = new HashSet<PacketDef>();
		this.map = type;
		this.imageSource = imageSource;
		this.drawable = drawable;
		// Must stay after the assignments of id and imageSource, because getImageFile() reads
		// both; the icon file is null when imageSource is null.
		this.locationDetails = new ProgramLocationDetails(id, getImageFile(), MapUtils.getWgsPoint(centerLat, centerLon)); 
	}
	
	public static Program getCommonProgram(final MobiTripContext mobiTripContext, Context context) {
		// The anonymous subclass captures the mobiTripContext from this first call; later calls
		// with another context still follow the first one's map center.
		if (commonProgram == null) {
			commonProgram = new Program(
					COMMON_PROGRAM_ID, 
					Language.getLocalLanguage().getId(), 
					context.getString(R.string.favorite_group_type), 
					context.getString(R.string.place_mode_maps_description), 
					MapUtils.getLat(mobiTripContext.getMapCenter()), 
					MapUtils.getLon(mobiTripContext.getMapCenter()), 
					MapType.NONE, 
					context.getResources().getDrawable(R.drawable.commonprogramicon)) {
			
				// These overrides report the map center at call time instead of the point fixed
				// into locationDetails at creation.
				@Override
				public WgsPoint getCenter() {
					return mobiTripContext.getMapCenter();
				}
				
				@Override
				public Long getCenterLat() {
					return MapUtils.getLat(mobiTripContext.getMapCenter());
				}
				
				@Override
				public Long getCenterLon() {
					return MapUtils.getLon(mobiTripContext.getMapCenter());
				}
			};
		}
		// Runs on every call, so the program type is reset to OFFLINE_MAP_TILES even if a caller
		// changed it since the last call.
		commonProgram.setProgramType(ProgramType.OFFLINE_MAP_TILES);
		return commonProgram;
	}
	public Program(String id, int languageId, String title, String description, Long centerLat, Long centerLon, MapType type, String imageSource) {
		this(id, title, description, languageId, centerLat, centerLon, type, imageSource, null);
	}
	
	public Program(String id, int languageId, String title, String description, Long centerLat, Long centerLon, MapType type, Drawable drawable) {
		this(id, title, description, languageId, centerLat, centerLon, type, null, drawable);
	}
	
	public void addMode(PacketDef placeMode) {
		packets.add(placeMode);
	}

	public String getDatabaseName(Integer modeId) {
		// Joins id, mode id and language with underscores; id "abc", mode 3 and language 1 give
		// "abc_3_1".
		return new StringBuilder(id).append("_").append(modeId).append("_").append(languageId).toString();
	}
	
	public SimpleProgramMode getSimpleProgramMode(int programModeId) {
		return new SimpleProgramMode(id, programModeId, languageId);
	}
	
	public List<SimpleProgramMode> getSimpleProgramModes() {
		List<SimpleProgramMode> ret = new ArrayList<SimpleProgramMode>();
		for (PacketDef programMode : packets) {
			ret.add(getSimpleProgramMode(programMode.getId()));
		}
		return ret; 
	}
	
	public Long getCenterLat() {
		return locationDetails.getActingPoint() == null ? null : MapUtils.getLat(locationDetails.getActingPoint());
	}
	
	public Long getCenterLon() {
		return locationDetails.getActingPoint() == null ? null : MapUtils.getLon(locationDetails.getActingPoint());
	}

	public WgsPoint getCenter() {
		return locationDetails.getActingPoint();
	}
	
	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setId(String id) {
		this.id = id.toLowerCase();
	}

	/**
	 * The set merges modes sharing a packet type; the route type id is added when isAnyRoute is
	 * set, and the result is ordered by PlaceModeIdComparator.
	 */
	public List<Integer> getModeTypeIds() {
		Set<Integer> modes = new HashSet<Integer>();
		for (PacketDef programMode : packets) {
			modes.add(programMode.getPacketType());		
		}
		if (hasRoute()) {		
			modes.add(ProgramModeType.ROUTE.getId());
		}
		List<Integer> ret = new ArrayList<Integer>(modes);
		Collections.sort(ret, placeModeIdComparator);
		return ret;
	}
	
	
	public Collection<PacketDef> getPacketDefs() {
		return packets;
	}
	
	public String getImageSource() {
		return imageSource;
	}

	public static File getImageFile(Program program, String imagePath) {
		return getImageFile(program.getId(), program.getLanguageId(), imagePath);
	}

	/**
	 * Prefers the shared mode directory; if no file exists there, it returns the program- and
	 * language-specific path without checking that it exists.
	 */
	public static File getImageFile(String programId, int languageId, String imagePath) {
		//for backward compatibility use the first one
		File file = new File(DirUtils.APPLICATION_DATABASE_MODE_DIR + "/" + imagePath); 
		if (!file.exists()) {
			file = new File(AppUtils.getProgramPath(DirUtils.APPLICATION_POINTS_DIR_LOCATED, programId.toLowerCase(), languageId) + "/" + imagePath);
		}
		return file;
	}
	
	public File getImageFile() {
		return imageSource != null ? getImageFile(this, imageSource) : null;
	}
	
	public Drawable getDrawable() {
		// Programs built with a Drawable never reach the file lookup; others load it from the
		// image file on first use and keep it.
		if (drawable == null) {
			File imageFile = getImageFile();
			drawable = UiUtils.getDrawableFromFile(imageFile, true, UiUtils.isXLarge());
		}
		return drawable;
	}

	public Drawable getMapDrawable() {
		if (mapDrawable == null) {
			// Built separately from getDrawable: the file image is scaled by height to
			// ImageType.PROGRAM's width and cached.
			mapDrawable = UiUtils.getScaleDrawableByHeight(UiUtils.getDrawableFromFile(getImageFile(), true), ImageType.PROGRAM.getWidth());
		}
		return mapDrawable;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getLanguageId() {
		return languageId;
	}

	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}
	
	public MapType getMapType() {
		return map;
	}
	
	public void setAnyRoute(boolean isAnyRoute) {
		this.isAnyRoute = isAnyRoute;
	}
	
	public boolean hasRoute() {
		return isAnyRoute;
	}

	public boolean isOnLineMapRecommended() {
		return onLineMapRecommended;
	}

	public void setOnLineMapRecommended(boolean onLineMapRecommendation) {
		this.onLineMapRecommended = onLineMapRecommendation;
	}

	public ProgramType getProgramType() {
		return programType;
	}

	public void setProgramType(ProgramType programType) {
		this.programType = programType;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Program) {
			Program other = (Program) o;
			// Ids compare without case and languages must match. hashCode stays consistent with
			// this because it uses only the id length, which does not depend on case: "Krakow" in
			// language 2 gives 6*13 + 2*11 = 100.
			return other.getId().equalsIgnoreCase(id) && other.languageId == languageId;
		}
		return false;
	}
    
	@Override
	public int hashCode() {
		return id.length() * 13 + languageId * 11; 
	}

	public ProgramLocationDetails getLocationDetails() {
		return locationDetails;
	}
	
	/**
	 * Builds the key from a data packet: lower-cased place id, packet type, and the language
	 * looked up from its string id.
	 */
	public static SimpleProgramMode getSimpleProgramMode(DataPacketDef dataDef) {
		return new SimpleProgramMode(
			dataDef.getPlaceId().toLowerCase(), 
			dataDef.getPacketType(), 
			Language.getByStringId(dataDef.getLngId()).getId());
	}
	
	@Override
	public String toString() {
		return new StringBuilder(id).append(" ").append(languageId).toString();
	}
	
}
