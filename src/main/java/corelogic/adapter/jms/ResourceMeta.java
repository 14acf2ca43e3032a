package corelogic.adapter.jms;

/**
 * JNDI settings of the jms adapter, set as bean properties.
 */
public class ResourceMeta {

	/**
	 * Values are stored exactly as given; unlike the file and jdbc adapters, no ${NAME} expansion
	 * is done.
	 */
	private String name;
	private String jndiFactory;
	private String providerUrl;
	private String jmsFactory;

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the JNDI initial context factory class, or null for the default
	 */
	public String getJndiFactory() {
		return jndiFactory;
	}

	public void setJndiFactory(String jndiFactory) {
		this.jndiFactory = jndiFactory;
	}

	public String getProviderUrl() {
		return providerUrl;
	}

	public void setProviderUrl(String providerUrl) {
		this.providerUrl = providerUrl;
	}

	/**
	 * @return the JNDI name of the QueueConnectionFactory
	 */
	public String getJmsFactory() {
		return jmsFactory;
	}

	public void setJmsFactory(String jmsFactory) {
		this.jmsFactory = jmsFactory;
	}
}
