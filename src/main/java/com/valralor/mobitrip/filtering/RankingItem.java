package com.valralor.mobitrip.filtering;

import android.graphics.drawable.Drawable;

/**
 * Interfejs definiujacy odpowiedniosc jednej cechy (wymaganej i preferowanej).
 * 
 */
public interface RankingItem {

	/**
	 * Zwroc czy zaznaczony
	 * 
	 * @return
	 */
	public boolean isChecked();

	/**
	 * Ustaw czy zaznaczony
	 */
	public void setChecked(boolean checked);

	/**
	 * Zwroc etykiete
	 * 
	 * @return
	 */
	public String getLabel();

	/**
	 * Zwroc drawabble
	 * 
	 * @return
	 */
	public Drawable getDrawable();

	/**
	 * Ustaw odpowiednosc
	 * 
	 * @param detail
	 *            odpowiednosc
	 */
	public void setRanking(RankingDetail detail);

	/**
	 * Ustaw odpowiednosc ponizej
	 * 
	 * @param detail
	 *            odpowiednosc
	 */
	public void setBelowRanking(RankingDetail detail);

	/**
	 * Zwroc odpowiedniosc.
	 * 
	 * @return
	 */
	public RankingDetail getRanking();

	/**
	 * Zwroc odpowiedniosc ponizej
	 * 
	 * @return
	 */
	public RankingDetail getBelowRanking();

}
