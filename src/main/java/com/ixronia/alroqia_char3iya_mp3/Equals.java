/*
 * Null-tolerant object equality for values where either side may be missing.
 */
package com.ixronia.alroqia_char3iya_mp3;

public final class Equals
{
	private Equals()
	{
	}

	/**
	 * Null-safe: two nulls are equal, a null and a non-null are not.
	 */
	public static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
