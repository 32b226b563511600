/*
 * Models one mode of a program (id, language and place-mode id held by the superclass) together
 * with its title, icon, location details and main type, for serialization with Simple XML. Two
 * factories build a mode with program id "common": one is cached in a static field and its
 * location details report the live map center, the other is built fresh on each call. Equality,
 * hashing and the nested comparator all rely on program id, language id and place-mode id.
 */
package com.valralor.mobitrip.programs;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nutiteq.components.WgsPoint;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.preferences.MobiTripContext;
import com.valralor.mobitrip.utils.Language;

import java.util.Comparator;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class ProgramMode extends SimpleProgramMode {
	private String programTitle;
	
	/**
	 * Optional when reading, so XML without this element leaves the default of false.
	 */
	@Element(required=false)
	private boolean isRouteActive = false;
	
	private Drawable programDrawable;
	
	
	private ProgramLocationDetails programLocationDetails;
	/**
	 * Created lazily on the first call and then shared by every later caller, so it keeps the
	 * MobiTripContext captured by that first call.
	 */
	private static ProgramMode mapAndFaviroteProgramMode = null;
	private ProgramType mainModeType;
	
	/**
	 * Leaves every field at its default.
	 */
	ProgramMode() {
	}

	public ProgramMode(String programId, String programTitle,
			Drawable programDrawable, int placeModeId, int languageId,
			ProgramLocationDetails programLocationDetails, ProgramType mainModeType) {
		super(programId, placeModeId, languageId);

		this.programDrawable = programDrawable;
		this.programLocationDetails = programLocationDetails;
		this.programTitle = programTitle;
		this.mainModeType = mainModeType;
	}
	
	/**
	 * The anonymous subclass overrides the four center getters to read
	 * mobiTripContext.getMapCenter() on each call, so this mode follows the map instead of the
	 * center given at construction.
	 */
	public static ProgramMode getMapAndFaviroteProgramMode(final MobiTripContext mobiTripContext, Context context) {
		if(mapAndFaviroteProgramMode == null) {
			mapAndFaviroteProgramMode = new ProgramMode("common", context.getString(R.string.favorite_group_type), 
					context.getResources().getDrawable(R.drawable.mapprogram), ProgramModeType.MAP_AND_FAVORITE.getId(), Language.getLocalLanguage().getId(), new ProgramLocationDetails("common", null, mobiTripContext.getMapCenter()){

						@Override
						public WgsPoint getActingPoint() {
							return mobiTripContext.getMapCenter();
						}

						@Override
						public WgsPoint getDefaultCenter() {
							return mobiTripContext.getMapCenter();
						}

						@Override
						public WgsPoint getProgramCenter() {
							return mobiTripContext.getMapCenter();
						}

						@Override
						public WgsPoint getRelativeCenter() {
							return mobiTripContext.getMapCenter();
						}}, ProgramType.DEFAULT);
		}
		
		return mapAndFaviroteProgramMode;
	}
	
	/**
	 * Unlike the cached mode, this returns a new instance each call, and its location details keep
	 * the map center as it was at call time.
	 */
	public static ProgramMode getEmptyProgramMode(ProgramModeType modeType, MobiTripContext mobiTripContext,Context context) {
		return new ProgramMode("common", context.getString(R.string.favorite_group_type), 
				context.getResources().getDrawable(R.drawable.mapprogram), modeType.getId(), Language.getLocalLanguage().getId(), new ProgramLocationDetails("common", null, mobiTripContext.getMapCenter()), ProgramType.DEFAULT);
		
	}

	public boolean isRouteActive() {
		return isRouteActive;
	}

	public void setRouteActive(boolean isRouteActive) {
		this.isRouteActive = isRouteActive;
	}
	
	public String getProgramTitle() {
		return programTitle;
	}

	public void setProgramTitle(String programTitle) {
		this.programTitle = programTitle;
	}

	

	/**
	 * Derived from the place-mode id on each call rather than stored.
	 */
	public ProgramModeType getProgramModeType() {
		return ProgramModeType.getPlaceModeType(getPlaceModeId());
	}
	
	

	public ProgramType getMainModeType() {
		return mainModeType;
	}

	public Drawable getProgramDrawable() {
		return programDrawable;
	}

	public ProgramLocationDetails getProgramLocationDetails() {
		return programLocationDetails;
	}

	/**
	 * Title, drawable, location details and main type are ignored, so two modes with equal id,
	 * language and place mode are equal even if their titles differ.
	 */
	@Override
	public boolean equals(Object o) {
		boolean same = false;
		if (o instanceof ProgramMode) {
			ProgramMode p = (ProgramMode) o;
			if (p.getProgramId().equals(getProgramId())
					&& p.getLanguageId() == getLanguageId()
					&& p.getPlaceModeId() == getPlaceModeId()) {
				same = true;
			}
		}
		return same;
	}

	/**
	 * Only the id's length is used, not its text, so equal-length ids with the same language and
	 * place mode collide; equal modes still hash alike. Example: id "common" (length 6), language
	 * 1, place mode 2 gives 6*7 + 1 + 11 + 2*13 = 80.
	 */
	@Override
	public int hashCode() {
		return getProgramId().length() * 7 + getLanguageId() + 11
				+ getPlaceModeId() * 13;
	}

	/**
	 * Orders by program id, then language id, then the order value of the place-mode type rather
	 * than its raw id.
	 */
	public static class PlaceModeComparator implements Comparator<ProgramMode> {

		@Override
		public int compare(ProgramMode object1, ProgramMode object2) {
			int prog = object1.getProgramId().compareTo(object2.getProgramId());
			int lan = object1.getLanguageId() - object2.getLanguageId();

			int place = ProgramModeType.getPlaceModeType(
					object1.getPlaceModeId()).getOrder()
					- ProgramModeType.getPlaceModeType(object2.getPlaceModeId())
							.getOrder();

			if (prog == 0) {
				if (lan != 0) {
					prog = lan;
				} else {
					prog = place;
				}
			}

			return prog;
		}
	}

}
