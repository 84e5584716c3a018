package fr.norvivan.duaalmoslim1;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view through the {@link #setContentView()} hook, the
 * title, up navigation to the parent screen, and hands the toolbar colours to the screen.
 */
public abstract class AndromoActivity extends Activity
	{
	/** Tells whether a screen's parent (the first class of its parent names) can be opened. */
	public static class ActivityHelper
		{
		/**
		 * The style argument is not read. The answer is only whether parentClass finds a class.
		 */
		public boolean isReachable(AndromoActivity activity, String style)
			{
				return parentClass(activity) != null;
			}

		/**
		 * Null when there are no parent names, when the first name is this same screen, or when
		 * that class can't be loaded or isn't an Activity. Only the first name is tried.
		 */
		static Class<?> parentClass(AndromoActivity activity)
			{
				String[] names = activity.getParentClassNamesArray();
				if (names == null || names.length == 0 || names[0].equals(activity.getClass().getName()))
					return null;
				try
					{
						Class<?> cls = Class.forName(names[0]);
						return Activity.class.isAssignableFrom(cls) ? cls : null;
					}
				catch (ClassNotFoundException e)
					{
						return null;
					}
			}
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setContentView();
			ActionBar actionBar = getActionBar();
			// Without a toolbar there is no up arrow. With one, the arrow shows only when the
			// screen reports its parent as reachable.
			if (actionBar != null && isToolbarEnabled())
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
		{
			super.onPostCreate(savedInstanceState);
			if (isToolbarEnabled())
				{
					int background = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
					// A theme with no toolbar_theme attribute gives id 0, and the text colour is
					// then -1.
					int text = toolbarTheme != 0 ? ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
					onToolbarSwatchReady(background, text);
				}
		}

	@Override
	public Object onRetainNonConfigurationInstance()
		{
			// Hands the framework whatever the subclass hook returns, which is null by default.
			return onRetainCustomNonConfigurationInstance();
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
			if (item.getItemId() == android.R.id.home)
				{
					// CLEAR_TOP with SINGLE_TOP brings an existing copy of the parent to the front
					// instead of stacking a new one. This screen finishes even when there is no
					// parent.
					Class<?> parent = ActivityHelper.parentClass(this);
					if (parent != null)
						startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
					finish();
					return true;
				}
			return super.onOptionsItemSelected(item);
		}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAds)
		{
			// The inflater and showAds are not used here.
			return super.onCreateOptionsMenu(menu);
		}

	protected void setToolbarTitle(int resId)
		{
			setTitle(resId);
		}

	/** Called once the screen is shown and ads may load; no ads here. */
	public void onDelayedAdLoad()
		{
		}

	public Object onRetainCustomNonConfigurationInstance()
		{
			return null;
		}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Background and text colour of the toolbar, -1 where there is none. */
	protected abstract void onToolbarSwatchReady(int background, int text);
	}
