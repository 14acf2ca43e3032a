package fenlevex;

import org.junit.rules.ExternalResource;

/**
 * Starts CoreApplication on a config before the tests of a class and shuts it down after them.
 */
public class RunningApplication extends ExternalResource {

	private final String configPath;

	public RunningApplication(String configPath) {
		// Takes no path, so after() ends whatever instance getInstance() then holds, expected to
		// be the one started here.
		this.configPath = configPath;
	}

	@Override
	protected void before() {
		CoreApplication.getInstance(configPath).startup();
	}

	@Override
	protected void after() {
		CoreApplication.getInstance().shutdown();
	}
}
