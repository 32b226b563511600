/*
 * Maps program categories to numeric ids, filter strings and sort ranks. Lookups by filter list
 * fall back to DEFAULT, and lookups by id fall back to UNKNOWN.
 */
package com.valralor.mobitrip.programs;

public enum ProgramType {
    SPECIAL(1, "PARTNERS", 3), DEFAULT(0, "", 1), UNKNOWN(-1, "", 5),
    MAP(2, "MAP", 2), OFFLINE_MAP_TILES(3, "OFFLINE_MAP_TILES", 4);

    private int sortOrder;

    private int id;
    private String filterId;

    private ProgramType(int id, String filterId, int sortOrder) {
        this.id = id;
        this.filterId = filterId;
        this.sortOrder = sortOrder;
    }

    public int getId() {
        return this.id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public static ProgramType getProgramType(String[] filters) {
        for (String filter : filters) {
            filter = filter.trim();
            for (ProgramType v : values()) {
                // Filters are tried in array order against every constant, so the first matching
                // filter wins. A blank filter matches DEFAULT, the first constant with an empty
                // filterId.
                if (filter.equalsIgnoreCase(v.filterId)) {
                    return v;
                }
            }
        }
        return DEFAULT;
    }

    public static ProgramType getProgramType(int id) {
        for (ProgramType v : values()) {
            if (v.getId() == id) {
                return v;
            }
        }

        return ProgramType.UNKNOWN;
    }
}
