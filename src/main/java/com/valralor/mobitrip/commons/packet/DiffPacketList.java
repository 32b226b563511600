/*
 * Wraps an ordered list of DiffPacketDef objects so the whole set travels as one XML document
 * through the Simple serializer, or as JSON through JsonUtils. Matching readers turn that text
 * back into a list. Constructors copy the elements into the wrapper's own list, and
 * getDiffDataPackets hands out a copy, so adding or removing on a returned list does not touch the
 * held one.
 */
package com.valralor.mobitrip.commons.packet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.valralor.mobitrip.commons.json.JsonUtils;
import com.valralor.mobitrip.commons.utils.SimpleXMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;

@Root
public class DiffPacketList
{
	/**
	 * required=false lets an XML document without the list element still be read.
	 */
	@ElementList(required=false) private List<DiffPacketDef> list = new ArrayList<DiffPacketDef>();

	DiffPacketList() { }

	/**
	 * Copies the element references into the wrapper's own list; a null collection throws.
	 */
	public DiffPacketList(Collection<DiffPacketDef> dpackets)
	{
		this.list.addAll(dpackets);
	}
	
	/**
	 * Builds a fresh list on each call, so callers may change it freely, though the packet objects
	 * themselves are shared.
	 */
	public List<DiffPacketDef> getDiffDataPackets() { return new ArrayList<DiffPacketDef>(list); }
	
	public DiffPacketList(DiffPacketList bpl)
	{
		this(bpl.list);
	}
	
	public int getPktListSize() { return list.size(); }

	/**
	 * Any serializer failure is swallowed and gives null, so toString can return null as well.
	 */
	public String getXml()
	{
		Serializer dserializer = SimpleXMLUtils.getSerializer();
		StringWriter fw = null; 
		String xml = null;
		try 
		{
			fw = new StringWriter(); 
			dserializer.write(this, fw);
			xml = fw.toString();
		}
		catch (Exception e) {}
		finally
		{
			try
			{ if(fw != null) fw.close(); }
			catch (IOException e) {}
		}
		return xml;
	}
	
	public String getJson()
	{
		String json = null;
		
		try{
			OutputStream outputStream = new ByteArrayOutputStream();
			JsonGenerator generator = JsonUtils.openDocument(outputStream);
			JsonUtils.generateToJason(generator, this); 
			JsonUtils.closeDocment(generator);
			json = outputStream.toString();
		}
		catch(IOException ex)
		{
			json = null;
		}	
		
		return json;
	}
	
	public static DiffPacketList fromJson(String json) throws JsonParseException, IOException
	{
		// A null input gives null; the bytes come from the platform default charset.
		return (json == null ? null : JsonUtils.getDiffPacketDefListFromJson(JsonUtils.getParser(new ByteArrayInputStream(json.getBytes()))));		
	}
	
	public static DiffPacketList fromXml(String xml) throws Exception
	{
		StringReader sr = null;
		Serializer dserializer = SimpleXMLUtils.getSerializer();
		DiffPacketList dp;
		try
		{
			sr = new StringReader(xml);
			// Non-strict read: XML elements the classes do not declare are skipped rather than
			// rejected.
			dp = (DiffPacketList)dserializer.read(DiffPacketList.class, new StringReader(xml), false);
		}
		finally
		{
			if(sr != null) sr.close();
		}
		
		return dp;
	}
	
	@Override
	public String toString() { return getXml(); }
	
    /**
     * Two lists are equal when they hold equal packets in the same order.
     * hashCode uses only the size, which keeps the two consistent.
     */
    @Override
    public boolean equals(Object rhs) 
    {
		if((rhs == null) || (rhs instanceof DiffPacketList == false))
			return false;
		
		DiffPacketList dpl = (DiffPacketList)rhs;
				
		// Compares the lists with List.equals, that is element by element in order using
		// DiffPacketDef.equals.
		return new EqualsBuilder().append(list, dpl.list).isEquals();
     }
	    
    @Override
    public int hashCode()
    {
    	return HashCodeBuilder.reflectionHashCode(list.size());
    }
    
}
