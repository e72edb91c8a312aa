/*
 * Starts one screen the way the launcher does, prints its title, each playlist row and the
 * now-playing title, then writes a screenshot to target/<screen>.png. The screen is the activity
 * class in this package named by the system property "screen", which defaults to Audio559003.
 */
package com.garrofen.mukninsyaikh;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs a screen as the launcher starts it, prints what it shows and writes a
 * screenshot to target/. mvn -q test -Dtest=StartApp -Dscreen=Audio559003
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		String screen = System.getProperty("screen", "Audio559003");
		Host host = new Host(30000);
		// asSubclass throws a ClassCastException if the named class is not an Activity.
		Activity activity = host.start(Class.forName("com.garrofen.mukninsyaikh." + screen).asSubclass(Activity.class)).get();
		System.out.println("Screen: " + activity.getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// A screen with no adapter on its list prints no rows.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++)
		{
			// The cast assumes every screen's list uses a PlaylistAdapter.
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			AudioItem item = adapter.getItem(i);
			System.out.println("Row " + i + ": " + item.title + " - " + item.description);
		}
		View title = activity.findViewById(R.id.track_title);
		// findViewById returns null when the screen has no now-playing title, and the line is then
		// skipped.
		if (title != null)
		{
			System.out.println("Now playing: " + ((TextView) title).getText());
		}
		String path = "target/" + screen + ".png";
		Host.screenshot(activity, path);
		System.out.println("Screenshot: " + path);
	}
}
