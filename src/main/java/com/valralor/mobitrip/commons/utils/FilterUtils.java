/*
 * Normalizes a comma-separated filter list: updateFilters splits it, trims each entry, drops
 * duplicates through a HashSet and joins the rest with commas. A null input gives null, and the
 * output order follows the set rather than the input.
 */
package com.valralor.mobitrip.commons.utils;

import java.util.HashSet;
import java.util.Set;

public class FilterUtils {


    public static String[] splitFilters(String filters) {

        return (filters == null ? null : filters.split(","));
    }


    public static String updateFilters(String filters) {

        String splitedFilters[] = null;

        String result = null;

        if (filters != null) {

            Set<String> filtersSet = new HashSet<String>();

            splitedFilters = splitFilters(filters);

            for (String f : splitedFilters) {
                filtersSet.add(f.trim());
            }

            result = filterSetToStr(filtersSet);
        }

        return result;
    }


    public static String filterSetToStr(Set<String> filtersSet) {

        StringBuilder strBld = new StringBuilder();

        int i = 0;

        for (String f : filtersSet) {
            // The counter puts a comma after every element except the last, so "a, b,a" becomes
            // two entries with no trailing comma.
            strBld.append(f).append(i++ < filtersSet.size() - 1 ? "," : "");
        }

        return strBld.toString();
    }
}
