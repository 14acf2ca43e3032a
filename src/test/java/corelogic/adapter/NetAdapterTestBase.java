package corelogic.adapter;

import fenlevex.CoreApplication;
import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs BLDs on CoreApplication started on the network adapters' test home (peers on 127.0.0.1).
 */
public abstract class NetAdapterTestBase {

	@BeforeClass
	public static void startApp() {
		CoreApplication.getInstance("src/test/resources/adapter/net/config.xml").startup();
	}

	@AfterClass
	public static void stopApp() {
		CoreApplication.getInstance().shutdown();
	}

	/** @param kv input fields as name, value pairs */
	protected static DataSet run(String bld, DataSet in, Object... kv) throws Exception {
		for (int i = 0; i < kv.length; i += 2)
			in.put(kv[i], kv[i + 1]);
		return new InteractionBean().execute(bld, in);
	}
}
