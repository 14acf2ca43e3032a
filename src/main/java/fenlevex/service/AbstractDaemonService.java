package fenlevex.service;

import fenlevex.CoreApplication;
import fenlevex.pool.Selector;

/**
 * A service run as a selector job: start puts it in the application's selector pool.
 */
public abstract class AbstractDaemonService extends AbstractService implements Selector {

	@Override
	public void start() throws Exception {
		// Status 1 is STARTING. start only schedules the first round, which runs at once on a pool
		// thread.
		status = 1;
		CoreApplication.getInstance().getSelectorPool().addSelector(this);
	}
}
