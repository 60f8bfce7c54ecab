/*
 * Self-rescheduling tick on a Handler; ticks keep coming only while running stays true.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.os.Handler;

/**
 * Runs the given tick every interval ms on the main thread while running is set. Callers start it
 * by posting task and setting running, and stop it by removing task.
 */
public class BlinkTimer
{
	public boolean running;
	public final Handler handler = new Handler();
	public final long interval = 500;
	public final Runnable task;

	public BlinkTimer(final Runnable tick)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				tick.run();
				// The tick runs before this check, so clearing running stops rescheduling but not
				// the pass already under way.
				if (running)
				{
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
