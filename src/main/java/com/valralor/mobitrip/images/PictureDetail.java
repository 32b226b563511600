/*
 * Holds a picture's identity (id and subId), a description, a PictureType, and an optional loaded
 * Drawable. From these it builds the picture's file names, where the type supplies the extension
 * and getFullPictureType selects the full-size variant. Equality and lookup in lists both go by id
 * and subId only, so the type, description and drawable play no part in matching.
 */
package com.valralor.mobitrip.images;

import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PictureDetail {
		
	private int id;
	private int subId;
	private String description;
	private PictureType pictureType;
	
	private Drawable picture;

	public PictureDetail(int id, int subId, String description, PictureType pictureType) {
		super();
		this.id = id;
		this.subId = subId;
		this.pictureType = pictureType;
		// The description goes through the setter so that the constructor applies the same
		// AppUtils conversion as later updates.
		this.setDescription(description);
	}
	
	public PictureType getPictureType() {
		return pictureType;
	}

	public void setPictureType(PictureType pictureType) {
		this.pictureType = pictureType;
	}

	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getSubId() {
		return subId;
	}
	
	public void setSubId(int subId) {
		this.subId = subId;
	}
	
	public String getDescription() {
		// A null description is reported as an empty string, so callers never get null.
		return description != null ? description : "";
	}
	
	public void setDescription(String description) {
		this.description = AppUtils.breakStringOnBackslashN(description);
	}

	public void setPicture(Drawable picture) {
		this.picture = picture;
	}

	public Drawable getPicture() {
		return picture;
	}
	
	/**
	 * Details with no loaded picture are skipped, so the result can be shorter than the input. The
	 * list itself must be non-null.
	 */
	public static List<Drawable> extractDrawables(List<PictureDetail> details) {
		List<Drawable> ret = new ArrayList<Drawable>();
		for (PictureDetail pictureDetail : details) {
			if (pictureDetail.getPicture() != null) {
				ret.add(pictureDetail.getPicture());
			}
		}
		return ret;
	}
	
	/**
	 * Returns the first entry matching both ids. A null list or no match gives null.
	 */
	public static PictureDetail findDetail(int id, int subId, List<PictureDetail> pictureDetails) {
		if (pictureDetails != null) {
			for (PictureDetail pictureDetail : pictureDetails) {
				if (pictureDetail.getId() == id && pictureDetail.getSubId() == subId) {
					return pictureDetail;
				}
			}
		}
		return null;
	}
	
	public enum PictureType {
		PLACE(1, "ogz"),
		ROUTE(2, "ogzr"), 
		FULL_PLACE(10, "fogz"),
		FULL_ROUTE(20, "fogzr"), 
		UNKNOWN(-1, ""),;
		
		private PictureType(int typeId, String extension) {
			this.typeId = typeId;
			this.extension = extension;
		}
		private int typeId;
		private String extension;
		public int getTypeId() {
			return typeId;
		}
		public String getExtension() {
			return extension;
		}
		/**
		 * An unlisted id such as 5 yields UNKNOWN rather than null.
		 */
		public static PictureType getPictureType(int typeId) {
			for (PictureType pictureType : PictureType.values()) {
				if (pictureType.getTypeId() == typeId) {
					return pictureType;
				}
			}
			return PictureType.UNKNOWN;
		}
		/**
		 * PLACE maps to FULL_PLACE and ROUTE to FULL_ROUTE; the full and UNKNOWN types map to
		 * themselves.
		 */
		PictureType getFullPictureType() {
			PictureType type = this;
			switch (this) {
			case PLACE:
				type = FULL_PLACE;
				break;
			case ROUTE:
				type = FULL_ROUTE;
				break;
			}
			return type;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PictureDetail) {
			PictureDetail pictureDetail = (PictureDetail) obj;
			return pictureDetail.getId() == this.getId() && pictureDetail.getSubId() == this.getSubId();
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals because it uses only the two ids, but many pairs collide. (2,3),
		// (3,2) and (6,1) all hash to 6, and any subId of 0 hashes to 0.
		return this.getId() * this.getSubId();
	}

	public String getPictureFullFileName() {
		return getPictureFileName(id, subId, pictureType.getFullPictureType());
	}
	
	public String getPictureFileName () {
		return getPictureFileName(id, subId, pictureType);
	}
	
	/**
	 * Position 0 omits the suffix. So id 12 with PLACE gives "12.ogz", and position 3 with ROUTE
	 * gives "12_3.ogzr".
	 */
	public static String getPictureFileName(int id, int pos, PictureType pictureType) {
		return (pos == 0) ? 
				id + "." + pictureType.getExtension() : 
				id + "_" + pos + "." + pictureType.getExtension();
	}	
}
