/*
 * Holds items for the data service in two FIFO lists and always drains the high-priority list
 * before the normal one. Anything can be queued at normal priority, but only Messages at high
 * priority. Messages are copied on the way in, and other objects are stored as given.
 */
package com.welritor.IntellusControl.services;

import android.os.Message;

import java.util.LinkedList;

/**
 * The IntellusDataService queue: high priority items first, each priority in arrival order.
 * Messages are stored as copies, since the Looper recycles a Message once it has been handled.
 */
public class IntellusDataPriorityQueue {
	/**
	 * Lists of Object because normal-priority items need not be Messages; dequeue hands back
	 * whatever was stored.
	 */
	private final LinkedList<Object> highPriority = new LinkedList<Object>();
	private final LinkedList<Object> normalPriority = new LinkedList<Object>();

	public void enqueue(Object item) {
		normalPriority.add(copy(item));
	}

	public void enqueueHighPriority(Message msg) {
		highPriority.add(copy(msg));
	}

	/**
	 * Returns the oldest high-priority item if there is one, else the oldest normal item, else
	 * null when both lists are empty.
	 */
	public Object dequeue() {
		if (!highPriority.isEmpty()) {
			return highPriority.removeFirst();
		}
		// null means the queue was empty; it never stands for a stored item, since a queued null
		// would also come back as null.
		return normalPriority.isEmpty() ? null : normalPriority.removeFirst();
	}

	public boolean hasHighPriorityMessages() {
		return !highPriority.isEmpty();
	}

	public boolean hasMessages() {
		return !highPriority.isEmpty() || !normalPriority.isEmpty();
	}

	public int size() {
		return highPriority.size() + normalPriority.size();
	}

	private static Object copy(Object item) {
		// Message.obtain(Message) takes a pooled Message and copies the original's fields into it;
		// non-Message items are stored unchanged.
		return item instanceof Message ? Message.obtain((Message) item) : item;
	}
}
