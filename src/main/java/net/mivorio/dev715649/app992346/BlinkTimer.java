package net.mivorio.dev715649.app992346;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second, from start() until stop().
 */
public class BlinkTimer {

	private static final long INTERVAL_MILLISECS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			BlinkTimer.this.task.run();
			BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLISECS);
		}
	};

	public BlinkTimer(Runnable task) {
		this.task = task;
	}

	/** Starting a running timer starts it over, still with one tick pending. */
	public void start() {
		this.handler.removeCallbacks(this.tick);
		this.handler.postDelayed(this.tick, INTERVAL_MILLISECS);
	}

	public void stop() {
		this.handler.removeCallbacks(this.tick);
	}
}
