/*
 * Holds one information tag: its id, title, description and version number, seven flags that
 * decide where the tag is displayed, and a picture file derived from the id. The static helpers
 * turn a list of tag ids into tag objects by looking each one up with ProgramModesManager.getTag.
 * They keep only the tags whose flag matches one display place and sort the result with a shared
 * TagComparator. The picture file is recomputed whenever the id changes, so it always follows the
 * current id.
 */
package com.valralor.mobitrip.tags;

import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.programs.ProgramModesManager;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InformationTag {

	
	/**
	 * These defaults apply until setState is called: group access, list display and place details
	 * are on, and every other flag is off.
	 */
	private boolean groupAccess=true;
	private boolean searchAccess = false;

	private boolean showOnList=true;
	private boolean showInPlaceDetails=true;
	private boolean showInPlaceSubDetails=false;
	private boolean showOnMap=false;
	private boolean showOnPicture=false;

	
	
	private int id;
	private String title;
	private String description;
	private int ver;
	/**
	 * Derived from the id and never set directly; setId refreshes it.
	 */
	private File pictureFile;
	
	public InformationTag(int id, String title, String description, int ver){
		this.id = id;
		this.title = title;
		this.description = description;
		this.ver = ver;
		pictureFile = getPictureFile();
	}
	
	
	/**
	 * Replaces all seven flags at once. The arguments follow the field order above, so swapping
	 * two booleans quietly moves a tag to the wrong display place.
	 */
	public void setState(boolean groupAccess, boolean searchAccess, boolean showOnList, boolean showInPlaceDetails, boolean showInPlaceSubDetails, boolean showOnMap, boolean showOnPicture){
		this.groupAccess = groupAccess;
		this.searchAccess = searchAccess;
		this.showOnList = showOnList;
		this.showInPlaceDetails = showInPlaceDetails;
		this.showInPlaceSubDetails = showInPlaceSubDetails;
		this.showOnMap = showOnMap;
		this.showOnPicture = showOnPicture;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	private File getPictureFile(){
		// The file name is the id followed by ".tpg", inside DirUtils.FULL_TAGS_DIR; for example,
		// id 42 gives 42.tpg in that directory.
		return new File(DirUtils.FULL_TAGS_DIR, "" + id + "." + "tpg");
	}
	
	public boolean existPicture(){
		return pictureFile.exists();
	}
	
	public Drawable getPicture(){
		// Returns null when the file is absent, so callers receive no picture instead of a failed
		// load.
		return (pictureFile!=null && pictureFile.exists())?UiUtils.getDrawableFromFile(pictureFile, false): null;
	}
	
	public int getVer() {
		return ver;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setId(int id) {
		this.id = id;
		// Keeps the picture path in step with the new id; changing 42 to 7, for example, points it
		// at 7.tpg.
		pictureFile = getPictureFile();
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setVer(int ver) {
		this.ver = ver;
	}
	
	public boolean isGroupAccess() {
		return groupAccess;
	}
	
	public boolean isSearchAccess() {
		return searchAccess;
	}
	
	public boolean isShowInPlaceDetails() {
		return showInPlaceDetails;
	}
	
	public boolean isShowInPlaceSubDetails() {
		return showInPlaceSubDetails;
	}
	
	public boolean isShowOnList() {
		return showOnList;
	}
	
	public boolean isShowOnMap() {
		return showOnMap;
	}
	
	public boolean isShowOnPicture() {
		return showOnPicture;
	}
	
	/**
	 * A single comparator instance shared by all four list helpers.
	 */
	private static TagComparator tagComparator = new TagComparator();
	
	
	/**
	 * Ids that getTag does not resolve are dropped. Ids repeated in the input produce repeated
	 * entries, and an empty input gives an empty list. Every call returns a new list.
	 */
	public static List<InformationTag> getOnListTags(List<Integer> assignedTypes){
		List<InformationTag> topTags = new ArrayList<InformationTag>();
		for(int id : assignedTypes){
			InformationTag tag = ProgramModesManager.getTag(id);
			if(tag != null && tag.isShowOnList())
				topTags.add(tag);
		}
		Collections.sort(topTags, tagComparator);
		return topTags;
	}
	
	public static List<InformationTag> getDetailsTopTags(List<Integer> assignedTypes){
		List<InformationTag> topTags = new ArrayList<InformationTag>();
		for(int id : assignedTypes){
			InformationTag tag = ProgramModesManager.getTag(id);
			if(tag != null && tag.isShowInPlaceDetails())
				topTags.add(tag);
		}
		Collections.sort(topTags, tagComparator);
		return topTags;
	}
	
	public static List<InformationTag> getPictureTags(List<Integer> assignedTypes){
		List<InformationTag> topTags = new ArrayList<InformationTag>();
		for(int id : assignedTypes){
			InformationTag tag = ProgramModesManager.getTag(id);
			if(tag != null && tag.isShowOnPicture())
				topTags.add(tag);
		}
		Collections.sort(topTags, tagComparator);
		return topTags;
	}
	
	/**
	 * Follows the same filter-and-sort pattern, keyed on the place sub-details flag.
	 */
	public static List<InformationTag> getDetailsBottomTags(List<Integer> assignedTypes){
		List<InformationTag> buttomTags = new ArrayList<InformationTag>();
		for(int id : assignedTypes){
			InformationTag tag = ProgramModesManager.getTag(id);
			if(tag != null && tag.isShowInPlaceSubDetails())
				buttomTags.add(tag);
		}
		Collections.sort(buttomTags, tagComparator);
		return buttomTags;
	}
	
	
	
}
