package net.mivorio.dev715649.app992346;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colors and styles read from themes.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The color a theme attribute gives, or 0 when the theme does not set it. */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return ContextCompat.getColor(context, value.resourceId);
	}

	/** The resource a theme attribute refers to, such as a style, or 0 when the theme does not set it. */
	public static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A theme made of the given style. */
	public static Resources.Theme resolveTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's primary text color, the color of titles and icons shown on it; white if unset. */
	public static int getPrimaryTextColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		int color = a.getColor(0, Color.WHITE);
		a.recycle();
		return color;
	}

	/**
	 * The color halfway between the given one and the theme's primary (background) color, for a
	 * control that is off. The color itself when the theme has no primary color.
	 */
	public static int blendColor(Resources.Theme theme, int color) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		int background = a.getColor(0, color);
		a.recycle();
		return ColorUtils.blendARGB(color, background, 0.5f);
	}
}
