/*
 * Keeps the place-filter settings for one program mode type: a general group, group types stored
 * by id, a distance filter and the tags assigned to places. loadGroupDefinition drives it. It
 * merges the groups GroupTypeManager reports with those read from a per-type places.conf file, and
 * resets to defaults when the type changes and that file is missing or over a day old.
 * saveObjectToFile writes only the Simple XML annotated fields; the rest is rebuilt in memory.
 * Loading, saving, synchronizing and group lookups are synchronized on the instance.
 */
package com.valralor.mobitrip.preferences;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.address.AddressLocation;
import com.valralor.mobitrip.filtering.GenerelCriteriaItem;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.places.GroupType;
import com.valralor.mobitrip.places.GroupTypeManager;
import com.valralor.mobitrip.places.PlaceDAO;
import com.valralor.mobitrip.programs.ProgramMode;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.utils.DirUtils;
import com.valralor.mobitrip.utils.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

@Root
public class PlacesPreferences extends Preferences {
	/**
	 * 86,400,000 ms, one day. loadGroupDefinition ignores a saved file older than this and applies
	 * defaults instead.
	 */
	private static final int RESET_TIME = 24 * 60 * 60 * 1000;
	public static final int UNLIMITED_DISTANCE = -1;
	public static final int DEFAULT_DISTANCE = 1000 * 20;
	public static final Integer[] DISTANCE_VALUES = new Integer[] { 100, 200,
			300, 400, 500, 600, 700, 800, 900, 1000, 1500, 2000, 3000, 4000,
			5000, 10000, 20000, 30000, 40000, 50000, 80000, 100000, 150000,
			UNLIMITED_DISTANCE };

	public static final CentnerType DEFAULT_IN_DISTANCE_MAP_CENTER = CentnerType.MAP;

	/**
	 * Each constant takes the inherited actionIdCounter's current value and then increments it, so
	 * the two ids differ.
	 */
	public static final Integer TYPE_CHANGED_ACTION = actionIdCounter++;
	public static final Integer RELOAD_PLACES = actionIdCounter++;

	/**
	 * Stamped on every save and compared with RESET_TIME on load. required=false lets a file
	 * without this element still load.
	 */
	@Element(required = false)
	private long modificationTime = 0;

	/**
	 * Snapshot of the general group's checked flag taken at save time. It is restored after a load
	 * when the mode type has the general group active.
	 */
	@Element
	private boolean generalConfiguration = true;

	@Element
	private boolean showRoutes = true;

	/**
	 * Has no Simple XML annotation, so it is not saved. loadGroupDefinition refills it from
	 * PlaceDAO.
	 */
	private Set<Integer> assignedTags = new HashSet<Integer>();

	private int inDistance = UNLIMITED_DISTANCE;
	private CentnerType distanceCetnerType = CentnerType.MAP;
	private AddressLocation distanceAddressCenter = null;
	private Set<SimpleProgramMode> loadedModes = new HashSet<SimpleProgramMode>();

	@Element
	private GroupType generalGroupType = new GroupType(0, "");

	/**
	 * Group types keyed by their id. They are persisted and merged with the manager's groups on
	 * each load.
	 */
	@ElementMap
	private Map<Integer, GroupType> storedGroupTypes = new HashMap<Integer, GroupType>();

	@ElementList(required = false)
	private List<Integer> mandatoryTags = new ArrayList<Integer>();

	private ProgramModeType currentProgramModeType = null;

	public ProgramModeType getCurrentProgramModeType() {
		return currentProgramModeType;
	}

	public Set<Integer> getAssignedTags() {
		return assignedTags;
	}

	public synchronized GroupType getGeneralGroupType() {
		return generalGroupType;
	}

	public synchronized boolean isLoaded(SimpleProgramMode simpleProgramMode) {
		return loadedModes.contains(simpleProgramMode);
	}

