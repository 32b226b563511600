/*
 * A Simple XML element pairing a boundary polygon with a zoom range, used as a map's coverage
 * area. The polygon is written as a DataPacketPolygon element, and the two zoom limits are
 * attributes.
 */
package com.valralor.mobitrip.commons.map;

import com.valralor.mobitrip.commons.packet.DataPacketPolygon;
import com.valralor.mobitrip.commons.packet.Polygon;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "mapArea")
public class MapArea implements Serializable {
	
	private static final long serialVersionUID = -5746445290713726120L;

	/**
	 * The declared type tells the serializer to build a DataPacketPolygon when reading.
	 */
	@Element(type=DataPacketPolygon.class)
	protected Polygon polygon;
	
	@Attribute
	protected int minZoom;

	@Attribute
	protected int maxZoom;
	
	/**
	 * A no-argument constructor for the XML serializer.
	 */
	MapArea() {
	}
	
	public MapArea(Polygon polygon, int minZoom, int maxZoom) {
		this.polygon = polygon;
		this.minZoom = minZoom;
		this.maxZoom = maxZoom;
	}
	
	public Polygon getPolygon() {
		return polygon;
	}

	public void setPolygon(Polygon polygon) {
		this.polygon = polygon;
	}

	public int getMinZoom() {
		return minZoom;
	}

	public void setMinZoom(int minZoom) {
		this.minZoom = minZoom;
	}

	public int getMaxZoom() {
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom) {
		this.maxZoom = maxZoom;
	}

	@Override
	public int hashCode() {
		// The product of the zoom limits and the node count; zoom 3 to 15 with 4 nodes gives 180.
		// Any zero factor gives 0. The value uses only fields compared in equals.
		return minZoom * maxZoom * polygon.getNodes().length;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof MapArea)){
			return false;
		}
		MapArea otherObject = (MapArea) obj;
		return new EqualsBuilder()
		.append(this.maxZoom, otherObject.maxZoom)
		.append(this.minZoom, otherObject.minZoom)
		.append(this.polygon, otherObject.polygon)
		.isEquals();
	}

}
