package com.garrofen.mukninsyaikh;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread from start until stop.
 */
final class BlinkTimer
{
	private static final long INTERVAL_MS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkTimer(final Runnable task)
	{
		this.tick = new Runnable()
		{
			@Override
			public void run()
			{
				task.run();
				// The tick reposts itself after the task runs, so the task repeats every 500 ms
				// until stop removes it.
				BlinkTimer.this.handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	void start()
	{
		// Clearing first keeps a second start from running two chains at once.
		this.stop();
		this.handler.postDelayed(this.tick, INTERVAL_MS);
	}

	void stop()
	{
		this.handler.removeCallbacks(this.tick);
	}
}
