package com.belnotro.android.ui.dining;

/**
 * data class for dining page
 */
public class DiningInfo {
	public String bookDate;

	/**
	 * 1早餐 2午餐 3晚餐
	 */
	public String diningType;
}
