/*
 * Identifies one program mode by program id, place mode id, language id and an optional version,
 * and converts it to and from strings. The main constructor turns the program id into its main id
 * in lower case. Factories build instances from packet and map definitions. toString and decode
 * use a separator-joined form, decodeFromFileName parses file names, and getDatabaseFileName
 * yields the database file name. Only the three ids are XML elements.
 */
package com.valralor.mobitrip.programs;

import com.valralor.mobitrip.MTLog;
import com.valralor.mobitrip.commons.map.MapDef;
import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.Language;
import com.valralor.mobitrip.utils.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class SimpleProgramMode {

	@Element
	private String programId;

	@Element
	private int placeModeId;

	@Element
	private int languageId;
	
	/**
	 * Not an XML element, so it is lost on serialization. When null, it is left out of toString
	 * and ignored by equals.
	 */
	private String version;

	/**
	 * No-argument constructor used when Simple XML builds instances from XML.
	 */
	SimpleProgramMode() {
	}

	public SimpleProgramMode(SimpleProgramMode simpleProgramMode) {
		// The copy keeps the three ids but drops the version.
		this(simpleProgramMode.getProgramId(), simpleProgramMode.getPlaceModeId(), simpleProgramMode.getLanguageId(), null);
	}

	public SimpleProgramMode(String programId, int placeModeId, int langId) {
		this(programId, placeModeId, langId, null);
	}

	public SimpleProgramMode(String programId, int placeModeId, int langId, String version) {
		// setProgramId does not apply this normalization.
		this.programId = ProgramModesManager.getMainProgramId(programId).toLowerCase();
		this.placeModeId = placeModeId;
		this.languageId = langId;
		this.version = version;
	}

	public String getProgramId() {
		return programId;
	}

	public void setProgramId(String programId) {
		this.programId = programId;
	}

	public int getPlaceModeId() {
		return placeModeId;
	}

	public void setPlaceModeId(int placeModeId) {
		this.placeModeId = placeModeId;
	}

	public int getLanguageId() {
		return languageId;
	}

	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}

	@Override
	public String toString() {
		return toString("_");
	}

	public String toString(String separaor) {
		// For example, program "abc", mode 2 and language 1 give "abc_2_1", or "abc_2_1_v" with
		// version "v".
		return programId + separaor + placeModeId + separaor + languageId + (version != null ? separaor + version : "");
	}

	public static SimpleProgramMode getSimpleProgramMode(DataPacketDef dataPacketDef) {
		return new SimpleProgramMode(dataPacketDef.getPlaceId(), dataPacketDef.getPacketType(), Language.getByStringId(
				dataPacketDef.getLngId()).getId(), dataPacketDef.getVersion());
	}

	public static SimpleProgramMode getSimpleProgramMode(MapDef mapDef) {
		return new SimpleProgramMode(mapDef.getPlaceId(), ProgramModeType.OFF_LINE_MAP.getId(), Language.getByStringId(mapDef.getLngId())
				.getId(), mapDef.getVersion());
	}

	public static SimpleProgramMode decodeFromFileName(String fullFileName) {
		// Everything from the first dot on is dropped. A name without a dot makes indexOf return
		// -1, and substring throws.
		String withOutPostFix = fullFileName.substring(0, fullFileName.indexOf("."));

		// A name starting with "common" that contains an underscore maps to the common mode with
		// MAP_AND_FAVORITE and the local language, whatever its other parts are. Plain "common"
		// falls through to decode().
		if (withOutPostFix.startsWith("common")) {
			String[] vals = withOutPostFix.split("_");
			if (vals.length > 1) {
				return new SimpleProgramMode("common", ProgramModeType.MAP_AND_FAVORITE.getId(), Language.getLocalLanguage().getId());
			}
		}

		return decode(withOutPostFix, "_");
	}

	public static SimpleProgramMode decode(String string, String separaor) {
		SimpleProgramMode mode = null;
		// String.split treats the separator as a regular expression.
		String[] vals = string.split(separaor);

		try {
			// Four or more parts add a version, so "abc_2_1" gives program abc, mode 2 and
			// language 1. Fewer than three parts or non-numeric ids throw; the error is caught and
			// logged, and null is returned.
			mode = vals.length > 3 ? new SimpleProgramMode(vals[0], Integer.valueOf(vals[1]), Integer.valueOf(vals[2]), vals[3])
					: new SimpleProgramMode(vals[0], Integer.valueOf(vals[1]), Integer.valueOf(vals[2]));
		} catch (Throwable e) {
			MTLog.e(AppUtils.getTag(SimpleProgramMode.class), "Structure decode failed:" + string);
		}

		return mode;
	}

	public String getSignature() {
		return toString();
	}

	@Override
	public int hashCode() {
		// Built only from fields that equals always compares, so equal instances share a hash. The
		// result is zero whenever either id is zero.
		return programId.length() * languageId * placeModeId;
	}

	public String getDatabaseFileName() {
		return getDatabaseFileName(this);
	}

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof SimpleProgramMode) {
			SimpleProgramMode spm = (SimpleProgramMode) o;
			if (Objects.eq(spm.placeModeId, placeModeId) && Objects.eq(spm.programId, programId) && Objects.eq(spm.languageId, languageId)) {
				ret = true;
			}
			// Versions are compared only when both sides have one, so an instance without a
			// version equals any version with the same ids.
			if (version != null && spm.version != null) {
				ret &= Objects.eq(version, spm.version);
			}
		}
		return ret;
	}

	public static String getDatabaseFileName(SimpleProgramMode simpleProgramMode) {
		return getDatabaseFileName(simpleProgramMode.getProgramId(), simpleProgramMode.getPlaceModeId(), simpleProgramMode.getLanguageId());
	}

	public static SimpleProgramMode getSimpleProgramMode(String programntrePlaceId, int placeModeId, int languageId) {
		return new SimpleProgramMode(programntrePlaceId, placeModeId, languageId);
	}

	public static String getDatabaseFileName(String programId, int placeModeId, int languageId) {
		// For MAP_AND_FAVORITE, the name is always "common_" plus that id, whatever the program
		// and language are. Other modes use the lower-case main id, mode and language, as toString
		// does without a version.
		return placeModeId == ProgramModeType.MAP_AND_FAVORITE.getId() ? "common_" + ProgramModeType.MAP_AND_FAVORITE.getId() : ProgramModesManager.getMainProgramId(programId).toLowerCase() + "_" + placeModeId + "_" + languageId;
	}
}
