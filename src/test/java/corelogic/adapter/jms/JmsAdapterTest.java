/*
 * Sends a map message through the "jms/send" BLD to a queue found over JNDI on an ActiveMQ in-VM
 * broker, and reads it back with the test's own consumer. The class-wide connection is opened
 * before any run, which keeps the broker up for every test, and it is closed last. A second test
 * points the run at a JNDI name that does not exist and expects a ResourceException.
 */
package corelogic.adapter.jms;

import static org.junit.Assert.*;

import corelogic.adapter.NetAdapterTestBase;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;

import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The consumer's connection starts the in-VM broker that the adapter's JNDI provider URL names.
 */
public class JmsAdapterTest extends NetAdapterTestBase {

	private static Connection conn;

	@BeforeClass
	public static void startPeer() throws Exception {
		// broker.persistent=false keeps messages in memory only, and broker.useJmx=false skips the
		// JMX agent.
		conn = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false").createConnection();
		conn.start();
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		conn.close();
	}

	@Test
	public void mapMessageSentToJndiQueue() throws Exception {
		Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
		javax.jms.MessageConsumer consumer = session.createConsumer(session.createQueue("net.test"));
		run("jms/send", new DataSet(), "name", "kim", "qty", 3, "price", 1.5d);
		// receive waits up to 5000 ms and returns null on timeout; the cast still passes, and
		// getString then throws.
		MapMessage msg = (MapMessage) consumer.receive(5000);
		assertEquals("kim", msg.getString("name"));
		assertEquals(3, msg.getInt("qty"));
		assertEquals(1.5d, msg.getDouble("price"), 0);
		// the run closed its connection: the test's own is the broker's only client
		assertEquals(1, BrokerRegistry.getInstance().lookup("localhost").getBroker().getClients().length);
	}

	@Test
	public void missingJndiQueueNameFails() throws Exception {
		DataSet in = new DataSet();
		// The run takes the queue's JNDI name from this input property.
		in.setProperty("QUEUE_NAME", "noSuchQueue");
		try {
			run("jms/send", in);
			fail();
		} catch (ResourceException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("JNDI ERROR"));
		}
	}
}
