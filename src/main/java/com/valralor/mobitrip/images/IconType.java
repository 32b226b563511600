/*
 * Names two icon categories, one for groups and one for places.
 */
package com.valralor.mobitrip.images;

public enum IconType {
    GROUP, PLACE
}
