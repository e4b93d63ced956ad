/*
 * Pools items and tracks each one currently handed out, so that every outstanding item can be
 * returned in one call. The tracking list is the single record of what is out.
 */
package com.mobile.bizo.fiszki;

import java.util.ArrayList;
import java.util.List;

import org.andengine.util.adt.pool.GenericPool;

/**
 * A GenericPool that remembers the items it has handed out, so recycleAllItems() can take them all
 * back at once. An item that is not out (e.g. recycled twice) is not pooled again.
 */
public abstract class AllRecyclableGenericPool<T> extends GenericPool<T> {
	private final List<T> obtainedItems = new ArrayList<T>();

	@Override
	public synchronized T obtainPoolItem() {
		T item = super.obtainPoolItem();
		// Every obtained item is tracked until it comes back through recyclePoolItem.
		obtainedItems.add(item);
		return item;
	}

	@Override
	public synchronized void recyclePoolItem(T item) {
		// remove() is false for an item that is not out, so a second recycle or a foreign item is
		// ignored.
		if(obtainedItems.remove(item)) {
			super.recyclePoolItem(item);
		}
	}

	public synchronized void recycleAllItems() {
		// Each pass removes one item from the list, so the loop ends; the nested synchronized call
		// re-enters the same lock.
		while(!obtainedItems.isEmpty()) {
			recyclePoolItem(obtainedItems.get(obtainedItems.size() - 1));
		}
	}
}
