package fr.torralio.android.crosswords;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory string settings, readable from any thread. Nothing is persisted, so values last only
 * as long as the process.
 */
public class SettingsStore {
	private static final Map<String, String> values = new ConcurrentHashMap<String, String>();

	public static String get(String n, String d) {
		String value = values.get(n);
		return (value==null) ? d : value;
	}
	public static void put(String n, String v) {
		values.put(n, v);
	}
	/**
	 * A missing or non-integer value returns the default d.
	 */
	public static int getInt(String n, int d) {
		String value = values.get(n);
		if(value==null) {
			return d;
		}
		try {
			return Integer.parseInt(value);
		}
		catch(Exception e) {
			return d;
		}
	}
}