	public GenerelCriteriaItem getGeneralType() {
		// The returned adapter forwards to generalGroupType and reads that field on each call, so
		// it follows a replacement made by synchronizePreferences. Only the label and drawable
		// come from currentProgramModeType when one is set.
		return new GenerelCriteriaItem() {

			@Override
			public boolean isWeek() {
				return generalGroupType.isWeek();
			}

			@Override
			public boolean isToday() {
				return generalGroupType.isToday();
			}

			@Override
			public boolean isTomorrow() {
				return generalGroupType.isTomorrow();
			}

			@Override
			public void setToday(boolean isToday) {
				generalGroupType.setToday(isToday);
			}

			@Override
			public void setTomorrow(boolean isTomorrow) {
				generalGroupType.setTomorrow(isTomorrow);
			}

			@Override
			public void setWeek(boolean isWeek) {
				generalGroupType.setWeek(isWeek);
			}

			@Override
			public void setRanking(RankingDetail rankingValue) {
				generalGroupType.setRanking(rankingValue);
			}

			@Override
			public void setChecked(boolean checked) {
				generalGroupType.setChecked(checked);
			}

			@Override
			public void setFrom(long from) {
				generalGroupType.setFrom(from);
			}

			@Override
			public void setTo(long to) {
				generalGroupType.setTo(to);
			}

			@Override
			public boolean isChecked() {
				return generalGroupType.isChecked();
			}

			@Override
			public RankingDetail getRanking() {
				return generalGroupType.getRanking();
			}

			@Override
			public RankingDetail getBelowRanking() {
				return generalGroupType.getBelowRanking();
			}

			@Override
			public void setBelowRanking(RankingDetail belowRankingValue) {
				generalGroupType.setBelowRanking(belowRankingValue);
			}

			@Override
			public String getLabel() {
				return currentProgramModeType != null?currentProgramModeType.getTitle():"";
			}

			@Override
			public Drawable getDrawable(Context context) {
				return currentProgramModeType!=null?currentProgramModeType.getNormalImage(context):generalGroupType.getDrawable(context);
			}

			@Override
			public void setGeneral(boolean checked) {
				generalGroupType.setChecked(checked);
			}

			@Override
			public boolean isGeneralChecked() {
				// Also reports checked when no group types are stored, so with no groups the
				// general entry counts as selected.
				return generalGroupType.isChecked() || storedGroupTypes.size()==0;
			}

			@Override
			public Long getFrom() {
				return generalGroupType.getFrom();
			}

			@Override
			public Long getTo() {
				return generalGroupType.getTo();
			}
		};
	}

	public Set<Integer> getCheckedGroupTypeIds() {
		Set<Integer> ret = new HashSet<Integer>();
		for (GroupType type : storedGroupTypes.values()) {
			if (type.isChecked()) {
				ret.add(type.getId());
			}
		}
		return ret;
	}

	public int getInDistance() {
		return inDistance;
	}

	public void setInDistance(int inDistance) {
		this.inDistance = inDistance;
	}

	public CentnerType getDistanceCetnerType() {
		return distanceCetnerType;
	}

	public AddressLocation getDistanceAddressCenter() {
		return distanceAddressCenter;
	}

	public void setDistanceAddressCenter(AddressLocation distanceAddressCenter) {
		this.distanceAddressCenter = distanceAddressCenter;
	}

	public void setDistanceCetnerType(CentnerType cetnerType) {
		this.distanceCetnerType = cetnerType;
	}

	/**
	 * Deletes one file per ProgramModeType. For example, program "p", type 3 and language 1 give
	 * p_3_1places.conf. File.delete just returns false when the file is absent.
	 */
	public static void removeOldPlacesPreferences(String programId,
			int languageId) {
		for (ProgramModeType type : ProgramModeType.values()) {
			File file = new File(DirUtils.APPLICATION_DIR, programId + "_"
					+ type.getId() + "_" + languageId + "places.conf");
			file.delete();
		}
	}

