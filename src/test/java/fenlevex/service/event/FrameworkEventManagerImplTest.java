/*
 * Checks that FrameworkEventManagerImpl passes each raised event name only to listeners whose
 * comma-separated scopes include it. This holds for listeners given in the listener map and for
 * ones registered later. Every delivery goes into a shared record list, which is then compared
 * with the expected order, together with the answers from existEventListener.
 */
package fenlevex.service.event;

import static org.junit.Assert.*;

import fenlevex.service.event.listener.AbstractFrameworkEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FrameworkEventManagerImplTest {

	/**
	 * Deliveries in call order, each written as listener name, a colon and event name, for example
	 * "a:cf:one".
	 */
	private final List<String> got = new ArrayList<String>();

	private FrameworkEventListener listener(String name, String scopes) {
		AbstractFrameworkEventListener l = new AbstractFrameworkEventListener() {
			public void raiseEvent(String eventName, EventObject eventSource) {
				got.add(name + ":" + eventName);
			}
		};
		l.setEventScopes(scopes);
		return l;
	}

	@Test
	public void deliversByScope() {
		FrameworkEventManagerImpl mgr = new FrameworkEventManagerImpl();
		// There is a space after the comma, and listener a must still get cf:two, as the expected
		// list requires.
		mgr.setEventListenerMap(Map.of("a", listener("a", "cf:one, cf:two")));
		mgr.registFrameworkEventListener(listener("b", "cf:two"));
		mgr.raiseEvent("cf:one", null);
		mgr.raiseEvent("cf:two", new EventObject());
		// No listener has cf:three in its scopes, so this adds no record.
		mgr.raiseEvent("cf:three", null);
		assertEquals(List.of("a:cf:one", "a:cf:two", "b:cf:two"), got);
		assertTrue(mgr.existEventListener("cf:two"));
		assertFalse(mgr.existEventListener("cf:three"));
	}
}
