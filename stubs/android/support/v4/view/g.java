/*
 * Stand-in for the support library's menu item helper that the app was built against under a
 * shrunk name: shows and hides an indeterminate progress bar as the item's action view.
 */
package android.support.v4.view;

import android.app.ActivityThread;
import android.view.MenuItem;
import android.widget.ProgressBar;

public final class g
{
	private g()
	{
	}

	/** Shows the item's progress. */
	public static void b(MenuItem item)
	{
		ProgressBar progress = new ProgressBar(ActivityThread.currentApplication());
		progress.setIndeterminate(true);
		item.setActionView(progress);
	}

	/** Hides the item's progress. */
	public static void a(MenuItem item)
	{
		item.setActionView(null);
	}
}
