/*
 * Models one map point (a place or an event) with its location, rankings, zoom bounds and group
 * types, and finds its picture, audio and text files on disk. File lookups first try a directory
 * built from the place's source program mode and then fall back to a shared directory. Zoom bounds
 * are kept both raw and converted through MapUtils.toMapZoom, and the zoom setters keep the two in
 * step. Group types set the myplace and hidden-range flags. Two factory methods return ranking
 * items that write straight back into this place's rankings.
 */
package com.valralor.mobitrip.places;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.nutiteq.components.Placemark;
import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.filtering.RankingCriteriaItem;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.images.ImageType;
import com.valralor.mobitrip.images.PictureDetail;
import com.valralor.mobitrip.info.AudioSourceProvider;
import com.valralor.mobitrip.maps.MapUtils;
import com.valralor.mobitrip.maps.Transformation;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Equality and hashing use only the id, so two instances with the same id count as the same
 * element in sets and maps whatever their other fields hold.
 */
public class MTPlace implements AudioSourceProvider {
	public final static int LOCATION_POINT_TYPE = -1;
	/**
	 * GPS_PLACE_ID has the same value, -1, as LOCATION_POINT_TYPE, and TAPPED_PLACE_ID is -2.
	 */
	public final static int GPS_PLACE_ID = -1;
	public final static int TAPPED_PLACE_ID = -2;
	/**
	 * Picture positions 0 through 9 are probed by getMainPicture, getPictureFiles and getPictures.
	 */
	public final static int MAX_PICTURE_NUMBER = 10;
	
	public final static int ENTITY_TYPE_PLACE = 1;

	/**
	 * One counter is shared by all instances and is not synchronized, so the first call to
	 * getUniqueId returns 1.
	 */
	private static int uniqueIdGen = 0;
	
	private int id;
	private WgsPoint location;
	private int maxGroupRanking;
	private int generalRanking;
	private int zoomLevel;
	private String textFileName;
	private String text;
	private String audioFileName;
	private String label;
	private int placeTypeId;
	/**
	 * Each pair holds a group id first and a ranking value second, as read back by the type
	 * ranking item.
	 */
	private Set<Pair<Integer, Integer>> groupTypes;
	private Set<Pair<Integer, Integer>> childrenGroupTypes;
	/**
	 * The two shorter constructors pass -1 here and for maxChildGroupRanking when no child ranking
	 * is given.
	 */
	private int childGeneralRanking;
	private int maxChildGroupRanking;
	private int parentId;
	private boolean isParent = false;
	private boolean hasEvent = false;
	private boolean hasRoute = false;
	private boolean isDistinguished = false;
	private int altitiude = 0;
	
	private int maxZoomLevel;
	/**
	 * Derived from maxZoomLevel by MapUtils.toMapZoom in setMaxZoomLevel; isVisibleAtZoom compares
	 * against this value.
	 */
	private int maxMapZoomLevel;
	
	private int minZoomLevel;
	private int minMapZoomLevel;
	private boolean selected = false;
	private boolean reduced = false;
	private boolean visible = true;	
	/**
	 * Null means not looked up yet; hasPrivateIcon fills it on its first call and returns the
	 * cached value after that.
	 */
	private Boolean hasPrivateIcon = null;
	/**
	 * Computed once in the constructor and not recomputed when the group types change later.
	 */
	private boolean isInHiddenRange = false;
	private boolean favorite = false;
	private boolean myplace = false;
	private EntityType entityType = EntityType.PLACE;
	private List<Integer> tagsId = new ArrayList<Integer>();
	private Integer onMapTag = null;
	
	/**
	 * The original source program mode of the place.
	 */
	private SimpleProgramMode orginalSourceProgramMode = null;
	/**
	 * The program mode the place comes from.
	 */
	private SimpleProgramMode sourceProgramMode = null;
	
