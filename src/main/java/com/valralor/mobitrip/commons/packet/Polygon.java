/*
 * Outline attached to a packet, giving its version, colour, nodes and text forms.
 */
package com.valralor.mobitrip.commons.packet;

import java.io.Serializable;

public interface Polygon extends Serializable {

	int getVersion();
	int getColor();
	
	String getNodesStr();
	int[][] getNodes();
	
	String getJSON();
	
	String getXml();
}
