/*
 * Turns a position in R.array.activity_000_classes into that activity's manifest label by asking
 * the package manager, and returns "" for a position outside the array or a class the package
 * manager cannot find.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the activities named in R.array.activity_000_classes.
 */
public final class ActivityTitles
{
	/**
	 * The manifest label of the activity at that index, or "" for an index out of range.
	 */
	public static String forIndex(Context context, int index)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classNames.length)
		{
			return "";
		}
		PackageManager packageManager = context.getPackageManager();
		// Array entries are relative to the package name, so entry X becomes the full class name
		// package + ".X".
		ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
		try
		{
			return packageManager.getActivityInfo(name, 0).loadLabel(packageManager).toString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