	/**
	 * groupTypes must not be null, because the constructor iterates it. setGroupTypes runs before
	 * that loop, so myplace is already set when the hidden-range check runs. Both sets are stored
	 * by reference and not copied.
	 */
	public MTPlace(int id, int parentId, WgsPoint location, int maxGroupRanking, int generalRanking, 
			int childMaxGroupRanking, int childGeneralRanking, int zoomLevel, int maxZoomLevel, int minZoomLevel,  
			Set<Pair<Integer, Integer>> groupTypes, Set<Pair<Integer, Integer>> groupSubTypes, int placeTypeId, 
			String label, String textFileName, String audioFileName, EntityType enityType,  SimpleProgramMode sourceProgramMode) {
		this.id = id;
		this.sourceProgramMode = sourceProgramMode;
		this.location = location;
		this.maxGroupRanking = maxGroupRanking;
		this.generalRanking = generalRanking;
		this.zoomLevel = zoomLevel;
		this.setGroupTypes(groupTypes);
		this.childrenGroupTypes = groupSubTypes;
		this.placeTypeId = placeTypeId;
		this.childGeneralRanking = childGeneralRanking;
		this.maxChildGroupRanking = childMaxGroupRanking;
		this.textFileName = textFileName;
		this.label = label;
		this.audioFileName = audioFileName;
		this.parentId = parentId;
		this.setMaxZoomLevel(maxZoomLevel);
		this.setMinZoomLevel(minZoomLevel);
		this.entityType = enityType;
		// The loop stops at the first group id found in GroupTypeManager.hiddenRange, since one
		// match is enough to set the flag.
		for (Pair<Integer, Integer> grp : groupTypes) {
			if (GroupTypeManager.hiddenRange.contains(grp.first)) {
				isInHiddenRange = true;
				break;
			}
		}
	}
	
	public static int getUniqueId() {
		uniqueIdGen++;
		return uniqueIdGen;
	}
	
	public MTPlace(int id, int parentId, WgsPoint location, int maxGroupRanking, int generalRanking, int zoomLevel, int maxZoomLevel, int minZoomLevel,  
			Set<Pair<Integer, Integer>> groupTypes, int placeTypeId, String label, String textFileName, String audioFileName, SimpleProgramMode sourceProgramMode) {
		// Passes -1 for both child rankings, an empty set of child group types and
		// EntityType.PLACE.
		this(id, parentId, location, maxGroupRanking, generalRanking, -1, -1, zoomLevel, maxZoomLevel, minZoomLevel,
				groupTypes, new HashSet<Pair<Integer, Integer>>(), placeTypeId, label, textFileName, audioFileName, EntityType.PLACE, sourceProgramMode);
	}
	
	public MTPlace(int id, int parentId, WgsPoint location, int generalRanking, int childGeneralRanking, int zoomLevel, 
			int maxZoomLevel, int minZoomLevel,  int placeTypeId, String label, String textFileName, String audioFileName, SimpleProgramMode sourceProgramMode) {
		// Passes -1 for maxGroupRanking and empty group sets, so a place built this way starts
		// with myplace and isInHiddenRange both false.
		this(id, parentId, location,  -1, generalRanking, -1, childGeneralRanking, zoomLevel, maxZoomLevel, minZoomLevel,
				new HashSet<Pair<Integer, Integer>>(), new HashSet<Pair<Integer, Integer>>(), placeTypeId, label, textFileName, audioFileName, EntityType.PLACE, sourceProgramMode);
	}
	
	public void setOrginalSourceProgramMode(SimpleProgramMode orginalSourceProgramMode) {
		this.orginalSourceProgramMode = orginalSourceProgramMode;
	}

	public SimpleProgramMode getOrginalSourceProgramMode() {
		return orginalSourceProgramMode;
	}
	
	public SimpleProgramMode getSourceProgramMode() {
		return sourceProgramMode;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}
	
	public boolean isFavorite() {
		return favorite;
	}

	public boolean isMyplace() {
		return myplace;
	}
	
	public void setAltitiude(int atitiude) {
		this.altitiude = atitiude;
	}

