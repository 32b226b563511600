package com.valralor.mobitrip.ui.metamodel;

/**
 * Marker type of the fields that carry a ConfigurationGroup annotation. Only the annotation is
 * read; such fields are never set or read by value.
 */
public class Group {
}
