package corelogic.adapter;

import fenlevex.RunningApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;

import org.junit.ClassRule;

/**
 * Runs BLDs on CoreApplication started on the network adapters' test home (peers on 127.0.0.1).
 */
public abstract class NetAdapterTestBase {

	/**
	 * The application starts once per test class and is shared by all its tests.
	 */
	@ClassRule
	public static final RunningApplication APP = new RunningApplication("src/test/resources/adapter/net/config.xml");

	/** @param kv input fields as name, value pairs */
	protected static DataSet run(String bld, DataSet in, Object... kv) throws Exception {
		// kv must hold whole pairs; an odd length throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			in.put(kv[i], kv[i + 1]);
		return new InteractionBean().execute(bld, in);
	}
}