	public int getAltitiude() {
		return altitiude;
	}
	
	public boolean isInHiddenRange() {
		return isInHiddenRange;
	}

	public Placemark getPlacemark(Transformation transformation, MobiTripContext mobiTripContext, Context context) {
		return new MapPlacemark(this, transformation, mobiTripContext, context);
	}

	public int getParentId() {
		return parentId;
	}
	
	public void setDistinguished(boolean isDistinguished) {
		this.isDistinguished = isDistinguished;
	}
	
	public boolean isDistinguished() {
		return isDistinguished;
	}
	
	/**
	 * The result is cached on the first call. A later change to favorite, or a file added or
	 * removed afterwards, does not change the answer.
	 */
	public boolean hasPrivateIcon() {
		if (hasPrivateIcon == null) {
			File privateIconDestDir;
			//if it is a favorite look for the icon in a special directory
			if (isFavorite()) {
				// Favorites are looked up under a fixed mode named "common" with the
				// MAP_AND_FAVORITE type and the local language, not under the place's own source
				// mode.
				privateIconDestDir = new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED, new SimpleProgramMode("common", ProgramModeType.MAP_AND_FAVORITE.getId(), Language.getLocalLanguage().getId())));
			} else {
				privateIconDestDir = new File(AppUtils.getProgramModePath(DirUtils.APPLICATIONS_PRIVATE_ICONS_DIR_LOCALED, sourceProgramMode));
			}	
			// Only the NORMAL icon size is checked for existence.
			File privateFile = new File(privateIconDestDir, ImageType.getPrivateIconName(id, ImageType.NORMAL));
			hasPrivateIcon = privateFile.exists();
		}
		return hasPrivateIcon;
	}
	
	public void setParentId(int parentId) {
		this.parentId = parentId;
	}
	
	public boolean isReduced() {
		return reduced;
	}

	public void setReduced(boolean reduced) {
		this.reduced = reduced;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	/**
	 * Always set zoom bounds through this setter or setMinZoomLevel, so that the map-zoom copy
	 * stays consistent with the raw level.
	 */
	public void setMaxZoomLevel(int groupZoomLevel) {
		this.maxZoomLevel = groupZoomLevel;
		this.maxMapZoomLevel = MapUtils.toMapZoom(groupZoomLevel);
	}

	public int getMinZoomLevel() {
		return minZoomLevel;
	}

	public void setMinZoomLevel(int minZoomLevel) {
		this.minZoomLevel = minZoomLevel;
		this.minMapZoomLevel = MapUtils.toMapZoom(minZoomLevel);
	}

	public boolean hasRoute() {
		return hasRoute;
	}

	public void setHasRoute(boolean hasRoute) {
		this.hasRoute = hasRoute;
	}
	
	public boolean hasEvent() {
		return hasEvent;
	}

	public void setHasEvent(boolean hasEvent) {
		this.hasEvent = hasEvent;
	}

	public boolean isParent() {
		return isParent;
	}

	public void setIsParent(boolean isParent) {
		this.isParent = isParent;
	}
	
	public enum Size {
		SMALL,
		MEDIUM,
		NORMAL
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public static File getPictureFile(int placeId, SimpleProgramMode sourceProgramMode) {
		return getPictureFile(placeId, sourceProgramMode, 0);
	}

	/**
	 * Tries the program-mode directory first, then the shared points image directory. The shared
	 * path is returned even when neither file exists, so callers must check exists() themselves.
	 */
	public static File getPictureFile(int placeId, SimpleProgramMode sourceProgramMode, int pos) {
		String fileName = PictureDetail.getPictureFileName(placeId, pos, PictureDetail.PictureType.PLACE);
		//file is from the showed program mode
		File file = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_IMAGES_DIR_LOCALED, sourceProgramMode), fileName);
		if (!file.exists()) {
			file = new File(DirUtils.APPLICATION_POINTS_IMAGES_DIR, fileName);
		}
		return file;
	}

	/**
	 * Returns the first position that holds a non-empty file. For example, if position 0 is
	 * missing and position 2 exists, picture 2 is returned. Returns null when no position has a
	 * file.
	 */
	public Drawable getMainPicture() {
		for (int i = 0; i < MAX_PICTURE_NUMBER; i++) {
			File file = getPictureFile(getId(), sourceProgramMode, i);
			if (file.exists()
					&& file.length() > 0) {
				return UiUtils.getDrawableFromFile(file, false);
			} 
		}
		return null;
	}

	public List<File> getPictureFiles() {
		List<File> ret = new ArrayList<File>();
		for (int i = 0; i < MAX_PICTURE_NUMBER; i++) {
			File file = getPictureFile(getId(), sourceProgramMode, i);
			if (file.exists()
					&& file.length() > 0) {
				ret.add(file);
			} 
		}
		return ret;
	}

	/**
	 * When a stored detail matches this id and position, that same object gets its picture set and
	 * is returned, which mutates the caller's list entries. Otherwise a new PLACE detail is
	 * created.
	 */
	public List<PictureDetail> getPictures(List<PictureDetail> storedPictureDetails) {
		List<PictureDetail> ret = new ArrayList<PictureDetail>();
		for (int i = 0; i < MAX_PICTURE_NUMBER; i++) {
			File file = getPictureFile(getId(), sourceProgramMode, i);
			if (file.exists()
					&& file.length() > 0) {
				Drawable dr = UiUtils.getDrawableFromFile(file, false);
				PictureDetail detail = PictureDetail.findDetail(this.id, i, storedPictureDetails);
				if (detail != null) {
					detail.setPicture(dr);
				} else {
					detail = new PictureDetail(this.id, i, null, PictureDetail.PictureType.PLACE);
					detail.setPicture(dr);
				}
				ret.add( detail);
			} 
		}
		return ret;
	}

	public boolean hasAudio() {
		// Returns null when sourceProgramMode is null. File.length() returns 0 for a missing file,
		// so the length test already rejects missing files before exists() is called.
		File fileAudio = getAudioFile();
		return (fileAudio != null 
				&& fileAudio.length() > 0 
				&& fileAudio.exists());
	}

	public boolean hasPicture() {
		// Only position 0 is checked, so a place whose only pictures sit at later positions
		// reports false.
		File filePicutre = getPictureFile(getId(), sourceProgramMode);
		return (filePicutre.exists() && filePicutre.length() > 0);
	}

	public File getTextFile() {
		// Built under the shared text directory without the program mode.
		// getPlaceDesriptionFromFile checks for a null name before reading.
		return new File(DirUtils.APPLICATION_POINTS_TXT_DIR + "/" +getTextFileName());
	}

	public String getText() {
		return text;
	}

	public void setText(String placeDescription) {
		this.text = placeDescription;
	}

	public String getPlaceDesriptionFromFile() {
		return textFileName != null ? AppUtils.getTextFromFile(getTextFile()) : null;
	}

	public String getAudioFileName() {
		return audioFileName;
	}

	@Override
	public File getAudioFile() {
		// Without a source mode there is no localized directory to build, so null is returned.
		// Callers such as hasAudio check for null.
		if (sourceProgramMode == null) {
			return null;
		}
		// Prefers the program-mode audio directory and falls back to the shared legacy directory
		// when that file is absent. The legacy path is returned even if it does not exist either.
		File ret = getNewLocationAudioFile();
		if (ret == null || !ret.exists()) {
			ret = getLegacyLocationAudioFile();
		}
		return ret;
	}

	private File getLegacyLocationAudioFile() {
		return new File(DirUtils.APPLICATION_POINTS_AUDIO_DIR + "/" + getAudioFileName());
	}

	private File getNewLocationAudioFile() {
		return sourceProgramMode == null ? null : new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_AUDIO_DIR_LOCALED, sourceProgramMode) + "/" + getAudioFileName());
	}

	public void setAudioFileName(String audioFilePath) {
		this.audioFileName = audioFilePath;
	}

	public String getTextFileName() {
		return textFileName;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Raises the place to just above the highest favorite ranking. For example, if getRelatedValue
	 * returns 5, generalRanking becomes 6 and every group type keeps its group id with ranking 6.
	 * zoomLevel rises by 2, maxZoomLevel by 4, and minZoomLevel becomes 1.
	 */
	public void setMaxRankings(){
		int maxRanking = RankingDetail.getMax().getRelatedValue(RankingMode.FAVORITE,false) + 1;
		this.generalRanking = maxRanking;
		// The new pairs are gathered in a separate list and the set is refilled after the loop, so
		// groupTypes is never changed while it is being iterated.
		List<Pair<Integer,Integer>> list = new ArrayList<Pair<Integer,Integer>>();
		for (Pair<Integer,Integer> type : groupTypes){
			maxRanking = RankingDetail.getMax().getRelatedValue(RankingMode.FAVORITE,false) + 1;
			list.add(new Pair<Integer,Integer>(type.first, maxRanking));
		}
		zoomLevel += 2;
		this.setMaxZoomLevel(maxZoomLevel + 4);
		// The setter is used so minMapZoomLevel is derived again from the new minimum.
		this.setMinZoomLevel(1);
		// Clearing acts on the set object passed in at construction or through setGroupTypes, so
		// anyone else holding that set sees the change.
		groupTypes.clear();
		groupTypes.addAll(list);
	}
	
	public Set<Pair<Integer, Integer>> getGroupTypes() {
		return groupTypes;
	}

	/**
	 * myplace becomes true when any pair has -9 as its group id, and false otherwise.
	 * isInHiddenRange is not recomputed here. A pair with a null first value would throw on
	 * unboxing.
	 */
	public void setGroupTypes(Set<Pair<Integer, Integer>> groupTypes) {
		this.groupTypes = groupTypes;
		for (Pair<Integer, Integer> pair : this.groupTypes) {
			if (pair.first == -9) {
				myplace = true;
				return;
			}
		}
		myplace = false;
	}
	
	public Set<Pair<Integer, Integer>> getChildrenGroupTypes() {
		return childrenGroupTypes;
	}
	
	public void setChildGeneralRanking(int value) { 
		this.childGeneralRanking = value;
	}

	public int getPlaceTypeId() {
		return placeTypeId;
	}

	public WgsPoint getWgsLocation() {
		return location;
	}
	
	
	public void setLocation(WgsPoint location) {
		this.location = location;
	}

	public int getId() {
		return id;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getGeneralRanking() {
		return generalRanking;
	}

	public int getMaxGroupRanking() {
		return maxGroupRanking;
	}

	public void setMaxGroupRanking(int maxGroupRanking) {
		this.maxGroupRanking = maxGroupRanking;
	}
	
	public int getChildGeneralRanking() {
		return childGeneralRanking;
	}

	public int getMaxChildGroupRanking() {
		return maxChildGroupRanking;
	}
	
	public EntityType getEntityType() {
		return entityType;
	}
	
	/**
	 * Copies the ids into this place's own list rather than keeping the caller's list; a null list
	 * throws.
	 */
	public void setTagsId(List<Integer> tagsId, Integer onMapId) {
		this.tagsId.clear();
		this.tagsId.addAll(tagsId);
		this.onMapTag = onMapId;
	}
	
	public List<Integer> getTagsId() {
		return tagsId;
	}
	
	public Integer getOnMapTag() {
		return onMapTag;
	}	

	@Override
	public boolean equals(Object o) {
		return (o != null && o instanceof MTPlace && id == ((MTPlace)o).id );
	}

	@Override
	public int hashCode() {
		// Consistent with equals, because equal ids always give equal hashes. Ids 7 and 507 both
		// hash to 7, and a negative id keeps its sign, so -2 hashes to -2.
		return id % 500;
	}

	@Override
	public String toString() {
		return "ID:" + this.id + ":" + this.getLabel() + " - " + super.toString();
	}

	/**
	 * True when zoom lies between maxMapZoomLevel and minMapZoomLevel inclusive. For example, with
	 * maxMapZoomLevel 3 and minMapZoomLevel 10, zoom 5 is visible and zoom 11 is not.
	 */
	public boolean isVisibleAtZoom(int zoom) {
		return (this.maxMapZoomLevel <= zoom && this.minMapZoomLevel >= zoom);
	}
	
	/**
	 * The item is bound to this place and groupId. setRanking replaces every group type with the
	 * single pair (groupId, value + 1); a ranking of value 3 stores (groupId, 4), and getRanking
	 * then looks up the detail for 4. getRanking returns null when no pair has groupId.
	 */
	public RankingCriteriaItem getTypeRankingableItem(final String label, final int groupId) {
		return new RankingCriteriaItem() {
			
			@Override
			public void setRanking(RankingDetail ranking) {
				MTPlace.this.groupTypes.clear();
				Pair<Integer, Integer> rankingValue = new Pair<Integer, Integer>(groupId, ranking.getValue() + 1); 
				MTPlace.this.groupTypes.add(rankingValue);
			}
			
			@Override
			public void setBelowRanking(RankingDetail ranting) {}
					
			@Override
			public RankingDetail getRanking() {
				for (Pair<Integer, Integer> gp: MTPlace.this.groupTypes) {
					// Compares a boxed Integer with an int, so the value is unboxed and compared
					// by number, not by reference.
					if (gp.first == groupId) {
						return RankingDetail.getRankingDetail(gp.second);
					}
				}
				return null;
			}
			
			@Override
			public RankingDetail getBelowRanking() {
				return null;
			}
			
			@Override
			public String getLabel() {
				return label;
			}
			
			@Override
			public Drawable getDrawable(Context context) {
				return null;
			}
			
			@Override
			public boolean isChecked() {
				return true;
			}

			@Override
			public void setChecked(boolean isChecked) {}
		};
	}
	
	/**
	 * Works like the type item but on generalRanking alone. It stores value + 1 and reads back the
	 * detail for the stored number, always reports checked, and ignores below-ranking and checked
	 * updates.
	 */
	public RankingCriteriaItem getGeneralRankingableItem(final String label) {
		
		return new RankingCriteriaItem() {
			
			@Override
			public void setRanking(RankingDetail ranking) {
				MTPlace.this.generalRanking = ranking.getValue() + 1;
			}
			
			@Override
			public RankingDetail getRanking() {
				return RankingDetail.getRankingDetail(generalRanking);
			}
			
			@Override
			public RankingDetail getBelowRanking() {
				return null;
			}
			
			@Override
			public void setBelowRanking(RankingDetail ranking) {
			}
			
			@Override
			public String getLabel() {
				return label;
			}
			
			@Override
			public Drawable getDrawable(Context context) {
				return null;
			}
			
			@Override
			public boolean isChecked() {
				return true;
			}
			
			@Override
			public void setChecked(boolean isCheked) {

			}		
		};
		
	}

	/**
	 * PLACE has type id 1, taken from ENTITY_TYPE_PLACE, and EVENT has type id 2.
	 */
	public enum EntityType {
		PLACE(ENTITY_TYPE_PLACE),
		EVENT(2);
		
		private int typeId;
		
		private EntityType(int typeId) {
			this.typeId = typeId;
		}
		
		public int getTypeId() {
			return typeId;
		}
		
		/**
		 * Unknown ids fall back to PLACE, so 7 maps to PLACE instead of failing.
		 */
		public static EntityType getEntityType(int typeId) {
			for (EntityType type : EntityType.values()) {
				if (Objects.eq(type.getTypeId(), typeId)) {
					return type;
				}
			}
			return PLACE;
 		}
	}

}
