// Stand-in for the maker's dravedor.erp.framework.core.ObjectContainer (process-wide service registry by type).
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectContainer {
	/** The key that allows clear to drop every registration. */
	private static final String CLEAR_KEY = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	/** The registered instance, or null. */
	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type) {
		return (T) instances.get(type);
	}

	/** Registers the instance, replacing an earlier one. */
	public static void registerInstance(Class<?> type, Object instance) {
		instances.put(type, instance);
	}

	/** Drops all registrations when the key is the container's clear key. */
	public static void clear(String key) {
		if (CLEAR_KEY.equals(key)) {
			instances.clear();
		}
	}
}
