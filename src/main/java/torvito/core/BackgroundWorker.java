package torvito.core;

import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs named tasks off the main thread for one activity and hands each Result back on the main
 * thread. Tasks started with execute run one after another; executeParallel runs beside them. The
 * store and the running tasks belong to the activity and outlive its re-creation on a
 * configuration change; when the activity finishes for good, pending results are dropped, and so
 * is what a task throws after it was cancelled or its activity finished.
 */
public class BackgroundWorker {

	public interface Callbacks {
		Result doInBackground(String name, Bundle args);

		void onPostExecute(String name, Result result);
	}

	private final State state;

	public BackgroundWorker(FragmentActivity activity) {
		state = new ViewModelProvider(activity, new ViewModelProvider.NewInstanceFactory()).get(State.class);
	}

	public Object get(String key) {
		return state.store.get(key);
	}

	public void put(String key, Object value) {
		state.store.put(key, value);
	}

	public void remove(String key) {
		state.store.remove(key);
	}

	public void execute(String name, Bundle args, Callbacks callbacks) {
		state.run(state.serial, name, args, callbacks);
	}

	public void executeParallel(String name, Bundle args, Callbacks callbacks) {
		state.run(state.parallel, name, args, callbacks);
	}

	/**
	 * Starts the task unless one of that name is still running; a running one hands its result to
	 * these callbacks instead.
	 */
	public void startTask(String name, Bundle args, Callbacks callbacks) {
		Task running = state.tasks.get(name);
		if (running != null) {
			running.callbacks = callbacks;
		} else {
			execute(name, args, callbacks);
		}
	}

	/**
	 * Drops a running task of that name, then starts it again.
	 */
	public void restartTask(String name, Bundle args, Callbacks callbacks) {
		cancel(name);
		execute(name, args, callbacks);
	}

	/**
	 * The task's result, if it comes, is not delivered.
	 */
	public void cancel(String name) {
		Task running = state.tasks.remove(name);
		if (running != null) {
			running.cancelled = true;
			running.future.cancel(false);
		}
	}

	private static class Task {
		volatile Callbacks callbacks;
		volatile boolean cancelled;
		Future<?> future;
	}

	public static class State extends ViewModel {

		private final Map<String, Object> store = new HashMap<>();
		private final Map<String, Task> tasks = new HashMap<>();
		private final ExecutorService serial = Executors.newSingleThreadExecutor();
		private final ExecutorService parallel = Executors.newCachedThreadPool();
		private final Handler handler = new Handler(Looper.getMainLooper());
		private boolean cleared;

		public State() {
		}

		private void run(ExecutorService executor, final String name, final Bundle args, Callbacks callbacks) {
			final Task task = new Task();
			task.callbacks = callbacks;
			tasks.put(name, task);
			task.future = executor.submit(new Runnable() {
				@Override
				public void run() {
					if (task.cancelled) {
						return;
					}
					final Result result;
					try {
						result = task.callbacks.doInBackground(name, args);
					} catch (final RuntimeException e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!task.cancelled && !cleared) {
									throw e;
								}
							}
						});
						return;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (tasks.get(name) == task) {
								tasks.remove(name);
							}
							if (!task.cancelled && !cleared) {
								task.callbacks.onPostExecute(name, result);
							}
						}
					});
				}
			});
		}

		@Override
		protected void onCleared() {
			cleared = true;
			for (Task task : tasks.values()) {
				task.cancelled = true;
			}
			tasks.clear();
			store.clear();
			serial.shutdown();
			parallel.shutdown();
		}
	}
}
