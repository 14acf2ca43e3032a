package fenlevex.beans;

/**
 * Beans by id, defined in bean definition files.
 */
public interface BeanFactory {

	/**
	 * @throws RuntimeException when no bean has that id or it cannot be made
	 */
	Object getBean(String id);

	/**
	 * The ids getBean can be asked for.
	 */
	String[] getBeanDefinitionNames();

	/**
	 * Releases the beans at shutdown.
	 */
	void close();
}
