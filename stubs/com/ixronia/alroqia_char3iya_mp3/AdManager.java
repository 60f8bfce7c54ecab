/* STAND-IN for the ad service, which is not rebuilt here: it shows no ad. An interstitial's
 * follow-up runs at once, as it would after the ad closed.
 */
package com.ixronia.alroqia_char3iya_mp3;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
	}

	public static void showInterstitial(Activity activity, Runnable afterAd)
	{
		afterAd.run();
	}

	public static void reload()
	{
	}

	public static void onActivityStop(Activity activity)
	{
	}
}
