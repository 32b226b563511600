package com.valralor.mobitrip.loading.wrappers;

import android.content.Context;

import com.valralor.mobitrip.commons.packet.DataPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketDef;
import com.valralor.mobitrip.commons.packet.DiffPacketList;
import com.valralor.mobitrip.programs.ProgramModesManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Wraps one DiffPacketDef, the upgrade of an installed packet from one of its source versions.
 */
public class DiffPacketDefWrapper {

	private DiffPacketDef diffPacketDef;

	public DiffPacketDefWrapper(DiffPacketDef diffPacketDef) {
		this.diffPacketDef = diffPacketDef;
	}

	public DiffPacketDef getDiffPacketDef() {
		return diffPacketDef;
	}

	/**
	 * Pairs each diff with the installed packet it upgrades (same place id, language and type, and
	 * the installed version among the diff's source versions) and returns the packets as they will
	 * be after the upgrade. Diffs with no such installed packet are left out; a null list gives an
	 * empty result.
	 */
	public static List<DataPacketDefWrapper> organizeDiffPackets(
			DiffPacketList diffPacketList, ProgramModesManager pmm, Context context) {
		List<DataPacketDefWrapper> ret = new ArrayList<DataPacketDefWrapper>();
		// A null list gives an empty result.
		if (diffPacketList == null) {
			return ret;
		}
		// Read once for all diffs.
		Set<DataPacketDef> installed = pmm.readPacketDefsFromDatabase();
		for (DiffPacketDef diffDef : diffPacketList.getDiffDataPackets()) {
			// If more than one installed packet matches, which one is used depends on the set's
			// iteration order.
			for (DataPacketDef packetDef : installed) {
				if (isUpgradeOf(diffDef, packetDef)) {
					ret.add(DataPacketDefWrapper.createUpgradedDefinition(packetDef, diffDef, context));
					// Each diff upgrades at most one installed packet.
					break;
				}
			}
		}
		return ret;
	}

	private static boolean isUpgradeOf(DiffPacketDef diffDef, DataPacketDef packetDef) {
		// Place and language ids are compared ignoring case.
		if (!diffDef.getPlaceId().equalsIgnoreCase(packetDef.getPlaceId())
				|| !diffDef.getLngId().equalsIgnoreCase(packetDef.getLngId())
				|| diffDef.getPacketType() != packetDef.getPacketType()
				|| packetDef.getVersion() == null) {
			return false;
		}
		for (int i = 0; i < diffDef.getFromNumericVersionsCount(); i++) {
			if (diffDef.getFromNumericVersionAt(i) == packetDef.getNumericVersion()) {
				return true;
			}
		}
		return false;
	}
}
