/*
 * Represents a polygon for XML and JSON exchange, with version and colour attributes and its
 * vertices stored as one delimited string of integer coordinates. The integer table is parsed from
 * that string on the first getNodes call, or right away in fromXml, and cached in a transient
 * field, so Java deserialization rebuilds it from the string. Equality compares colour, version
 * and the parsed tables, while the hash uses only colour and version.
 */
package com.valralor.mobitrip.commons.packet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.valralor.mobitrip.commons.json.JsonUtils;
import com.valralor.mobitrip.commons.utils.SimpleXMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

@Root (name = "polygon")
public class DataPacketPolygon implements Polygon  {
	private static final long serialVersionUID = 6580606962656223744L;
	
	@Attribute
	private Integer version;
	@Attribute
	private Integer color;
	@Element
	private String nodes; 
	// Cache of parsed [x, y] rows. It stays null until parsed, and also when the string holds an
	// odd number of values.
	private transient int nodesTable[][];
	public static final String COORDINATES_DELIMITER = ";";
	DataPacketPolygon() {
	}
	
	public DataPacketPolygon(int version, int color, String nodes) {
		this(version, color, nodes, null);
	}
	
	private DataPacketPolygon(int version, int color, String nodes, int[][] nodesTable) {
		this.version = version;
		this.color = color;
		this.nodes = nodes;
		// Arrays.copyOf copies only the outer array, so the copy shares its row arrays with the
		// source table.
		if (nodesTable != null)
			this.nodesTable = Arrays.copyOf(nodesTable, nodesTable.length);
	}

	public DataPacketPolygon(DataPacketPolygon def) {
		this(def.version, def.color, def.nodes, def.nodesTable);
	}
	
	// If parsing throws, for example on a non-numeric value, the stack trace is printed and null
	// is returned; the next call tries to parse again.
	@Override
	public int[][] getNodes() {
		if (nodesTable == null) {
			try {
			nodesTable = parseNodes(this.nodes);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return nodesTable;
	}
	
	@Override
	public int getColor() {
		return color;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public String getNodesStr() {
		return nodes;
	}
	
	@Override
	public String getXml() {
		String result = null;
		Serializer serializer = SimpleXMLUtils.getSerializer();
		StringWriter sw = null; 
		try {
		    sw = new StringWriter();
	        serializer.write(this, sw);
	        result = sw.toString();
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (sw != null) {
				try {
					sw.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	@Override
	public String getJSON() {
		String result = null;
		try {
			OutputStream os = new ByteArrayOutputStream();
			JsonGenerator generator = JsonUtils.openDocument(os);
			JsonUtils.generateToJason(generator, this);
			JsonUtils.closeDocment(generator);
			result = os.toString();
		} catch(IOException ioe) {
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof DataPacketPolygon))
			return false;
		 DataPacketPolygon other = (DataPacketPolygon)obj;
		 // EqualsBuilder compares the int[][] tables element by element. Because values are
		 // trimmed before parsing, "1;2" and "1 ; 2" give equal polygons.
		 return new EqualsBuilder()
		 	.append(this.color, other.color)
		 	.append(this.version, other.version)
		 	.append(this.getNodes(), other.getNodes())
		 	.isEquals();
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder(3, 21)
			.append(this.color)
			.append(this.version)
			.hashCode();
	}
	
	public final static Polygon fromXml(String serilizedPolygon) throws Exception {
		StringReader sr = null;
		Serializer serialzierUtil = SimpleXMLUtils.getSerializer();
		DataPacketPolygon p = null;
		try {
			sr = new StringReader(serilizedPolygon);
			p = serialzierUtil.read(DataPacketPolygon.class, sr, false);
		} finally {
			if (sr != null)
				sr.close();
		}
		// Parsing happens at once here, so a malformed node string makes fromXml throw
		// NumberFormatException instead of leaving it to getNodes.
		p.nodesTable = parseNodes(p.nodes);
		return p;
	}
	
	public final static Polygon fromJson(String serilizedPolygon) throws Exception {
		Polygon p = serilizedPolygon == null 
			? null
			: JsonUtils.getPolygonFromJason(JsonUtils.getParser(new ByteArrayInputStream(serilizedPolygon.getBytes())));
		return p;
	}
	
	// Nodes are stored as "x;y;x;y;..."; an odd number of values yields null.
	private static int[][] parseNodes(String nodes) {
		int nodesTable[][] = null;
		if (nodes != null) {
			// split drops trailing empty strings, so "1;2;" gives two values, while "1;2;3" gives
			// an odd count and null. An empty string splits into one empty value, so it also gives
			// null.
			String coords[] = nodes.split(COORDINATES_DELIMITER);
			if (coords.length % 2 == 0) {
				int rows = coords.length/2; 
				nodesTable = new int[rows][2];
				int j = 0;
				// For example, "10;20;30;40" gives rows {10,20} and {30,40}; i steps over pairs
				// while j counts rows.
				for(int i = 0; i < coords.length; i += 2) {
					nodesTable[j][0] = Integer.parseInt(coords[i].trim());
					nodesTable[j][1] = Integer.parseInt(coords[i+1].trim());
					j++;
				}
			}
		}
		return nodesTable; 
	}
}