	public List<Integer> getMandatoryTags() {
		return mandatoryTags;
	}

	/**
	 * Empties this instance's collections, then fills them from the given instance. Group types
	 * are cloned, so later edits here do not reach the source, while generalGroupType and
	 * distanceAddressCenter are shared by reference.
	 */
	public synchronized void synchronizePreferences(PlacesPreferences with) {
		this.assignedTags.clear();
		this.storedGroupTypes.clear();
		this.mandatoryTags.clear();
		this.loadedModes.clear();
		this.assignedTags.addAll(with.assignedTags);
		this.mandatoryTags.addAll(with.getMandatoryTags());
		this.generalGroupType = with.generalGroupType;
		for (GroupType type : with.storedGroupTypes.values()) {
			GroupType clone = type.clone();
			this.storedGroupTypes.put(clone.getId(), clone);
		}
		this.loadedModes.addAll(with.loadedModes);
		this.inDistance = with.inDistance;
		this.distanceCetnerType = with.distanceCetnerType;
		this.distanceAddressCenter = with.distanceAddressCenter;
		this.currentProgramModeType = with.currentProgramModeType;
	}

	/**
	 * Stamps modificationTime and snapshots the general checked flag before writing, so the next
	 * load can judge the file's age and restore the general selection.
	 */
	@Override
	public synchronized boolean saveObjectToFile(String programId, String locationId) {
		this.modificationTime = System.currentTimeMillis();
		this.generalConfiguration = this.generalGroupType.isChecked();
		return super.saveObjectToFile(programId, locationId);
	}

	public void setShowRoutes(boolean showRoutes) {
		this.showRoutes = showRoutes;
	}

	public boolean isShowRoutes() {
		return showRoutes;
	}

