/*
 * Holds the queue and progress state of one packet or map while it is downloaded and installed:
 * the definition, a display type, title, image and text, byte-style progress counters, a status,
 * and optional cancel and postpone actions. Three constructors derive type and title from the kind
 * of definition, and update copies another instance's state in. Equality and hashing go through
 * the wrapped definition, so instances can be matched against each other in collections.
 */
package com.valralor.mobitrip.loading;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.IPacketDef;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.ProgramType;
import com.valralor.mobitrip.utils.Action;

public class ProgressStructure {
	public static enum StructureStatus {
		DOWNLOADING, WAITING_TO_INSTALL, INSTALLING, FINISHED
	}

	private IPacketDef packetDef;
	/**
	 * Volatile so that progress written by a worker thread is seen by threads reading it for
	 * display.
	 */
	private volatile long maxProgress, progress;
	/**
	 * Each new entry starts as DOWNLOADING; the enum lists the further states in the order they
	 * are declared.
	 */
	private volatile StructureStatus status = StructureStatus.DOWNLOADING; 
	private Action cancelAction, postpondAction;
	private int type;
	private String text, title;
	private Drawable image;

	public ProgressStructure(IPacketDef packetDef, int type, Drawable image, String title, Context context) {
		super();
		this.packetDef = packetDef;
		// Left at -1 until a caller sets a real maximum.
		this.maxProgress = -1;
		this.progress = 0;
		this.text = context.getString(R.string.place_package_in_queue);
		this.title = title;
		this.image = image;
		this.type = type;
	}

	/**
	 * Copies every field except cancelAction and postpondAction, so the actions already attached
	 * to this instance are kept.
	 */
	public void update(ProgressStructure progressStructure) {
		this.packetDef = progressStructure.packetDef;
		this.maxProgress = progressStructure.maxProgress;
		this.progress = progressStructure.progress;
		this.text = progressStructure.text;
		this.title = progressStructure.title;
		this.image = progressStructure.image;
		this.type = progressStructure.type;
		this.status = progressStructure.status;
	}

	public ProgressStructure(DataPacketDef dataPacketDef, Drawable image, Context context) {
		// Both the type and the title come straight from the packet definition.
		this(dataPacketDef, dataPacketDef.getPacketType(), image, dataPacketDef.getPacketName(), context);
	}

	public ProgressStructure(MapDef mapDef, Drawable image, Context context) {
		// Offline tile maps get the OFF_LINE_MAP mode id and a localized description as title; any
		// other map gets the MAP_AND_FAVORITE id and its own map name.
		this(mapDef, ProgramType.getProgramType(mapDef.getFilters()) == ProgramType.OFFLINE_MAP_TILES ? ProgramModeType.OFF_LINE_MAP
				.getId() : ProgramModeType.MAP_AND_FAVORITE.getId(), image,
				ProgramType.getProgramType(mapDef.getFilters()) == ProgramType.OFFLINE_MAP_TILES ? context
						.getString(R.string.place_mode_maps_description) : mapDef.getMapName(), context);
	}

	/**
	 * @return the packetDef
	 */
	public IPacketDef getPacketDef() {
		return packetDef;
	}

	/**
	 * @param packetDef
	 *            the packetDef to set
	 */
	public void setPacketDef(IPacketDef packetDef) {
		this.packetDef = packetDef;
	}

	/**
	 * @return the maxProgress
	 */
	public long getMaxProgress() {
		return maxProgress;
	}

	/**
	 * @param maxProgress
	 *            the maxProgress to set
	 */
	public void setMaxProgress(long maxProgress) {
		this.maxProgress = maxProgress;
	}

	/**
	 * @return the progress
	 */
	public long getProgress() {
		return progress;
	}

	/**
	 * @param progress
	 *            the progress to set
	 */
	public void setProgress(long progress) {
		this.progress = progress;
	}
	public StructureStatus getStatus() {
		return status;
	}
	public void setStatus(StructureStatus status) {
		this.status = status;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * @param text
	 *            the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the image
	 */
	public Drawable getImage() {
		return image;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(Drawable image) {
		this.image = image;
	}

	public Action getCancelAction() {
		return cancelAction;
	}

	public void setCancelAction(Action cancelAction) {
		this.cancelAction = cancelAction;
	}

	public Action getPostpondAction() {
		return postpondAction;
	}

	public void setPostpondAction(Action postpondAction) {
		this.postpondAction = postpondAction;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Anything that is not a ProgressStructure, including null, is unequal.
		if (o instanceof ProgressStructure) {
			ProgressStructure ops = (ProgressStructure) o;
			return equals(this, ops);
		}
		return false;

	}

	/**
	 * Two entries match when their types are equal and their place id, version and language id are
	 * equal ignoring case; both arguments, their packetDef fields and pd1's three ids must be
	 * non-null.
	 */
	public static boolean equals(ProgressStructure pd1, ProgressStructure pd2) {
		if (pd1.type == pd2.type && pd1.packetDef.getPlaceId().equalsIgnoreCase(pd2.packetDef.getPlaceId())
				&& pd1.packetDef.getVersion().equalsIgnoreCase(pd2.packetDef.getVersion())
				&& pd1.packetDef.getLngId().equalsIgnoreCase(pd2.packetDef.getLngId())) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The hash is taken from the wrapped definition alone.
		return packetDef.hashCode();
	}

	@Override
	public String toString() {
		// Yields the place id, a space, then the status, for example a place id followed by "
		// INSTALLING"; a null place id prints as "null".
		return ""+new StringBuilder(String.valueOf(packetDef.getPlaceId())).append(" ").append(this.status);
	}

}
