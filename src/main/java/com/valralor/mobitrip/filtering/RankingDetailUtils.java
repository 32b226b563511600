/*
 * Loads the drawables and titles that RankingDetailProvider names for a ranking, and builds one
 * composite image of a level, a separator and the level above it, side by side.
 * getThisToUpDrawable needs each of those resources to be bitmap-backed.
 */
package com.valralor.mobitrip.filtering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.valralor.mobitrip.R;

public class RankingDetailUtils {
	public static Drawable getThisToUpDrawable(RankingDetail rankingDetail, RankingMode rankingMode, RankingType rankingType, Context context) {
		// The casts need BitmapDrawable resources; if getDrawable returns null, getBitmap throws
		// NullPointerException.
		Bitmap drThis = ((BitmapDrawable) getDrawable(rankingDetail, rankingMode, rankingType, context)).getBitmap();
		Bitmap ndrThis = ((BitmapDrawable) getAboveDrawable(rankingDetail, rankingMode, rankingType, context)).getBitmap();
		Bitmap sep = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.separator)).getBitmap();
		// The width is the sum of the three parts and the height is the current image's; for
		// example, 40 + 4 + 40 gives an 84-pixel-wide bitmap, and taller parts are cut off at the
		// bottom.
		Bitmap ret = Bitmap.createBitmap(drThis.getWidth()
				+ sep.getWidth() + ndrThis.getWidth(), drThis.getHeight(),
				Bitmap.Config.ARGB_8888);
		
		Canvas canvas =new Canvas(ret);
		// Draws left to right at x offsets 0, the first width, and the first width plus the
		// separator width.
		canvas.drawBitmap(drThis, 0, 0, null);
		canvas.drawBitmap(sep, drThis.getWidth(), 0, null);
		canvas.drawBitmap(ndrThis, drThis.getWidth() + sep.getWidth(), 0, null);
		return new BitmapDrawable(ret);
	}

	public static Drawable getAboveDrawable(RankingDetail rankingDetail, RankingMode rankingMode, RankingType rankingType, Context context){
		Drawable ret = null;
		// getNext returns LEVEL4 itself at the top, so the above variant of LEVEL4 is asked for
		// there instead; lower levels use the next level's ordinary image.
		if (rankingDetail == RankingDetail.LEVEL4) {
			ret = context.getResources().getDrawable(
					RankingDetailProvider.getRankingDetailType(rankingDetail,
							rankingMode, rankingType, true).getDrawableId());
		} else {
			ret = context.getResources().getDrawable(
					RankingDetailProvider.getRankingDetailType(
							rankingDetail.getNext(), rankingMode, rankingType,
							false).getDrawableId());
		}
		return ret;
	}
	
	public static Drawable getDrawable(RankingDetail rankingDetail, RankingMode rankingMode, RankingType rankingType, Context context){
		RankingDetailDesription rdd = RankingDetailProvider.getRankingDetailType(rankingDetail,
				rankingMode, rankingType);
		// Returns null instead of loading a resource when the provider gives no description.
		return (rdd != null) ? context.getResources().getDrawable(
				rdd.getDrawableId()) : null;
	}
	
	public static String getTitle(RankingDetail rankingDetail,
			RankingMode rankingMode, RankingType rankingType, Context context){
		RankingDetailDesription rdd = RankingDetailProvider.getRankingDetailType(rankingDetail,
				rankingMode, rankingType);
		return (rdd != null) ? context.getString(
				rdd.getTitleId()) : null;
	}
}
