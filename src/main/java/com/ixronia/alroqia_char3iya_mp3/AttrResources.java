package com.ixronia.alroqia_char3iya_mp3;

/**
 * Styleable arrays from R under the names the layout classes use.
 */
public final class AttrResources
{
	public static final class Styleable
	{
		// Index 0 is insetForeground, the scrim drawable.
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
	}
}
