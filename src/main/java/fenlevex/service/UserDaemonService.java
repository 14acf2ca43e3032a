package fenlevex.service;

/**
 * A service whose start and stop are startService and stopService.
 */
public abstract class UserDaemonService extends AbstractService {

	@Override
	public void start() throws Exception {
		startService();
	}

	@Override
	public void stop() throws Exception {
		stopService();
	}

	/**
	 * Called by start; an exception from it stops the application's startup.
	 */
	public abstract void startService() throws Exception;

	public abstract void stopService();
}
