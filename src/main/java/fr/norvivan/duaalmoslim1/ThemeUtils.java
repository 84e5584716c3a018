package fr.norvivan.duaalmoslim1;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the screen's theme, for the music controls. */
public final class ThemeUtils
	{
	private ThemeUtils()
		{
		}

	/** The colour an attribute of the context's theme holds, or 0 when it holds none. */
	public static int getAttrColor(Context context, int attr)
		{
			TypedArray values = context.obtainStyledAttributes(new int[] { attr });
			try
				{
					return values.getColor(0, 0);
				}
			finally
				{
					// Recycled even if the read throws.
					values.recycle();
				}
		}

	/** The style an attribute of the context's theme names, or 0 when it names none. */
	public static int getThemeResourceId(Context context, int attr)
		{
			TypedArray values = context.obtainStyledAttributes(new int[] { attr });
			try
				{
					return values.getResourceId(0, 0);
				}
			finally
				{
					values.recycle();
				}
		}

	/**
	 * The style is laid over the context's own theme.
	 */
	public static Context getThemedContext(Context context, int style)
		{
			return new ContextThemeWrapper(context, style);
		}

	/** The colour of active controls in a themed context: its primary text colour, else white. */
	public static int getControlColor(Context themedContext)
		{
			int color = getAttrColor(themedContext, android.R.attr.textColorPrimary);
			// A theme colour of 0 (fully transparent) is treated as none and gives white.
			return color != 0 ? color : 0xFFFFFFFF;
		}

	/** The colour of inactive controls: the theme's secondary text colour, else the active colour at half alpha. */
	public static int getInactiveColor(Context themedContext, int activeColor)
		{
			int color = getAttrColor(themedContext, android.R.attr.textColorSecondary);
			// Keeps the RGB and sets alpha to 0x80: 0xFF336699 becomes 0x80336699.
			return color != 0 ? color : (activeColor & 0x00FFFFFF) | 0x80000000;
		}
	}
