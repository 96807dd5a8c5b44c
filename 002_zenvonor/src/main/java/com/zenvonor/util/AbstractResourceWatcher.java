package com.zenvonor.util;

import java.util.Iterator;
import java.util.Vector;

/**
 * Calls doInterval every interval on a thread of its own, and hands each resource event to
 * every listener.
 */
public abstract class AbstractResourceWatcher implements ResourceWatcher
{
	/**
	 * fire works on a copy, so listeners may be added or removed while an event is being handed
	 * out.
	 */
	private Vector listeners = new Vector();
	private int interval;
	private String threadName;
	/**
	 * volatile so the running loop sees stop set this to null.
	 */
	private volatile Thread thread = null;

	/**
	 * interval is in milliseconds, as passed to Thread.sleep.
	 */
	public AbstractResourceWatcher(int interval, String threadName) {
		this.interval = interval;
		this.threadName = threadName;
	}

	protected abstract void doInterval();

	public void addListener(ResourceListener l) {
		listeners.add(l);
	}

	public void removeListener(ResourceListener l) {
		listeners.remove(l);
	}

	/**
	 * The thread is not a daemon, so it keeps the program running until stop.
	 */
	public synchronized void start() {
		// Calling start again while running does nothing.
		if (thread != null)
			return;
		thread = new Thread(threadName) {
			public void run() {
				// The loop ends once this is no longer the current thread. The check after sleep
				// keeps doInterval from running after stop.
				while (thread == this) {
					try {
						Thread.sleep(interval);
					} catch (InterruptedException e) {
						break;
					}
					if (thread == this)
						doInterval();
				}
			}
		};
		thread.start();
	}

	public synchronized void stop() {
		Thread t = thread;
		// Cleared before the interrupt so the loop, once woken, sees it is no longer current.
		thread = null;
		if (t != null)
			t.interrupt();
	}

	protected void monitoringStarted(Object resource, Object arg) {
		fire(START, resource, arg);
	}

	protected void monitoringStopped(Object resource, Object arg) {
		fire(STOP, resource, arg);
	}

	protected void resourceAdded(Object resource, Object arg) {
		fire(ADD, resource, arg);
	}

	protected void resourceChanged(Object resource, Object arg) {
		fire(CHANGE, resource, arg);
	}

	protected void resourceDeleted(Object resource, Object arg) {
		fire(DELETE, resource, arg);
	}

	private static final int START = 0, STOP = 1, ADD = 2, CHANGE = 3, DELETE = 4;

	/**
	 * Hands one event to every listener, in the order they were added.
	 */
	private void fire(int event, Object resource, Object arg) {
		for (Iterator i = new Vector(listeners).iterator(); i.hasNext(); ) {
			ResourceListener l = (ResourceListener) i.next();
			switch (event) {
				case START: l.onStart(resource, arg); break;
				case STOP: l.onStop(resource, arg); break;
				case ADD: l.onAdd(resource, arg); break;
				case CHANGE: l.onChange(resource, arg); break;
				// DELETE is the only event left for default.
				default: l.onDelete(resource, arg); break;
			}
		}
	}
}
