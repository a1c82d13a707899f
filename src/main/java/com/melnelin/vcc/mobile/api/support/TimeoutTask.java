/*
 * Runs a countdown on a background thread that checks the running flag every 100 ms. A stop seen
 * before the time runs out ends the thread without calling the listener; otherwise the listener is
 * called with reason 2.
 */
package com.melnelin.vcc.mobile.api.support;

public final class TimeoutTask implements Runnable {

	private TimeoutListener listener;
	private Thread thread;
	private volatile boolean running;

	/**
	 * Shared by all tasks and read again at each 100 ms check.
	 */
	public static int timeoutMillis = 30000;

	public TimeoutTask(TimeoutListener listener) {

		this.listener = listener;
	}

	public final void start() {

		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	public final void stop() {

		if (this.running) {

			this.running = false;
		}
	}

	@Override
	public final void run() {

		long time = System.currentTimeMillis();

		while (System.currentTimeMillis() - time < timeoutMillis) {

			try {

				Thread.sleep(100);

			} catch (InterruptedException ex) {
			}

			if (!this.running) {
				return;
			}
		}

		this.listener.onTimeout(2);
		this.running = false;
	}
}
