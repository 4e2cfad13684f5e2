/*
 * Maps string keys to values of type T in a ConcurrentHashMap, so threads can put and get at once.
 */
package net.ralneren.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RalneRenRegistryService<T> {
	private Map<String, T> registry = new ConcurrentHashMap<>();
	
	/**
	 * Returns the value it replaced, or null.
	 */
	public T put(String key, T cb) {
		return registry.put(key, cb);
	}
	
	public T get(String key) {
		return registry.get(key);
	}
	
	public void clear() {
		registry.clear();
	}
}
