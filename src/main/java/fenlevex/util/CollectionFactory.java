package fenlevex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the maps and lists the framework keeps in fields. They are synchronized, since several
 * of them (application and session attributes) are shared between threads, and accept nulls.
 */
public class CollectionFactory {

	public static <K, V> Map<K, V> getDefaultMap() {
		// Iterating the map or its views needs synchronized on the map, as
		// Collections.synchronizedMap requires.
		return Collections.synchronizedMap(new HashMap<K, V>());
	}

	public static <T> List<T> getDefaultList() {
		return Collections.synchronizedList(new ArrayList<T>());
	}
}
