package fr.norvivan.duaalmoslim1;

import android.content.Context;

/** The app's label, the text shared when nothing else can be. */
public final class AppLabels
	{
	private AppLabels()
		{
		}

	public static int getAppNameResId(Context context)
		{
			return context.getApplicationInfo().labelRes;
		}

	public static String getAppName(Context context, int resId)
		{
			// An id of 0 or below means no label resource, so the label comes from the package
			// manager.
			if (resId > 0)
				return context.getString(resId);
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
	}
