/*
 * Adds date-range state to a checkable criterion: today, tomorrow and week flags, plus explicit
 * from and to bounds.
 */
package com.valralor.mobitrip.filtering;

public interface DateCriteriaItem extends CriteriaItem {

    public void setToday(boolean today);

    public void setTomorrow(boolean tomorrow);

    public void setWeek(boolean week);

    public void setFrom(long from);

    public void setTo(long to);

    public boolean isToday();

    public boolean isTomorrow();

    public boolean isWeek();

    public Long getFrom();

    public Long getTo();

}
