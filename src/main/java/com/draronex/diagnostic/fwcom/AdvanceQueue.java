/*
 * First-in, first-out queue whose methods all lock on the queue, so producer and consumer threads
 * can share one instance.
 */
package com.draronex.diagnostic.fwcom;

import java.util.LinkedList;

public class AdvanceQueue<T> {
    private final LinkedList<T> items = new LinkedList<T>();

    public synchronized void enqueue(T item) {
        items.addLast(item);
    }

    /**
     * @return the oldest item, or null when the queue is empty.
     */
    public synchronized T dequeue() {
        return items.pollFirst();
    }

    public synchronized int size() {
        return items.size();
    }
}
