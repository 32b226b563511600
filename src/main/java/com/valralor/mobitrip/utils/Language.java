/*
 * Maps the supported languages between database ids, ISO codes and the device locale, with DEFAULT
 * mirroring EN; unknown input falls back to EN's values.
 */
package com.valralor.mobitrip.utils;

import java.util.Locale;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public enum Language {

	PL("pl", 1),
	EN("en", 2),
	/**
	 * Copies EN's fields, which works because EN is constructed before DEFAULT.
	 */
	DEFAULT(EN),
	;

	@Element
	private int id;
	@Element
	private String stringId;

	Language(Language language) {
		this.id = language.id;
		this.stringId = language.stringId;
	}

	private Language(String stringId, int dbId) {
		this.stringId = stringId;
		this.id = dbId;
	}

	public int getId() {
		return id;
	}

	public String getStringId() {
		return stringId;
	}

	public static Language getByDbId(int id) {

		switch(id) {

		case 1:
			return PL;
		case 2:
			return EN;
		default:
			return DEFAULT;
		}
	}

	/**
	 * The match ignores case. A null or unknown code ends in getByDbId(2), which returns EN, not
	 * DEFAULT.
	 */
	public static Language getByStringId(String id) {

		if(PL.stringId.equalsIgnoreCase(id)) {

			return PL;
		}
		else if(EN.stringId.equalsIgnoreCase(id)) {

			return EN;
		}
		else {

			return getByDbId(DEFAULT.getId());
		}
	}

	public static Language getLocalLanguage() {

		String langID = Locale.getDefault().getLanguage();
		
		return getByStringId(langID);
	}
}
