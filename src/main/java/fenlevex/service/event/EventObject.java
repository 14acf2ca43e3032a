package fenlevex.service.event;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Values of a framework event by key ("cf.df" is the default payload). It remembers the JVM
 * that created it, also after it has crossed the cluster.
 */
public class EventObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/** id of this JVM */
	private static final String LOCAL_VM_ID = UUID.randomUUID().toString();

	/**
	 * An instance field, so it is serialized with the event. A copy read on another JVM compares
	 * against that JVM's own LOCAL_VM_ID and is not local there.
	 */
	private final String vmId = LOCAL_VM_ID;

	/**
	 * Every value must be serializable for the event to cross the cluster.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	/** Whether the event manager may send the event to the cluster; on until switched off. */
	private boolean propagation = true;

	public Object get(String key) {
		return values.get(key);
	}

	public Object put(String key, Object value) {
		return values.put(key, value);
	}

	public boolean isPropagation() {
		return propagation;
	}

	public void setPropagation(boolean propagation) {
		this.propagation = propagation;
	}

	/**
	 * @return true only on the JVM that created the event
	 */
	public boolean isLocalEvent() {
		return LOCAL_VM_ID.equals(vmId);
	}
}