	/**
	 * Reloads groups through GroupTypeManager. The saved state is reset and read from file only
	 * when the mode type differs from currentProgramModeType. In every case it then merges new
	 * groups, adds the DAO's assigned tags and marks the mode loaded.
	 */
	public synchronized void loadGroupDefinition(PlaceDAO placeDAO,
			SimpleProgramMode simpleProgramMode,
			MobiTripContext mobiTripContext, Context context) {
		long now = System.currentTimeMillis();
		String programId = simpleProgramMode.getProgramId();
		int languageId = simpleProgramMode.getLanguageId();

		ProgramModeType placeModeType = ProgramModeType
				.getPlaceModeType(simpleProgramMode.getPlaceModeId());

		// Files named with program and language id are deleted on every call, before anything is
		// read.
		PlacesPreferences.removeOldPlacesPreferences(programId, languageId);

		boolean differentType = !Objects.eq(currentProgramModeType,
				placeModeType);

		GroupTypeManager groupManager = new GroupTypeManager();
		groupManager.reloadGroupsTypes(placeModeType, placeDAO,
				mobiTripContext, context);
		Collection<GroupType> groupTypes = groupManager.getGroupTypes();

		if (differentType) {
			storedGroupTypes.clear();
			loadedModes.clear();
			assignedTags.clear();
			inDistance = UNLIMITED_DISTANCE;
			distanceCetnerType = DEFAULT_IN_DISTANCE_MAP_CENTER;

			currentProgramModeType = placeModeType;
			// The file key is the type id alone, the same key loadObjectFromFile(ProgramMode)
			// uses.
			boolean loaded = loadObjectFromFile(placeModeType.getId() + "",
					"places.conf");
			// Example: a file saved 25 hours ago gives 90,000,000 ms, above RESET_TIME, so
			// defaults apply as if nothing had loaded.
			if (!loaded || now - modificationTime > RESET_TIME) {
				storedGroupTypes.clear();
				generalGroupType.setRanking(placeModeType
						.getDefaultRankingDetail());
				generalGroupType.setBelowRanking(placeModeType
						.getDefaultBelowRankingDetail());
				generalGroupType.setFrom(ProgramModeType.EVENT.getDefaultFromDate(now));
				generalGroupType.setTo(ProgramModeType.EVENT.getDefaultToDate(now));
				generalGroupType.setChecked(true);

				// Defaults go onto the freshly reloaded manager groups. Since storedGroupTypes was
				// just cleared, the merge loop below adds each of them except id 0.
				for (GroupType groupType : groupManager.getGroupTypes()) {

					groupType
							.setRanking(placeModeType.getDefaultRankingDetail());
					groupType
							.setBelowRanking(placeModeType
									.getDefaultBelowRankingDetail());
					groupType.setChecked(true);

					groupType.setFrom(ProgramModeType.EVENT.getDefaultFromDate(now));
					groupType.setTo(ProgramModeType.EVENT.getDefaultToDate(now));
					groupType.setToday(true);
					groupType.setTomorrow(true);
					groupType.setWeek(true);
				}
			} else {
				for (GroupType groupType : storedGroupTypes.values()) {
					// Stored groups the manager no longer reports are left untouched unless their
					// id is 0. contains relies on GroupType's equals.
					if (!groupTypes.contains(groupType)
							&& groupType.getId() != 0) {
						continue;
					}

					if (placeModeType == ProgramModeType.EVENT) {
						if (groupType.getFrom() == null
								|| groupType.getFrom() == 0) {
							groupType.setFrom(ProgramModeType.EVENT.getDefaultFromDate(now));
						}
						if (groupType.getTo() == null
								|| groupType.getTo() == 0) {
							groupType.setTo(ProgramModeType.EVENT.getDefaultToDate(now));
						}
					}

					// When the type's search panel is inactive, stored rankings are overwritten
					// with the type defaults.
					if (!placeModeType.isSearchPanelActive()) {
						groupType.setRanking(placeModeType
								.getDefaultRankingDetail());
						groupType
								.setBelowRanking(placeModeType
										.getDefaultBelowRankingDetail());

					}
				}
			}

			// Types without an active general group start with it unchecked. Other types take the
			// flag saved in generalConfiguration.
			if (!placeModeType.isGeneralActive()) {
				getGeneralType().setChecked(false);
			} else {
				getGeneralType().setChecked(generalConfiguration);
			}
		}

		// New non-zero ids are added as they are. An already stored group takes the manager's
		// label only when its own label is null.
		for (GroupType groupType : groupTypes) {
			if (!storedGroupTypes.containsKey(groupType.getId())
					&& groupType.getId() != 0) {
				storedGroupTypes.put(groupType.getId(), groupType);
			} else {
				// For id 0 that is not stored, sg is null and is skipped.
				GroupType sg = storedGroupTypes.get(groupType.getId());
				if (sg != null && sg.getLabel() == null) {
					sg.setLabel(groupType.getLabel());
				}
			}
		}

		// Tags accumulate across calls for the same type. In this method they are cleared only on
		// a type change.
		assignedTags.addAll(placeDAO.readAllAssignedTags());
		loadedModes.add(simpleProgramMode);
	}

	public synchronized List<GroupType> getActiveGroupTypes() {
		List<GroupType> retList = new ArrayList<GroupType>();
		for (GroupType type : storedGroupTypes.values()) {
			if (!GroupTypeManager.hiddenRange.contains(type.getId())) {
				retList.add(type);
			}
		}
		return retList;
	}

	public synchronized boolean loadObjectFromFile(ProgramMode programMode) {
		return super.loadObjectFromFile(programMode.getProgramModeType()
				.getId() + "", "places.conf");
	}

	/**
	 * Returns null only when neither typeId nor the fallback id is stored.
	 */
	public synchronized GroupType getGroupTypeById(int typeId) {
		GroupType ret = storedGroupTypes.get(typeId);
		if (ret == null) {
			// fall back to the group of places that belong to no group
			ret = storedGroupTypes.get(-2);
		}
		return ret;
	}

}
