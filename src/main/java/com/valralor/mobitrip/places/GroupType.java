/*
 * Models one place group as a filter item: whether it is chosen, a ranking range, and a time
 * window. Simple XML persists the annotated fields, while label carries no annotation, so it must
 * be set separately after loading. Equality and hashing use typeId only, whereas isTheSame
 * compares the full filter state. getFrom and getTo turn the today, tomorrow and week flags into a
 * concrete window and otherwise return the stored from and to values. Factory methods build the
 * built-in groups, which use negative ids.
 */
package com.valralor.mobitrip.places;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.R;
import com.valralor.mobitrip.filtering.FilterItem;
import com.valralor.mobitrip.filtering.RankingDetail;
import com.valralor.mobitrip.images.IconsManager;
import com.valralor.mobitrip.utils.Objects;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class GroupType implements FilterItem, Serializable {
	private static final long serialVersionUID = -163409226287087117L;
	
	public static final int GENERAL_TYPE_ID = 0;
	public static final int STATIC_LOCAL_UNKNOWN_GROUP_TYPE_ID = -2;
	public static final int STATIC_ROUTE_GROUP_ID = -6;
	public static final int STATIC_LOCAL_QR_CODE_GROUP_ID = -7;
	public static final int STATIC_LOCAL_FAVORITE_GROUP_ID = -8;
	public static final int STATIC_LOCAL_MY_PLACES_GROUP_ID = -9;
	
	/**
	 * A single Calendar shared by every instance, reset to the current time at the start of each
	 * getFrom and getTo call.
	 */
	private static Calendar calendar = Calendar.getInstance();
	
	@Attribute
	private boolean choosed;
	
	@Attribute
	private RankingDetail ranking = RankingDetail.getMax();
	
	@Attribute
	private RankingDetail belowRanking = RankingDetail.getMin();
	
	@Attribute(required = false)
	private Long from;
	
	@Attribute(required = false)
	private Long to;
	
	@Attribute(required = false)
	private boolean todayChecked = false;
	
	@Attribute(required = false)
	private boolean tomorrowChecked = false;
	
	@Attribute(required = false)
	private boolean weekChecked = false;
	
	@Attribute
	private int typeId;
	
	private String label;
	
	/**
	 * Used when loading from XML, where the typeId attribute is filled in afterwards.
	 */
	GroupType() {
		choosed = true;
	}
	
	public GroupType(int id, String label) {
		super();
		this.typeId = id;
		this.label = label;
		choosed = true;
	}

	/**
	 * Copies the filter state only. typeId and label are left unchanged, so a group keeps its
	 * identity while taking another group's settings.
	 */
	public void synch(GroupType groupType) {
		choosed = groupType.choosed;
		ranking = groupType.ranking;
		belowRanking = groupType.belowRanking;
		from = groupType.from;
		to = groupType.to;
		todayChecked = groupType.todayChecked;
		tomorrowChecked = groupType.tomorrowChecked;
		weekChecked = groupType.weekChecked;
	}

	public void setLabel(String label) {
    	this.label = label;
    }
	
	public boolean isChecked() {
    	return choosed;
    }
	
	public void setChecked(boolean choosed) {
    	this.choosed = choosed;
    }
	
	public RankingDetail getRanking() {
    	return ranking;
    }
	
	public void setRanking(RankingDetail value) {
    	this.ranking = value;
    }
	
	public void setToday(boolean checked) {
		this.todayChecked = checked;
    }

	public void setTomorrow(boolean checked) {
		this.tomorrowChecked = checked;
	}

	public void setWeek(boolean checked) {
		this.weekChecked = checked;
	}

	@Override
    public RankingDetail getBelowRanking() {
	    return belowRanking;
    }

	@Override
    public void setBelowRanking(RankingDetail belowRanking) {
	    this.belowRanking = belowRanking;
    }

	public int getId() {
		return typeId;
	}

	/**
	 * Today or week both start at local midnight today, and tomorrow starts at midnight one day
	 * later. In each case the zone offset at that instant is added. With no flag set, the stored
	 * from value is returned, which may be null.
	 */
	@Override
	public Long getFrom() {
		Long result = from;
		
		Calendar calendar = GroupType.calendar;
		
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		if (todayChecked || weekChecked) {
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

			result = calendar.getTimeInMillis() + (long)(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
		} else if (tomorrowChecked) {
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			calendar.add(Calendar.DATE, 1);

			result = calendar.getTimeInMillis() + (long)(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
		}
		
		return result;
	}

	@Override
	public void setFrom(long from) {
		this.from = from;
	}
	
	/**
	 * Precedence is week, then tomorrow, then today. Each ends one second before a later midnight:
	 * +7 days, +2 days or +1 day from today's midnight, plus the zone offset. For example, with
	 * today and tomorrow both set, getFrom gives today's midnight and getTo gives 23:59:59
	 * tomorrow.
	 */
	@Override
	public Long getTo() {
		Long result = to;
		
		Calendar calendar = GroupType.calendar;
		
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		if (weekChecked) {
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			calendar.add(Calendar.DATE, 7);
			calendar.add(Calendar.SECOND, -1);

			result = calendar.getTimeInMillis() + (long)(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
		} else if (tomorrowChecked) {
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			calendar.add(Calendar.DATE, 2);
			calendar.add(Calendar.SECOND, -1);

			result = calendar.getTimeInMillis() + (long)(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
		} else if (todayChecked) {
			calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			calendar.add(Calendar.DATE, 1);
			calendar.add(Calendar.SECOND, -1);

			result = calendar.getTimeInMillis() + (long)(calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
		}
		
		return result;
	}

	@Override
	public void setTo(long to) {
		this.to = to;
	}

	@Override
	public boolean isToday() {
		return todayChecked;
	}
	
	@Override
	public boolean isWeek() {
		return weekChecked;
	}

	@Override
	public boolean isTomorrow() {
		return tomorrowChecked;
	}

	@Override
	public String getLabel() {
		return label;
	}
	
	@Override
	public Drawable getDrawable(Context context) {
		return IconsManager.getInstance(context).getGroupDrawable(this, context);
	}

	/**
	 * Matches on typeId alone, consistent with hashCode, so groups with different settings or
	 * labels still count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
	
		if (o instanceof GroupType) {
			GroupType type = (GroupType)o;
			if (type.getId() == this.typeId) {
				result = true;
			}
		}
		
		return result;
	};
	
	/**
	 * Builds through the public constructor, which marks the copy as chosen, then synch overwrites
	 * that with this group's state.
	 */
	public GroupType clone() {
		GroupType clone = new GroupType(typeId, label);
		clone.synch(this);
		return clone;
	};

	/**
	 * Returns true when both are null and false when only one is. Otherwise the id, chosen flag,
	 * rankings and label must match. For time, either gt1 uses a relative flag and all three flags
	 * match, or the computed from and to values are equal.
	 */
	public static boolean isTheSame(GroupType gt1, GroupType gt2) {
		boolean result;

		if (gt1 == null || gt2 == null) {
			result = gt1 == gt2;
		} else {
			result = gt1.typeId == gt2.typeId && gt1.choosed == gt2.choosed && Objects.eq(gt1.belowRanking, gt2.belowRanking) &&
					Objects.eq(gt1.ranking, gt2.ranking) && Objects.eq(gt1.label, gt2.label) && ((gt1.isToday() || gt1.isTomorrow() || gt1.isWeek()) && gt1.isToday() == gt2.isToday() && gt1.isTomorrow() == gt2.isTomorrow() && gt1.isWeek() == gt2.isWeek() ||
					Objects.eq(gt1.getFrom(), gt2.getFrom()) && Objects.eq(gt1.getTo(), gt2.getTo()));
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return typeId;
	}

	public static GroupType getRouteGroupType(Context context) {
		return new GroupType(STATIC_ROUTE_GROUP_ID, context.getString(R.string.place_mode_routes));
	}

	public static GroupType getMyPlacesGroupType(Context context) {
		return new GroupType(STATIC_LOCAL_MY_PLACES_GROUP_ID, context.getString(R.string.place_type_my_label));
	}
	
	public static GroupType getQRCodeGroupType(Context context) {
		return new GroupType(STATIC_LOCAL_QR_CODE_GROUP_ID, context.getString(R.string.qr_code_group));
	}

	public static GroupType getFavoriteGroupType(Context context) {
		return new GroupType(STATIC_LOCAL_FAVORITE_GROUP_ID, context.getString(R.string.favorite_group_type));
	}
	
	@Override
	public String toString() {
		String result = "";
		
		result += "typeId:" + typeId;
		result += " ranking:" + ranking;
		result += " belowRanking:" + belowRanking;
		result += " label:" + label;
		
		return result;
	};
	
	/**
	 * Orders groups by label with String.compareTo, which is case-sensitive ("Z" sorts before
	 * "a"). Labels must be non-null.
	 */
	public static class GroupTypesComparator implements Comparator<GroupType> {

		@Override
		public int compare(GroupType object1, GroupType object2) {
			int result;
			
			result = object1.getLabel().compareTo(object2.getLabel());
			
			return result;
		}
	}
}
