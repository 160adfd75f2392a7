/*
 * Keeps string settings in a process-wide map in memory, so values vanish when the process ends;
 * ConcurrentHashMap rejects null keys and values, so put throws NullPointerException on either.
 */
package fr.torralio.android.crosswords;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingsStore {
	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

	public static String get(String key, String defaultValue) {
		String value = values.get(key);
		return (value==null) ? defaultValue : value;
	}
	public static void put(String key, String value) {
		values.put(key, value);
	}
	/**
	 * A missing or non-integer value returns defaultValue.
	 */
	public static int getInt(String key, int defaultValue) {
		String value = values.get(key);
		if(value==null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value);
		}
		catch(Exception e) {
			return defaultValue;
		}
	}
}
