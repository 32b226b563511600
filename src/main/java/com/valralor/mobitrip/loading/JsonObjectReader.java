/*
 * Turns a JSON input stream into one of a fixed set of model types. It reads the stream line by
 * line into one string and picks the parser from the exact requested class. A class outside that
 * set yields null, as does a null class or stream, and the stream is closed once parsing has been
 * tried.
 */
package com.valralor.mobitrip.loading;

import android.content.Context;

import com.valralor.mobitrip.commons.map.MapLinksList;
import com.valralor.mobitrip.commons.map.MapList;
import com.valralor.mobitrip.commons.packet.DataPacketLinksList;
import com.valralor.mobitrip.commons.packet.DataPacketList;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketList;
import com.valralor.mobitrip.programs.ProgramModeType;
import com.valralor.mobitrip.programs.SimpleProgramModeType;
import com.valralor.mobitrip.utils.AppUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonObjectReader {

	public static <T> T getObject(Class<T> clazz, InputStream inputStream, Context context)
			throws Exception {
		T object = null;
		if (clazz == null || inputStream == null) {
			return object;
		}
		// Lines are joined with no separator, so line breaks in the text are dropped before
		// parsing.
		StringBuilder sb = new StringBuilder();
		BufferedReader br = new BufferedReader(
				new InputStreamReader(inputStream));
		String s;
		while ((s = br.readLine()) != null) {
			sb.append(s);
		}
		try {
			// Matching uses equals, so a subclass of a listed type is not recognised and gives
			// null.
			if (clazz.equals(DataPacketLinksList.class)) {
				object = (T) DataPacketLinksList.fromJson(sb.toString());
			} else if (clazz.equals(DataPacketList.class)) {
				object = (T) DataPacketList.fromJson(sb.toString());
			} else if (clazz.equals(MapList.class)) {
				object = (T) MapList.fromJson(sb.toString());
			} else if (clazz.equals(MapLinksList.class)) {
				object = (T) MapLinksList.fromJson(sb.toString());
			} else if (clazz.equals(ProgramModeType.class)) {
				// A request for ProgramModeType is served by SimpleProgramModeType's parser; this
				// is the only branch that uses the context.
				object = (T) SimpleProgramModeType.fromJson(sb.toString(),
						context);
			} else if (clazz.equals(DiffPacketDef.class)) {
				object = (T) DiffPacketDef.fromJson_2(sb.toString());
			} else if (clazz.equals(DiffPacketList.class)) {
				object = (T) DiffPacketList.fromJson(sb.toString());
			}
		} finally {
			AppUtils.closeStream(inputStream);
		}
		return object;
	}
}
