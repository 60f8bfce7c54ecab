/*
 * Holds an activity and an intent as a Runnable, so the start can be handed off and run later;
 * each run starts the same intent again from that activity.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so the start can wait until an interstitial has closed.
 */
public class ActivityStarter implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}
