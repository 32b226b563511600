/*
 * Encodes a 200-object JSON text with the server's ZipDeflater and inflates it with the app's
 * AppUtils.inflate. The text must come back unchanged, and the encoded bytes must be fewer than
 * its characters, which the repeated objects ensure.
 */
package com.valralor.mobitrip.commons.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valralor.mobitrip.utils.AppUtils;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ZipDeflaterTest {

	@Test
	public void appInflatesWhatTheServerEncodes() throws Exception {
		StringBuilder list = new StringBuilder("[");
		for (int i = 0; i < 200; i++) {
			list.append("{\"placeId\":\"rome_").append(i).append("\",\"lngId\":\"en\",\"packetType\":1},");
		}
		String text = list.append("]").toString();
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ZipDeflater.encode(out, text);

		assertTrue(out.size() < text.length());
		assertEquals(text, AppUtils.inflate(out.toByteArray()));
	}
}
