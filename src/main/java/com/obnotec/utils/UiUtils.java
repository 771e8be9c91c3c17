/*
 * Holds UI helpers: unit conversion, color choice from a Palette, checks for screen size, SDK
 * level and device, badge and tint updates on drawables, and a tutorial target placed on a
 * floating action menu. Colors are resolved through the application context, and the target
 * computes its point from the menu's current position and measured size.
 */
package com.obnotec.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.clans.fab.FloatingActionMenu;
import com.obnotec.R;
import com.obnotec.controller.activities.MeconApplication;
import com.obnotec.controller.custom.BadgeDrawable;

public abstract class UiUtils {

	public static int dpToPx(Context context, long dpValue) {
		// Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int)((dpValue * context.getResources().getDisplayMetrics().density) + 0.5f);
	}

	/**
	 * Returns the first of the vibrant, dark vibrant and light vibrant swatch colors that differs
	 * from the default; a swatch whose color equals the default exactly counts as missing.
	 */
	public static int resolveColor(Context context, Palette palette, int defaultResId) {
		int baseColor = ContextCompat.getColor(context, defaultResId);
		int vibrantColor = palette.getVibrantColor(baseColor);
		if (vibrantColor != baseColor)
			return vibrantColor;
		vibrantColor = palette.getDarkVibrantColor(baseColor);
		if (vibrantColor != baseColor)
			return vibrantColor;
		vibrantColor = palette.getLightVibrantColor(baseColor);
		if (vibrantColor != baseColor)
			return vibrantColor;
		return baseColor;
	}

	/**
	 * Only the large, normal and small classes are recognized; any other size, or null resources,
	 * gives SCREENLAYOUT_SIZE_UNDEFINED.
	 */
	public static int getScreenSizeCategory(Resources res) {
		if (res != null) {
			if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_LARGE) {
				return Configuration.SCREENLAYOUT_SIZE_LARGE;
			}
			if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				return Configuration.SCREENLAYOUT_SIZE_NORMAL;
			}
			if ((res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
					== Configuration.SCREENLAYOUT_SIZE_SMALL) {
				return Configuration.SCREENLAYOUT_SIZE_SMALL;
			}
		}

		return Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isOreoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	private static boolean isSdkInRange(int lowerBound, int upperBound) {
		return Build.VERSION.SDK_INT >= lowerBound && Build.VERSION.SDK_INT <= upperBound;
	}

	public static boolean isSamsungLollipop() {
		return Build.MANUFACTURER.equalsIgnoreCase("samsung")
				&& isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	/**
	 * Reuses the badge already in the ic_badge layer when it is a BadgeDrawable; otherwise a new
	 * one takes that layer.
	 */
	public static void setBadgeCount(Context context, LayerDrawable icon, int count) {
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
		BadgeDrawable badge = reuse != null && reuse instanceof BadgeDrawable ?
				(BadgeDrawable) reuse : new BadgeDrawable(context);

		badge.setCount(count);
		// mutate gives this icon its own state, so replacing its layer does not change other
		// drawables loaded from the same resource.
		icon.mutate();
		icon.setDrawableByLayerId(R.id.ic_badge, badge);
	}

	/**
	 * Drawables of any other type are left unchanged.
	 */
	public static void setDrawableColor(Drawable drawable, int colorResId) {
		if (drawable instanceof ShapeDrawable) {
			((ShapeDrawable)drawable).getPaint().setColor(ContextCompat.getColor(MeconApplication.getAppContext(), colorResId));
		}
		else if (drawable instanceof GradientDrawable) {
			// cast to 'GradientDrawable' and change color
			((GradientDrawable)drawable).setColor(ContextCompat.getColor(MeconApplication.getAppContext(), colorResId));
		}
		else if(drawable instanceof ColorDrawable) {
			((ColorDrawable)drawable).setColor(ContextCompat.getColor(MeconApplication.getAppContext(), colorResId));
		}
	}

	/**
	 * Places a showcase tutorial point on the main button of a FloatingActionMenu.
	 */
	public static class TutorialFabTarget implements Target {
		private FloatingActionMenu menu;
		private Resources resources;

		public TutorialFabTarget(FloatingActionMenu menu, Resources resources) {
			this.menu = menu;
			this.resources = resources;
		}

		@Override
		public Point getPoint() {
			int fabRadius = resources.getDimensionPixelSize(R.dimen.fab_size_normal) / 2;
			int fabMarginRight = resources.getDimensionPixelSize(R.dimen.tutorial_fab_margin_right);
			int fabMarginBottom = resources.getDimensionPixelSize(R.dimen.tutorial_fab_margin_bottom);

			int[] p = new int[2];
			menu.getLocationInWindow(p);
			// Assumes the main button sits in the menu's bottom-right corner, inset by the
			// tutorial margins: a menu at (0, 1000) sized 200x300 px, with a 56 px button and 16
			// px margins, gives x = 200 - 28 - 16 = 156 and y = 1300 - 28 - 16 = 1256. Measured
			// sizes are 0 until layout has run.
			int x = p[0] + menu.getMeasuredWidth() - fabRadius - fabMarginRight;
			int y = p[1] + menu.getMeasuredHeight() - fabRadius - fabMarginBottom;

			return new Point(x, y);
		}
	}
}
