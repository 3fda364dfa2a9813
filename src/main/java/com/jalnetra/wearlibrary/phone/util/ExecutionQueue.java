/*
 * Runs posted tasks one at a time on a single background thread started by the constructor.
 * Callers add tasks to the shared deque under its lock, and the worker polls it under the same
 * lock, waiting up to a second when it is empty. A Request may first evict queued requests it
 * replaces, and a high-priority post jumps to the front.
 */
package com.jalnetra.wearlibrary.phone.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;

public class ExecutionQueue {
	
	private ArrayDeque<Runnable> queue = new ArrayDeque<Runnable>();
	
	/**
	 * A task that can decide whether a request already in the queue is made obsolete by it.
	 */
	public interface Request extends Runnable {
		
		boolean isReplacing(Request runnable);
		
	}
	
	public ExecutionQueue() {
		this("ExecutionQueue");
	}

	public ExecutionQueue(String name) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker never exits; a thrown RuntimeException is printed and the loop goes
				// on with the next task.
				while (true) {
					Runnable runnable = null;
					synchronized (queue) {
						if (queue.isEmpty()) {
							try {
								queue.wait(1000);
							} catch (InterruptedException e) {
							}
						}
						runnable = queue.poll();
					}
					if (runnable != null) {
						try {
							runnable.run();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, name).start();
	}

	public void removeAll() {
		synchronized (queue) {
			queue.clear();
		}
	}
	
	public void post(Runnable runnable) {
		post(runnable, false);
	}
	
	public void post(Runnable runnable, boolean highPriority) {
		synchronized (queue) {
			if (highPriority) {
				queue.addFirst(runnable);
			} else {
	            queue.add(runnable);
			}
			queue.notifyAll();
		}
	}

	public void post(Request request, boolean highPriority) {
		synchronized (queue) {
			Collection<Request> toRemove = null;
			for (Runnable r : queue) {
				if (r instanceof Request) {
					Request rq = (Request)r;
					if (request.isReplacing(rq)) {
						if (toRemove == null) toRemove = new ArrayList<Request>();
						toRemove.add(rq);
					}
				}
			}
			if (toRemove != null) {
				queue.removeAll(toRemove);
			}
			if (highPriority) {
				queue.addFirst(request);
			} else {
	            queue.add(request);
			}
			queue.notifyAll();
		}
	}

	public void post(Request request) {
		post(request, false);
	}
	
}
