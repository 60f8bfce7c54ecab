/*
 * Static helpers that read values from a context's theme: an attribute's resource id, a context
 * wrapped in another theme, and the primary text colour.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils
{
	/**
	 * The resource id the theme attribute points at, or 0 when the theme does not set it.
	 */
	public static int resolveAttribute(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs true follows attribute references to the final value; an attribute that ends
		// in a literal value still returns true, with resourceId 0.
		if (context.getTheme().resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context themed with the given theme resource.
	 */
	public static Context getThemeResource(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The primary text colour of the themed context.
	 */
	public static int getThemeColor(Context themedContext)
	{
		TypedArray a = themedContext.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		// If the theme gives no textColorPrimary, a fixed fallback colour is returned.
		int color = a.getColor(0, 0xDFFFFFFF);
		// The colour is read before recycle because the array must not be used after it is
		// recycled.
		a.recycle();
		return color;
	}
}
