package com.garrofen.mukninsyaikh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: creates the app's services (one instance
 * a class), hands them the intents the app starts, binds the player, and gives MediaPlayer the
 * media it may play.
 */
final class Host
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class. service() creates it on first use and reuses it.
	 */
	final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Every intent the host handed to a service, in order. */
	final List<Intent> started = new ArrayList<>();
	/**
	 * Rises with every handoff from 1, so each start id is unique.
	 */
	private int startId;

	/** Every track plays for the given time, except those named in unplayable. */
	Host(final int durationMs, final String... unplayable)
	{
		// A new process: nothing kept in static fields by an earlier test's app.
		try
		{
			// LocalBroadcastManager's singleton would keep receivers from an earlier test.
			// cacheMaps would keep its maps.
			for (Object[] field : new Object[][]{{LocalBroadcastManager.class, "mInstance"}, {AudioCacheService.class, "cacheMaps"}})
			{
				Field staticField = ((Class<?>) field[0]).getDeclaredField((String) field[1]);
				staticField.setAccessible(true);
				staticField.set(null, null);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		Audio559003_PlaylistManager.setCurrentPlaylist(null);
		Audio559011_PlaylistManager.setCurrentPlaylist(null);
		// An asset's descriptor is named by its place in the app's package, as assetSource names it.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An unplayable source gets no media info. Every other source lasts durationMs.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			for (String uri : unplayable)
			{
				if (source.equals(DataSource.toDataSource(uri)))
				{
					return null;
				}
			}
			return new ShadowMediaPlayer.MediaInfo(durationMs, 0);
		});
		// Binding AudioService returns the binder of the same instance service() hands out, so
		// tests and bound clients share one player.
		shadowOf(this.app).setComponentNameAndServiceForBindService(new ComponentName(this.app, AudioService.class),
				this.service(AudioService.class).onBind(new Intent()));
	}

	/** The media source MediaPlayer and MediaMetadataRetriever see for an asset. */
	DataSource assetSource(String name) throws IOException
	{
		try (AssetFileDescriptor descriptor = this.app.getAssets().openFd(name))
		{
			return DataSource.toDataSource("asset@" + descriptor.getStartOffset());
		}
	}

	/** Collects the local broadcasts of these actions from now on. */
	List<Intent> record(String... actions)
	{
		final List<Intent> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		// Broadcasts carrying the default category still match. An intent without it is not
		// rejected by the extra category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				seen.add(intent);
			}
		}, filter);
		// Local broadcasts arrive through the main looper, so the list fills as settle runs it.
		return seen;
	}

	/** Starts a screen as the launcher does and lets it settle. */
	<T extends Activity> ActivityController<T> start(Class<T> cls)
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(this.app, cls);
		// setup() takes the screen through create, start, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, launch).setup();
		this.settle();
		return controller;
	}

	/** The list's row at a position, laid out as on screen. */
	static View row(Activity activity, int position)
	{
		// Rows get view holders only after layout. An unbound position gives null here.
		layOut(activity);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the context menu's item with this title. */
	static void pickFromContextMenu(Activity activity, int position, int titleRes)
	{
		// Builds the menu as a long press would and calls the selection directly.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes)))
			{
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("No item " + activity.getString(titleRes));
	}

	static String text(Activity activity, int id)
	{
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void layOut(Activity activity)
	{
		View root = activity.getWindow().getDecorView();
		// A fixed 480 x 800 window, so the same rows are bound on every run.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		ServiceController<? extends Service> controller = this.services.get(cls);
		if (controller == null)
		{
			// create() runs onCreate. Starts reach onStartCommand only through step.
			controller = Robolectric.buildService(cls).create();
			this.services.put(cls, controller);
		}
		return (T) controller.get();
	}

	/** Hands the services what was started, runs the main looper and waits for their threads. */
	void settle()
	{
		// Ends after 8 quiet steps in a row, each sleeping 25 ms, so at least 200 ms. Any busy
		// step restarts the count.
		for (int quiet = 0; quiet < 8; )
		{
			quiet = this.step() ? 0 : quiet + 1;
		}
	}

	/** Settles until the condition holds, for ten seconds at most. */
	void settleUntil(BooleanSupplier condition)
	{
		// A timeout does not fail here. The caller's assertion reports it.
		long end = System.currentTimeMillis() + 10000;
		while (! condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			this.step();
		}
		// Settles even once the condition holds, so the work it started can finish.
		this.settle();
	}

	private boolean step()
	{
		boolean busy = false;
		Intent intent;
		// Starts made inside onStartCommand are handled in the same loop.
		while ((intent = shadowOf(this.app).getNextStartedService()) != null)
		{
			busy = true;
			this.started.add(intent);
			try
			{
				this.service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.onStartCommand(intent, 0, ++this.startId);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
		// Checked before idle(), which empties the queue.
		busy |= ! shadowOf(Looper.getMainLooper()).isIdle();
		shadowOf(Looper.getMainLooper()).idle();
		try
		{
			// Gives the services' background threads time to run.
			Thread.sleep(25);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return busy;
	}

	/** Draws the activity's window into a PNG file. */
	static void screenshot(Activity activity, String path) throws Exception
	{
		layOut(activity);
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path))
		{
			// PNG is lossless, so the quality value is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
