package fr.norvivan.duaalmoslim1;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: it lets the calls run and shows no ad.
 */
public final class AdManager
	{
	private AdManager()
		{
		}

	/** Would load a banner into the screen's ad slot; the slot stays empty. */
	public static void loadContentAd(Activity activity, LinearLayout adLayout)
		{
		}

	/** Would reload ads when a screen restarts. */
	public static void onActivityRestart()
		{
		}
	}
