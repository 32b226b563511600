package com.valralor.mobitrip.tags;

import java.util.Comparator;

/**
 * Compare tags based on tag name.
 *
 */
public class TagComparator implements Comparator<InformationTag> {

  @Override
  public int compare(InformationTag lhs, InformationTag rhs) {
    // Orders by title alone, so two tags with equal titles compare as 0.
    return lhs.getTitle().compareTo(rhs.getTitle());
  }

}
