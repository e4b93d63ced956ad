/*
 * Hands out free items in the order they came back, through a queue of its own, so that items are
 * reused evenly. New items are allocated only when the queue is empty. Every obtain and recycle
 * still passes through the pool's handle hooks.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayDeque;

import org.andengine.util.adt.pool.GenericPool;

/**
 * A pool that hands its free items out in turn: recycled items join the end of the queue and the
 * one waiting longest is obtained first.
 */
public abstract class CyclicGenericPool<T> extends GenericPool<T> {
	private final ArrayDeque<T> freeItems = new ArrayDeque<T>();

	@Override
	public synchronized T obtainPoolItem() {
		// The item that has waited longest is reused first; a new one is allocated only when none
		// is free.
		T item = freeItems.isEmpty() ? onAllocatePoolItem() : freeItems.pollFirst();
		onHandleObtainItem(item);
		return item;
	}

	@Override
	public synchronized void recyclePoolItem(T item) {
		// The recycle hook runs before the item is queued, so it is prepared before anyone can
		// obtain it again.
		onHandleRecycleItem(item);
		freeItems.addLast(item);
	}
}
