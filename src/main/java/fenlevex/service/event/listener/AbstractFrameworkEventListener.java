package fenlevex.service.event.listener;

import fenlevex.service.event.FrameworkEventListener;

/**
 * Base of the listeners: the scopes come from the bean property eventScopes.
 */
public abstract class AbstractFrameworkEventListener implements FrameworkEventListener {

	private String eventScopes;

	public void setEventScopes(String eventScopes) {
		this.eventScopes = eventScopes;
	}

	@Override
	public String getEventScopes() {
		// Null until set; such a listener receives no events, since covers rejects null scopes.
		return eventScopes;
	}
}
