/*
 * Two-level cache keyed by strings. An access-ordered LinkedHashMap holds up to the given number
 * of values strongly. Entries pushed out of it move into a map of SoftReferences that the garbage
 * collector may clear, and a soft hit is promoted back into the hard map.
 */
package com.zallenex.learne.api.util;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LRU<T> {

	/**
	 * 硬引用最大的容量
	 */
	private int HARD_CACHE_CAPACITY = 30;

	/**
	 * 使用一个LinkedHashMap闪存到软缓存。 迅速查找找到的项目在硬缓存中
	 */
	private final HashMap<String, T> mHardCache;

	/**
	 * 软引用缓存，存放从硬缓存中移出的项目，内存不足时可被回收
	 */
	private final ConcurrentHashMap<String, SoftReference<T>> mSoftCache;

	public LRU(int hardCacheCapacity) {
		this.HARD_CACHE_CAPACITY = hardCacheCapacity;
		// With access order (true), get moves an entry to the tail, so the eldest is the least
		// recently used; after each put beyond capacity, e.g. the 31st entry with capacity 30, the
		// eldest moves to the soft map.
		mHardCache = new LinkedHashMap<String, T>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {
			private static final long serialVersionUID = -8648835299543855431L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
				if (size() > HARD_CACHE_CAPACITY) {
					mSoftCache.put(eldest.getKey(), new SoftReference<T>(eldest.getValue()));
					return true;
				} else {
					return false;
				}
			}
		};
		mSoftCache = new ConcurrentHashMap<String, SoftReference<T>>(HARD_CACHE_CAPACITY / 2);
	}

	public LRU() {
		this(30);
	}

	public T addToCache(String key, T t) {
		synchronized (mHardCache) {
			// Removing first makes a re-added key count as newest; put returns the previous value,
			// which is always null after the removal.
			mHardCache.remove(key);
			return mHardCache.put(key, t);
		}
	}

	public T getFromCache(String key) {
		T t = null;
		synchronized (mHardCache) {
			t = mHardCache.get(key);
			if (t != null) {
				mHardCache.remove(key);
				mHardCache.put(key, t);
				return t;
			}
		}
		SoftReference<T> softReference = mSoftCache.get(key);
		if (softReference != null) {
			t = softReference.get();
			if (t != null) {
				addToCache(key, t);
			}
			// The soft entry is dropped whether or not its referent was collected, so cleared
			// references don't pile up.
			mSoftCache.remove(key);
		}
		return t;
	}

	public void clear() {
		mSoftCache.clear();
		synchronized (mHardCache) {
			mHardCache.clear();
		}
		System.gc();
	}
}
