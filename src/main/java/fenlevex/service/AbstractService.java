package fenlevex.service;

/**
 * Base of the services: a name from the configuration and a status code.
 */
public abstract class AbstractService implements Service {

	private static final String[] STATUS_TEXT = { "STOP", "STARTING", "RUNNING", "STOPPING" };

	/** 0 stopped, 1 starting, 2 running, 3 stopping */
	protected int status = 0;

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getStatusText() {
		// status must stay within 0 to 3; any other value throws ArrayIndexOutOfBoundsException
		// here.
		return STATUS_TEXT[status];
	}
}
