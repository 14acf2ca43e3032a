package fenlevex.service;

/**
 * A service started and stopped by the ServiceManager.
 */
public interface Service {

	String getName();

	/**
	 * @return the status as text, e.g. "RUNNING"
	 */
	String getStatusText();

	/**
	 * Called in list order at startup; an exception stops the startup.
	 */
	void start() throws Exception;

	void stop() throws Exception;
}
