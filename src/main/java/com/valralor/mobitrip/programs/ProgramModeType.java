/*
 * Keeps a process-wide registry of program modes keyed by integer id. It holds both built-in modes
 * backed by app resources and modes created at run time from an icon file and plain strings.
 * Built-in modes store resource ids and load their icons, title, description and search text
 * lazily on the first request that supplies a Context. Run-time modes instead scale one supplied
 * image into every icon size when constructed. Lookups by id fall back to UNKNOWN, and the sorted
 * lists keep only active modes, ordered by their order value.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.filtering.RankingMode;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramModeType extends SimpleProgramModeType {
		
	/**
	 * Each built-in passes its id, then main, normal, screen-dependent and small icon resources,
	 * title and description strings, ranking mode, default ranking detail, filter type,
	 * filter-title string or null, order and active flag. UNKNOWN (id -2) is what getPlaceModeType
	 * returns for unregistered ids.
	 */
	public static ProgramModeType UNKNOWN = new ProgramModeType(-2, R.drawable.unknown, R.drawable.questionmarks, R.drawable.questionmarks, R.drawable.smallunknownicone, R.string.place_mode_unknown, R.string.place_mode_unknown_description, RankingMode.FAVORITE, RankingDetail.LEVEL0, RankingFilterType.NONE, null, 10, false);
	
	public static ProgramModeType MAP_AND_FAVORITE = new ProgramModeType(0, R.drawable.modemap, R.drawable.modemapnormal, R.drawable.modemapscreen, R.drawable.modemapsmall, R.string.place_mode_maps, R.string.place_mode_maps_description, RankingMode.FAVORITE, RankingDetail.LEVEL2, RankingFilterType.NONE, null, 12, false);
	
	public static ProgramModeType SIGHTSEEING = new ProgramModeType(1, R.drawable.modetourism, R.drawable.modetourismnormal, R.drawable.modetourismscreen, R.drawable.modetourismsmall, R.string.place_mode_sightseeing,R.string.place_mode_sightseeing_description, RankingMode.FAVORITE, RankingDetail.LEVEL2, RankingFilterType.ONE_PER_TYPE, R.string.place_mode_ranking_filter_title, 1, true);
	
	public static ProgramModeType FOOD = new ProgramModeType(2, R.drawable.modefood, R.drawable.modefoodnormal, R.drawable.modefoodscreen, R.drawable.modefoodsmall, R.string.place_mode_food, R.string.place_mode_food_description, RankingMode.COMMERICAL, RankingDetail.LEVEL4, RankingDetail.LEVEL0, RankingFilterType.NONE, null, 4, true);
	
	public static ProgramModeType ACCOMODATION = new ProgramModeType(3, R.drawable.modeaccomod, R.drawable.modeaccomodnormal, R.drawable.modeaccomodscreen, R.drawable.modeaccomodsmall, R.string.place_mode_accomodation, R.string.place_mode_accomodation_description, RankingMode.COMMERICAL, RankingDetail.LEVEL4, RankingDetail.LEVEL0, RankingFilterType.ONE_FOR_ALL, R.string.place_mode_accomodation_filter_title, 5, true);
	
	public static ProgramModeType ENTERTAINMENT = new ProgramModeType(4, R.drawable.modeentertainment, R.drawable.modeentertainmentnormal, R.drawable.modeentertainmentscreen, R.drawable.modeentertainmentsmall, R.string.place_mode_entertainment, R.string.place_mode_entertainment_description, RankingMode.COMMERICAL, RankingDetail.LEVEL4, RankingDetail.LEVEL0, RankingFilterType.NONE, null, 6, true);
		
	public static ProgramModeType CULTURE = new ProgramModeType(5, R.drawable.modeculture, R.drawable.modeculturenormal, R.drawable.modeculturescreen, R.drawable.modeculturesmall, R.string.place_mode_culutre, R.string.place_mode_cluture_description, RankingMode.FAVORITE, RankingDetail.LEVEL0, RankingFilterType.NONE, null, 7, true);
	
	public static ProgramModeType OTHER = new ProgramModeType(6, R.drawable.modeothers, R.drawable.modeothersnormal, R.drawable.modeothersscreen, R.drawable.modeotherssmall, R.string.place_mode_other, R.string.place_mode_other_description, RankingMode.FAVORITE, RankingDetail.LEVEL0, RankingFilterType.NONE, null, 8, true);
			
	public static ProgramModeType EVENT = new ProgramModeType(7, R.drawable.modeevents, R.drawable.modeeventsnormal, R.drawable.modeeventsscreen, R.drawable.modeeventssmall, R.string.place_mode_events, R.string.place_mode_events_description, RankingMode.FAVORITE, RankingDetail.LEVEL0, RankingFilterType.ONE_FOR_ALL, R.string.place_mode_events_filter_title, 3, true);
		
	public static ProgramModeType ROUTE = new ProgramModeType(8, R.drawable.moderoute, R.drawable.moderoutenormal, R.drawable.moderoutescreen, R.drawable.moderoutesmall, R.string.place_mode_routes, R.string.place_mode_routes_description, RankingMode.FAVORITE, RankingDetail.LEVEL0, RankingFilterType.NONE, null, 2, true);
	
	/**
	 * Reuses the map mode's resources under id 51; like UNKNOWN and MAP_AND_FAVORITE it is
	 * inactive, so the sorted lists leave it out.
	 */
	public static ProgramModeType OFF_LINE_MAP = new ProgramModeType(51, R.drawable.modemap, R.drawable.modemapnormal, R.drawable.modemapscreen, R.drawable.modemapsmall, R.string.place_mode_maps, R.string.place_mode_maps_description, RankingMode.FAVORITE, RankingDetail.LEVEL2, RankingFilterType.NONE, null, 51, false);
	
	private static PlaceModeComparator comparator = new PlaceModeComparator();
	private static PlaceModeIdComparator comparatorId = new PlaceModeIdComparator();
	
	/**
	 * One Calendar is shared by all instances for the date helpers; each call resets its time
	 * before adding, so nothing carries over between calls.
	 */
	private static Calendar calendar = Calendar.getInstance();
	
	/**
	 * The static block below fills this map. Static initialisers run in textual order, so this
	 * declaration must stay above that block or the puts would hit null. Keying by id means a
	 * later mode with the same id replaces the earlier one.
	 */
	private static Map<Integer, ProgramModeType> programModeTypes = new HashMap<Integer, ProgramModeType>();
	
	static{
		programModeTypes.put(UNKNOWN.getId(), UNKNOWN);
		
		programModeTypes.put(MAP_AND_FAVORITE.getId(), MAP_AND_FAVORITE);
		programModeTypes.put(SIGHTSEEING.getId(), SIGHTSEEING);
		programModeTypes.put(FOOD.getId(), FOOD);
		programModeTypes.put(ACCOMODATION.getId(), ACCOMODATION);
		programModeTypes.put(ENTERTAINMENT.getId(), ENTERTAINMENT);
		programModeTypes.put(CULTURE.getId(), CULTURE);
		programModeTypes.put(OTHER.getId(), OTHER);
		programModeTypes.put(EVENT.getId(), EVENT);
		programModeTypes.put(ROUTE.getId(), ROUTE);
		
		programModeTypes.put(OFF_LINE_MAP.getId(), OFF_LINE_MAP);
	}
	
	/**
	 * Returns a new list on each call, so callers may change it without touching the registry; its
	 * order follows HashMap iteration, not the order field.
	 */
	public static List<ProgramModeType> values() {
		return new ArrayList<ProgramModeType>(programModeTypes.values());
	}
		
	/**
	 * Registers or replaces a mode by id; replacing a built-in id also changes what
	 * getPlaceModeType and the sorted lists return for that id.
	 */
	public static void addMode(ProgramModeType programModeType) {
		programModeTypes.put(programModeType.getId(), programModeType);
	}
	
	/**
	 * Shorter form for built-ins whose below-ranking detail is LEVEL0.
	 */
	private ProgramModeType(int modeTypeId, int mainImageResId, int normalImageResId, int screenDependedIconResId, 
			int smallIconResId, int titleResId, int descriptionResId, RankingMode rankingMode, RankingDetail defaultRankingDetail, RankingFilterType searchType, Integer searchTextId, int order, boolean active) {
		this(modeTypeId, mainImageResId, normalImageResId, screenDependedIconResId, smallIconResId, titleResId, descriptionResId, rankingMode, defaultRankingDetail, RankingDetail.LEVEL0, searchType, searchTextId, order, active);
	}
	
	/**
	 * Built-in modes keep only resource ids and pass no version. All Drawable fields stay null
	 * until a getter loads them with a Context.
	 */
	private ProgramModeType(int modeTypeId, int mainImageResId, int normalImageResId, int sizeDependedIconResId, 
			int smallIconResId, int titleResId, int descriptionResId, RankingMode rankingMode, RankingDetail defaultRankingDetail, RankingDetail defaultBelowRankingDetail, RankingFilterType searchType, Integer searchTextId, int order, boolean active) {
		super(modeTypeId, order, active, rankingMode, defaultRankingDetail, defaultBelowRankingDetail, searchType, null, 
				true);
		this.screenDependedIconResId = sizeDependedIconResId;
		this.mainIconResId = mainImageResId;
		this.normalImageResId = normalImageResId;			
		this.smallIconResId = smallIconResId;
		this.searchTextId = searchTextId;
		this.descriptionResId = descriptionResId;
		this.titleResId = titleResId;			
	}
	
	/**
	 * Loads a run-time mode's source image from the icons folder. A null name or a failed load
	 * gives the screen-size unknown drawable, so the scaling constructor gets that fallback
	 * instead of null.
	 */
	private static Drawable getIcon(String fileName, Context context){		
		Drawable ret = null;
		if (fileName != null){
			ret = UiUtils.getDrawableFromFile(new File(DirUtils.APPLICATION_ICONS_DIR, fileName), true);
		}
		if (ret == null){
			ret = context.getResources().getDrawable(R.drawable.modeunknownscreen);
		}
		return ret;
	}
	
	
	
	/**
	 * Run-time modes are always active and default to the maximum ranking detail and minimum
	 * below-ranking detail. They record the icon file name through setIconFileSource after
	 * construction.
	 */
	public ProgramModeType(int modeTypeId, String image64x64FileName, String title, String description, RankingMode rankingMode, RankingFilterType searchType, String searchText, int order, int version, Context context) {
		this(modeTypeId, getIcon(image64x64FileName, context), title, description, rankingMode, RankingDetail.getMax(), RankingDetail.getMin(), searchType, searchText, order, true, Integer.valueOf(version));
		setIconFileSource(image64x64FileName);
	}
	
	/**
	 * Scales the single image to every IconSize height up front, picking the big or small screen
	 * variant by UiUtils.isXLarge(). The four icon fields are filled here and the resource ids
	 * stay null, so the icon getters return these scaled copies and never reach the resource
	 * branches.
	 */
	private ProgramModeType(int modeTypeId, Drawable image64x64, String title, String description, RankingMode rankingMode, RankingDetail defaultRankingDetail, RankingDetail defaultBelowRankingDetail, RankingFilterType searchType, String searchText, int order, boolean active, Integer version) {
		super(modeTypeId, order, active, rankingMode, defaultRankingDetail, defaultBelowRankingDetail, searchType, version, false);
		this.screenDependedIcon = UiUtils.getScaleDrawableByHeight(image64x64, (UiUtils.isXLarge())?IconSize.SCREEN_BIG.size : IconSize.SCREEN_SMALL.size);
		this.mainIcon = UiUtils.getScaleDrawableByHeight(image64x64, IconSize.MAIN.size);
		this.normalImage = UiUtils.getScaleDrawableByHeight(image64x64, IconSize.NORMAL.size);
		this.smallIcon = UiUtils.getScaleDrawableByHeight(image64x64, (UiUtils.isXLarge())? IconSize.SMALL_BIG_SCREEN.size : IconSize.SMALL_SMALL_SCREEN.size);		
		setSearchText(searchText);
		setDescription(description);
		setTitle(title);
	}
	
	
	
	/**
	 * Returns one day before the timestamp, in the default time zone.
	 */
	public long getDefaultFromDate(long timestamp){
		calendar.setTimeInMillis(timestamp);
		calendar.add(Calendar.DATE, -1);
		return calendar.getTimeInMillis();
	}
	
	
	/**
	 * Adds one calendar month. Calendar clamps the day, so day 31 followed by a 30-day month gives
	 * day 30 of that month.
	 */
	public long getDefaultToDate(long timestamp){
		calendar.setTimeInMillis(timestamp);
		calendar.add(Calendar.MONTH, 1);
		return calendar.getTimeInMillis();
	}
	
	public Drawable getReducedSmallIcon(Context context){
		return getReducedSmallIcon(false, context);
	}
	
	private Drawable halfReducedSmallIcon;
	
	/**
	 * Both variants are built once from getSmallIcon and cached, so the Context of the first call
	 * decides the image. Half mode copies the small icon's bitmap and needs that icon to be a
	 * BitmapDrawable; the other mode makes it monochrome. Alpha 125 of 255 makes either one about
	 * half transparent.
	 */
	public Drawable getReducedSmallIcon(boolean halfReduce, Context context){
		if(halfReduce){
			if (halfReducedSmallIcon == null){
				// Wrapping the bitmap in a new drawable keeps the alpha change on this copy rather
				// than on the cached small icon.
				halfReducedSmallIcon = new BitmapDrawable(Resources.getSystem(), ((BitmapDrawable)getSmallIcon(context)).getBitmap());
				halfReducedSmallIcon.setAlpha(125);
			}
			return halfReducedSmallIcon;
		}else{
			if (reducedSmallIcon == null){
				reducedSmallIcon = UiUtils.reduceToMonochrome(getSmallIcon(context));
				reducedSmallIcon.setAlpha(125);
			}
			return reducedSmallIcon;
		}		
	}
	
	/**
	 * Each icon getter caches its drawable on the first call. For built-in modes that load goes
	 * through getIcon, using the size that matches the screen class at that moment.
	 */
	public Drawable getScreenDependedIcon(Context context){
		if (this.screenDependedIcon == null){
			this.screenDependedIcon = getIcon(this, (UiUtils.isXLarge())?IconSize.SCREEN_BIG : IconSize.SCREEN_SMALL, context);
		}
		return screenDependedIcon;
	}
	
	public Drawable getSmallIcon(Context context){
		if (this.smallIcon == null){
			this.smallIcon = getIcon(this, (UiUtils.isXLarge())? IconSize.SMALL_BIG_SCREEN : IconSize.SMALL_SMALL_SCREEN, context);
		}
		return smallIcon;			
	}		
	
	public Drawable getNormalImage(Context context){
		if (this.normalImage == null){
			this.normalImage = getIcon(this, IconSize.NORMAL, context);
		}
		return normalImage;
	}
	
	public Drawable getMainIcon(Context context){
		if (this.mainIcon == null){
			this.mainIcon = getIcon(this, IconSize.MAIN, context);
		}
		return mainIcon;
	}
	
	/**
	 * Only built-in modes have a resource id, so the string is read once into the stored
	 * description. A description already set is returned unchanged.
	 */
	public String getDescription(Context context){
		if (getDescription() == null && descriptionResId != null){
			setDescription(context.getString(descriptionResId));}
		return getDescription();
	}
	
	public String getTitle(Context context){
		if (getTitle() == null && titleResId != null){
			setTitle(context.getString(titleResId));}
		return getTitle();
	}
	
	public String getSearchText(Context context){
		if (getSearchText() == null && searchTextId != null){
			setSearchText(context.getString(searchTextId));}
		return getSearchText();
	}
	
	/**
	 * From the built-ins this yields SIGHTSEEING(1), ROUTE(2), EVENT(3), FOOD(4), ACCOMODATION(5),
	 * ENTERTAINMENT(6), CULTURE(7), OTHER(8), with any active added modes placed by their order.
	 */
	public static List<ProgramModeType> getProgramModeTypesSorted(){
		List<ProgramModeType> ret = new ArrayList<ProgramModeType>();
		for(ProgramModeType modeType : values()){
			if (modeType.isActive()){
				ret.add(modeType);
			}
		}
		Collections.sort(ret, comparator);
		return ret;
	}
	
	/**
	 * Ids not in the registry resolve to UNKNOWN, which as built is inactive, so they are dropped;
	 * duplicate ids stay. Example: ids {2, 8, 99} give [8, 2], since ROUTE has order 2 and FOOD
	 * order 4.
	 */
	public static List<Integer> getProgramModeIdsSorted(Collection<Integer> ids){
		List<Integer> ret = new ArrayList<Integer>();
		for(Integer id : ids){
			ProgramModeType modeType = getPlaceModeType(id);
			if (modeType != null){
				if (modeType.isActive()){
					ret.add(modeType.getId());
				}
			}
		}
		Collections.sort(ret, comparatorId);
		return ret;
	}
	
	/**
	 * Scans a fresh copy of all registered modes, inactive ones included, so it reports
	 * registration rather than activity.
	 */
	public static boolean contains(int id) {
		for (ProgramModeType placeMode : ProgramModeType.values()) {
			if (placeMode.getId() == id) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Never returns null: unregistered ids give UNKNOWN.
	 */
	public static ProgramModeType getPlaceModeType(int id){
		ProgramModeType modeType = programModeTypes.get(id);
		if (modeType == null){
			modeType = UNKNOWN;}
		return modeType;
	}
	
	
	
	/**
	 * Matches the order given to UNKNOWN.
	 */
	public static int defaultOrder(){
		return 10;
	}
	
	private Drawable screenDependedIcon;
	private Drawable mainIcon;
	private Drawable normalImage;
	private Drawable smallIcon;
	private Drawable reducedSmallIcon;
	/**
	 * These ids are null for run-time modes, which sends getIcon to the file and scaling paths.
	 */
	private Integer screenDependedIconResId;
	private Integer mainIconResId;
	private Integer normalImageResId;
	private Integer smallIconResId;
	private Integer searchTextId;
	private Integer descriptionResId;
	private Integer titleResId;
	
	/**
	 * MAIN uses the resource, else the file in the icons folder, else the unknown drawable. The
	 * other sizes use their resource or loadDrawable, then their own unknown drawable if that
	 * still gives null.
	 */
	private static Drawable getIcon(ProgramModeType modeType, IconSize iconSize, Context context) {
		Drawable ret = null;
		if (iconSize == IconSize.MAIN){
			if (modeType.mainIconResId != null){
				ret = context.getResources().getDrawable(modeType.mainIconResId);
			}else{
				File iconLocation = new File(DirUtils.APPLICATION_ICONS_DIR, getFileName(modeType, iconSize));					
				ret = (iconLocation.exists())? UiUtils.getDrawableFromFile(iconLocation, true) : context.getResources().getDrawable(R.drawable.modeunknown);
			}
		}else if (iconSize == IconSize.SMALL_SMALL_SCREEN || iconSize == IconSize.SMALL_BIG_SCREEN){
			if (modeType.smallIconResId != null){
				ret = context.getResources().getDrawable(modeType.smallIconResId);
			}else{
				ret = loadDrawable(modeType, iconSize, context);
			}
			if (ret == null){
				ret = context.getResources().getDrawable(R.drawable.modeunknownsmall);
			}
		}else if (iconSize == IconSize.NORMAL ){
			if (modeType.normalImageResId != null){
				ret = context.getResources().getDrawable(modeType.normalImageResId);
			}else{
				ret = loadDrawable(modeType, iconSize, context);
			}
			if (ret == null){
				ret = context.getResources().getDrawable(R.drawable.modeunknownnormal);
			}		
		}else if (iconSize == IconSize.SCREEN_BIG || iconSize == IconSize.SCREEN_SMALL){
			if (modeType.screenDependedIconResId != null){
				ret = context.getResources().getDrawable(modeType.screenDependedIconResId);
			}else{
				ret = loadDrawable(modeType, iconSize, context);
			}
			if (ret == null){
				ret = context.getResources().getDrawable(R.drawable.modeunknownscreen);
			}		
		}
		return ret;
	}
	
	
	
	/**
	 * Tries the file for this size first, else scales the main icon to this size's height. The
	 * main-icon path never calls back here, so the two methods cannot loop.
	 */
	private static Drawable loadDrawable(ProgramModeType modeType, IconSize iconSize, Context context){
		Drawable ret = null;
		File iconLocation = new File(DirUtils.APPLICATION_ICONS_DIR, getFileName(modeType, iconSize));					
		if (iconLocation.exists()){
			ret = UiUtils.getDrawableFromFile(iconLocation, true);
		}else{						
			// get the main icon
			Drawable main = getIcon(modeType, IconSize.MAIN, context);
			// compress the main
			ret = (main == null)? null : UiUtils.getScaleDrawableByHeight(main, iconSize.size);
		}
		return ret;
	}
	
	/**
	 * The enum name keeps sizes with equal heights in distinct files. For example, id 12 with
	 * SMALL_BIG_SCREEN gives "12SMALL_BIG_SCREEN.igzm", while NORMAL gives "12NORMAL.igzm".
	 */
	private static String getFileName(ProgramModeType modeType, IconSize iconSize){
		return modeType.getId() + iconSize.toString() + "." +  "igzm";
	}
	
	/**
	 * Identity is the id alone, matching hashCode, so two instances with the same id are equal
	 * whatever their icons or texts.
	 */
	@Override
	public boolean equals(Object o){
		boolean result = false;
		if (o instanceof ProgramModeType) {
			ProgramModeType p = (ProgramModeType) o;
			if (p.getId() == this.getId())
				result = true;
		}
		return result;
	}
	
	@Override
	public int hashCode(){
		return getId();
	}
	
	/**
	 * Heights passed to the scaling helper; the sizes that share 32 stay separate because
	 * getFileName uses the constant name.
	 */
	public static enum IconSize{SMALL_SMALL_SCREEN(24), SMALL_BIG_SCREEN(32), NORMAL(32), MAIN(48), SCREEN_SMALL(32), SCREEN_BIG(64);
	
		private IconSize(int size){
			this.size = size;
		}
		private int size;
		
		public int getSize(){
			return size;
		}
	}
	
	/**
	 * Sorts ascending by order; equal orders compare as 0.
	 */
	public static class PlaceModeComparator implements Comparator<ProgramModeType>{
		@Override
		public int compare(ProgramModeType first, ProgramModeType second) {
			return first.getOrder() - second.getOrder();
		}
	} 
	
	/**
	 * Sorts ids by their modes' order; unregistered ids take UNKNOWN's order of 10.
	 */
	public static class PlaceModeIdComparator implements Comparator<Integer>{
		@Override
		public int compare(Integer firsId, Integer secondId) {			
			ProgramModeType pmt1 = getPlaceModeType(firsId);
			ProgramModeType pmt2 = getPlaceModeType(secondId);
			return pmt1.getOrder() - pmt2.getOrder();
		}
	}
	
	
}
