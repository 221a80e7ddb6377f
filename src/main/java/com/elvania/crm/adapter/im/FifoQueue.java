/*
 * Bounded cache mapping keys to values. A queue records insertion order, and once it holds length
 * keys, each add first drops the oldest key and its value. Re-adding a queued key overwrites its
 * value without moving it.
 */
package com.elvania.crm.adapter.im;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * 
 * 〈先进先出缓存队列〉
 * 
 */
public class FifoQueue<K, V> {
	private LinkedList<K>	keyQueue;

	private int				length;

	private HashMap<K, V>	map;

	public FifoQueue(int length) {
		this.length = length;
		keyQueue = new LinkedList<K>();
		map = new HashMap<K, V>();
	}

	public void add(K key, V t) {
		if (keyQueue.size() >= length) {
			K removeKey = keyQueue.poll();
			map.remove(removeKey);
		}
		if (keyQueue.contains(key)) {
			map.remove(key);
		} else {
			keyQueue.offer(key);
		}

		map.put(key, t);
	}

	public V get(K key) {
		return map.get(key);
	}
}
