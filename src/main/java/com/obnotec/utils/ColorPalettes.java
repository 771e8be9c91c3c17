/*
 * Maps positions to color strings from two string-array resources, one for categories and one for
 * accounts, and maps a color string back to its position. Each array is read through the
 * application context on first use and then kept in a static field. Reverse lookups ignore case
 * and fall back to index 0 when no entry matches.
 */
package com.obnotec.utils;

import com.obnotec.R;
import com.obnotec.controller.activities.MeconApplication;

public class ColorPalettes {

	private static String[] categoryColors;
	private static String[] accountColors;

	public static String getCategoryColor(int position) {
		String[] colors = loadCategoryColors();
		// Positions wrap with modulo, so with 10 colors position 12 gives index 2.
		return colors[position % colors.length];
	}

	public static int indexOfCategoryColor(String color) {
		String[] colors = loadCategoryColors();
		for (int i = 0; i < colors.length; i++) {
			if (colors[i].equalsIgnoreCase(color)) {
				return i;
			}
		}
		return 0;
	}

	public static String[] loadCategoryColors() {
		if (categoryColors == null) {
			categoryColors = MeconApplication.getAppContext().getResources().getStringArray(R.array.coresCategorias);
		}
		return categoryColors;
	}

	public static String getAccountColor(int position) {
		String[] colors = loadAccountColors();
		return colors[position % colors.length];
	}

	public static int indexOfAccountColor(String color) {
		String[] colors = loadAccountColors();
		for (int i = 0; i < colors.length; i++) {
			if (colors[i].equalsIgnoreCase(color)) {
				return i;
			}
		}
		return 0;
	}

	public static String[] loadAccountColors() {
		if (accountColors == null) {
			accountColors = MeconApplication.getAppContext().getResources().getStringArray(R.array.coresContas);
		}
		return accountColors;
	}
}
