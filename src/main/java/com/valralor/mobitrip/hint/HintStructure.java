/*
 * Holds one hint's id, title and text resource ids, related menu item ids and display flags. Only
 * the hint id and the "no more" flag carry Simple XML attribute annotations, so only those two are
 * written and read back. Equality and hash code rest on the hint id alone, so two instances with
 * the same id count as the same hint in sets, maps and list lookups.
 */
package com.valralor.mobitrip.hint;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class HintStructure {
    /**
     * Written as an XML attribute; after loading, the unannotated fields keep their defaults: ids
     * 0, related null, both flags false.
     */
    @Attribute
    private int hintId;

    private int[] related;
    private int titleId;
    private int textId;
    private boolean visible = false;
    private boolean wasDisplayed = false;

    @Attribute
    private boolean noMoreChecked = false;

    /**
     * No-argument constructor for the XML library to build an instance while reading.
     */
    private HintStructure() {}

    public HintStructure(int hintId, int titleId, int textId, int... relatedMenuItemIds) {
        this.hintId = hintId;
        this.titleId = titleId;
        this.textId = textId;
        // The varargs array is kept as passed, not copied; with no ids it is an empty array rather
        // than null.
        related = relatedMenuItemIds;
    }

    public int[] getRelated() {
        return related;
    }

    public int getHintId() {
        return hintId;
    }

    public int getTextId() {
        return textId;
    }

    public int getTitleId() {
        return titleId;
    }

    public void setHintId(int hintId) {
        this.hintId = hintId;
    }

    public void setTextId(int textId) {
        this.textId = textId;
    }

    public void setTitleId(int titleId) {
        this.titleId = titleId;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setWasDisplayed(boolean wasDisplayed) {
        this.wasDisplayed = wasDisplayed;
    }

    public boolean wasDisplayed() {
        return wasDisplayed;
    }

    public void setNoMoreChecked(boolean noMoreChecked) {
        this.noMoreChecked = noMoreChecked;
    }

    public boolean isNoMoreChecked() {
        return noMoreChecked;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof HintStructure) {
            HintStructure hs = (HintStructure) o;
            if (hs.hintId == hintId) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, matching equals, so hash-based collections find a hint by its id.
        return hintId;
    }

}
