/*
 * Atomic counter whose ids start at 1, so concurrent callers get distinct ids until the int
 * overflows.
 */
package com.ixronia.alroqia_char3iya_mp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique while the process lives.
 */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
