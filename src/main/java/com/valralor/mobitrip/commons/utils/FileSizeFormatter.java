/*
 * Turns a byte count into a short string in decimal units, truncating toward zero: 1,500,000 gives
 * "1MB" and 999 gives "999bytes".
 */
package com.valralor.mobitrip.commons.utils;

public class FileSizeFormatter {

    public static String reportTraffic(long trafficPrint) {

        String trafficStr = null;

        // Units step by 1000, not 1024, and a negative count falls through every branch to the
        // bytes form.
        if (trafficPrint / 1000000000 > 0) {
            trafficStr = (trafficPrint / 1000000000) + "GB";
        }
        else if (trafficPrint / 1000000 > 0) {
            trafficStr = (trafficPrint / 1000000) + "MB";
        }
        else if (trafficPrint / 1000 > 0) {
            trafficStr = trafficPrint / 1000 + "kB";
        }
        else {
            trafficStr = trafficPrint + "bytes";
        }

        return trafficStr;
    }


}
