package fr.norvivan.duaalmoslim1;

import android.os.Handler;
import android.os.Looper;

/** Runs a blink step on the main thread every half second between start() and stop(). */
public class BlinkController
	{
	/**
	 * One interval after start() the first step runs; it does not run at once.
	 */
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step;
	/**
	 * Reposts itself after each step, so the step's own run time adds to the interval; if step
	 * throws, the loop ends.
	 */
	private final Runnable loop = new Runnable()
		{
		@Override
		public void run()
			{
				step.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};

	public BlinkController(Runnable step)
		{
			this.step = step;
		}

	public void start()
		{
			// Clearing first keeps repeated start() calls down to one loop.
			handler.removeCallbacks(loop);
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}

	public void stop()
		{
			handler.removeCallbacks(loop);
		}
	}
