/*
 * Runs queued tasks one after another on a new thread and reports to an optional progress
 * listener. Afterwards it clears the queue, runs the completion hook and signals the listener.
 * start must follow the addTask calls so the listener gets the right task count.
 */
package app.payment;

import java.util.Vector;

public final class TaskRunner implements Runnable {
	private final Vector tasks = new Vector();
	private final Runnable completionHook;
	private ProgressListener listener;
	public boolean running = false;

	public TaskRunner(Runnable callback) {
		completionHook = callback;
	}

	public final void addTask(Task t) {
		tasks.addElement(t);
	}

	public final void run() {
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task) tasks.elementAt(i);
			t.execute(listener);
			// No step is marked after the last task, so three tasks give two markStepDone calls.
			if (i != tasks.size() - 1 && listener != null
					&& (listener instanceof SizedProgressListener)) {
				((SizedProgressListener) listener).markStepDone();
			}
		}

		// Emptying the queue lets the runner be reused with a fresh set of tasks.
		tasks.removeAllElements();
		if (completionHook != null) {
			completionHook.run();
		}

		if (listener != null) {
			listener.complete();
		}

		running = false;
	}

	public final synchronized void start(ProgressListener pl) {

		running = true;
		listener = pl;
		if (pl != null) {
			pl.setTask((Refreshable) null);
			if (pl instanceof SizedProgressListener) {
				((SizedProgressListener) pl).setTaskCount(tasks.size());
			}
		}

		new Thread(this).start();
	}
}
