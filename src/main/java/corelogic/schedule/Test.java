/*
 * Sample target class whose three methods only write a debug line naming this class and any string
 * arguments they receive.
 */
package corelogic.schedule;

import fenlevex.log.Logger;

public class Test {
	public void test() {
		Logger.debug.println(Test.class.getName() + "  invoke test method");
	}

	public void test2(String param) {
		Logger.debug.println(Test.class.getName()
				+ "  invoke test2 method. param1 :" + param);
	}

	public void test3(String param, String param2) {
		Logger.debug.println(Test.class.getName()
				+ "  invoke test2 method. param1 :" + param + " param2:"
				+ param2);
	}
}
