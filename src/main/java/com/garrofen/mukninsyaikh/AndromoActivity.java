package com.garrofen.mukninsyaikh;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through the subclass's hook and shows the
 * screen's title in the action bar.
 */
public abstract class AndromoActivity extends Activity
{
	/**
	 * Tells whether the application's theme is of a named family, by the theme's resource name.
	 */
	public static class ThemeChecker
	{
		public boolean hasTheme(Context context, String name)
		{
			int theme = context.getApplicationInfo().theme;
			// A theme id of 0 means no theme is set, so it is checked before looking up a name.
			// The match ignores case and takes any part of the name: "dark" matches
			// "AppTheme_Dark".
			return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The subclass's layout is in place before the action bar is looked up and set.
		this.setContentView();
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null)
		{
			if (this.isToolbarEnabled())
			{
				// The up arrow shows on detail screens and on screens whose parent can be reached.
				actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
			}
			else
			{
				// Screens without a toolbar hide the action bar instead of leaving it empty.
				actionBar.hide();
			}
		}
	}

	protected abstract void setContentView();

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	protected String getActivityTitleForAnalytics()
	{
		// A null title gives the string "null", not null.
		return String.valueOf(this.getTitle());
	}

	protected String getActivityTypeForAnalytics()
	{
		return this.getClass().getSimpleName();
	}

	protected void setToolbarTitle(int titleRes)
	{
		this.setTitle(titleRes);
	}

	/**
	 * Called with the toolbar's palette colour and the text colour that reads on it.
	 */
	protected void onToolbarSwatchReady(int paletteColor, int textColor)
	{
	}

	public void onDelayedAdLoad()
	{
	}

	/**
	 * The screen's menu is shown once the subclass has filled it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasSearch)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final Object onRetainNonConfigurationInstance()
	{
		// Final, so subclasses retain their object through onRetainCustomNonConfigurationInstance;
		// its default of null retains nothing.
		return this.onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}
}
