/*
 * Describes a map location by id, title, optional description, location string and version. Simple
 * XML writes all five as attributes of a mapLocation element. Equality and hashing rest on the id
 * alone.
 */
package com.valralor.mobitrip.commons.map;

import com.valralor.mobitrip.commons.utils.Args;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="mapLocation")
public class MapLocationDef {

	@Attribute
	private int id;

	@Attribute
	private String title;

	@Attribute(required=false)
	private String description;

	@Attribute
	private String location;

	@Attribute
	private int ver;

	/**
	 * Used by the XML serializer, which fills the fields by reflection.
	 */
	MapLocationDef() {
	}

	public MapLocationDef(int id, String title, String location, int ver) {
		this(id, title, null, location, ver);
	}

	/**
	 * The title and location must not be null, but the description may be.
	 */
	public MapLocationDef(int id, String title, String description, String location, int ver) {
		Args.checkNotNull(title);
		Args.checkNotNull(location);

		this.id = id;
		this.title = title;
		this.description = description;
		this.location = location;
		this.ver = ver;
	}

	public int getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return description;
	}

	public String getLocation() {
		return this.location;
	}

	public int getVer() {
		return this.ver;
	}

	@Override
	public boolean equals(Object other) {
		boolean ret = false;
		if (other instanceof MapLocationDef) {
			MapLocationDef mapLoc = (MapLocationDef) other;
			// Only the ids are compared, so two defs with the same id but different titles or
			// versions are equal; hashCode returns the id to match.
			if (mapLoc.id == this.id) {
				ret = true;
			}
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return this.id;
	}
}
