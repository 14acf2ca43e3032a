package fenlevex.data;

import fenlevex.data.schema.IOSchema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keyed columns of rows: each key holds its values by row index (seq, from 0). Reads of a missing
 * value give getNullStr(). The one- and two-argument accessors go through the seq forms, so a
 * subclass that overrides those (XmlDataSet) changes them all.
 */
public class DataSet implements Serializable {

	private static final long serialVersionUID = 2203447851196521873L;

	/**
	 * Keeps key order for toJSON and toString.
	 */
	private Map<Object, List<Object>> data = new LinkedHashMap<Object, List<Object>>();
	private Properties properties;
	/**
	 * Transient, so after deserialization the schema is null and the index is rebuilt when next
	 * asked for.
	 */
	private transient IOSchema ioSchema;
	private int ioType;
	/** value to row indexes of the keys given to makeKeyIndex */
	private transient Map<String, Map<Object, List<Integer>>> keyIndex;

	public DataSet() {
	}

	public IOSchema getIOSchema() {
		return ioSchema;
	}

	/**
	 * @param ioType 0 input, 1 output
	 */
	public void setIOSchema(IOSchema schema, int ioType) {
		this.ioSchema = schema;
		this.ioType = ioType;
	}

	public int getIOType() {
		return ioType;
	}

	/**
	 * Appends a row to the key.
	 */
	public synchronized Object add(Object key, Object val) {
		List<Object> rows = data.get(key);
		if (rows == null) {
			rows = new ArrayList<Object>();
			data.put(key, rows);
		}
		rows.add(val);
		// Any change drops the indexes of every key.
		keyIndex = null;
		return val;
	}

	public Object put(Object key, Object val) {
		return put(key, val, 0);
	}

	/**
	 * Sets row seq of the key; a seq equal to the row count appends.
	 */
	public synchronized Object put(Object key, Object val, int seq) {
		List<Object> rows = data.get(key);
		// A seq at or past the row count appends at the end, not at seq. For example, with 2 rows,
		// seq 5 writes row 2. A negative seq throws.
		if (rows == null || seq >= rows.size()) {
			return add(key, val);
		}
		keyIndex = null;
		return rows.set(seq, val);
	}

	public Object getValue(Object key, int seq) {
		List<Object> rows = data.get(key);
		if (rows == null || seq < 0 || seq >= rows.size() || rows.get(seq) == null)
			return getNullStr();
		return rows.get(seq);
	}

	public Object get(Object key) {
		return get(key, 0);
	}

	/**
	 * Overriding this changes get(key) too.
	 */
	public Object get(Object key, int seq) {
		return getValue(key, seq);
	}

	public String getText(Object key) {
		return getText(key, 0);
	}

	public String getText(Object key, int seq) {
		return getValue(key, seq).toString();
	}

	public int getInt(Object key) {
		return getInt(key, 0);
	}

	/**
	 * An empty value reads as 0.
	 */
	public int getInt(Object key, int seq) {
		String txt = getText(key, seq).trim();
		// " 42 " gives 42. Non-numeric text throws NumberFormatException.
		return txt.length() == 0 ? 0 : Integer.parseInt(txt);
	}

	public long getLong(Object key) {
		return getLong(key, 0);
	}

	public long getLong(Object key, int seq) {
		String txt = getText(key, seq).trim();
		return txt.length() == 0 ? 0L : Long.parseLong(txt);
	}

	public int getCount(Object key) {
		List<Object> rows = data.get(key);
		return rows == null ? 0 : rows.size();
	}

	public String getNullStr() {
		return "";
	}

	/**
	 * Indexes the rows of the key by value for findValueIndex and findValueIndexArray.
	 */
	public synchronized void makeKeyIndex(String key) {
		Map<Object, List<Integer>> index = new HashMap<Object, List<Integer>>();
		int count = getCount(key);
		for (int i = 0; i < count; i++) {
			// Rows are indexed by text, so 5 and "5" find the same rows, and null or missing
			// values sit under getNullStr().
			index.computeIfAbsent(getText(key, i), k -> new ArrayList<Integer>()).add(i);
		}
		// Each key has its own index. This rebuilds only the given key.
		if (keyIndex == null)
			keyIndex = new HashMap<String, Map<Object, List<Integer>>>();
		keyIndex.put(key, index);
	}

	/**
	 * @return the first row whose value equals val, or -1
	 */
	public int findValueIndex(String key, Object val) {
		int[] idxs = findValueIndexArray(key, val);
		return idxs.length == 0 ? -1 : idxs[0];
	}

	/**
	 * @return every row whose value equals val, in row order
	 */
	public synchronized int[] findValueIndexArray(String key, Object val) {
		// An unknown key builds an empty index and gives an empty array.
		if (keyIndex == null || !keyIndex.containsKey(key))
			makeKeyIndex(key);
		// A null val is looked up as "null".
		List<Integer> rows = keyIndex.get(key).get(String.valueOf(val));
		if (rows == null)
			return new int[0];
		return rows.stream().mapToInt(Integer::intValue).toArray();
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties props) {
		this.properties = props;
	}

	public String getProperty(String key) {
		return properties == null ? null : properties.getProperty(key);
	}

	public void setProperty(String key, String val) {
		if (properties == null)
			properties = new Properties();
		properties.setProperty(key, val);
	}

	/**
	 * Writes the keys as a JSON object.
	 * @param singleValue a key with one row is written as that value rather than as an array
	 */
	public String toJSON(boolean singleValue) {
		JSONObject json = new JSONObject();
		for (Map.Entry<Object, List<Object>> e : data.entrySet()) {
			List<Object> rows = e.getValue();
			// With singleValue, {"a":["x"]} is written as {"a":"x"}. A key with several rows is
			// always written as an array.
			json.put(e.getKey().toString(), singleValue && rows.size() == 1 ? rows.get(0) : new JSONArray(rows));
		}
		return json.toString();
	}

	public String toString() {
		return data.toString();
	}
}
