/*
 * Resolves theme attributes to a style resource or a colour int, falling back to a given value
 * when the attribute is missing or is not a colour.
 */
package com.garrofen.mukninsyaikh;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from theme attributes.
 */
final class ThemeAttrs
{
	private ThemeAttrs()
	{
	}

	/** The style an attribute of the context's theme points at, or 0. */
	static int getToolbarThemeRes(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	static Resources.Theme loadTheme(Context context, int themeRes)
	{
		Resources.Theme theme = context.getResources().newTheme();
		// force true lets the style's values replace any the new, empty theme already holds.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	static int getPrimaryColor(Resources.Theme theme)
	{
		return resolveColor(theme, R.attr.colorPrimary, 0xDFFFFFFF);
	}

	static int getSecondaryColor(Resources.Theme theme, int fallback)
	{
		return resolveColor(theme, android.R.attr.textColorSecondary, fallback);
	}

	static int getColorAttr(Context context, int attr)
	{
		return resolveColor(context.getTheme(), attr, 0);
	}

	private static int resolveColor(Resources.Theme theme, int attr, int fallback)
	{
		TypedValue value = new TypedValue();
		// Only values typed as colour ints pass; an attribute resolving to anything else, such as
		// a string or dimension, yields the fallback.
		if (theme.resolveAttribute(attr, value, true)
				&& value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
		{
			return value.data;
		}
		return fallback;
	}
}
