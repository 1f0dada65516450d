package net.mivorio.dev715649.app992346;

import android.os.AsyncTask;

/**
 * The base of the screens' background lookups. A screen keeps the running task so it can cancel
 * it, and hears from it through its TaskListener on the UI thread.
 */
public abstract class ControlTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface TaskListener {
		void onTaskStarted();

		/** The task's result; null when the lookup failed. */
		void onTaskFinished(Object result);

		void onTaskCancelled(Object result);
	}

	private final TaskListener listener;

	protected ControlTask(TaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		this.listener.onTaskStarted();
	}

	@Override
	protected void onPostExecute(Result result) {
		this.listener.onTaskFinished(result);
	}

	@Override
	protected void onCancelled(Result result) {
		this.listener.onTaskCancelled(result);
	}
}
