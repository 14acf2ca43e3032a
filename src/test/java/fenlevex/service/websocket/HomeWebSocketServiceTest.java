/*
 * Fetches the shipped webSocketService bean from the home configuration and starts it by hand. It
 * then connects the Client from WebSocketServerServiceTest to port 8090 and checks that the sample
 * session sends the text back unchanged, stopping the service in finally.
 */
package fenlevex.service.websocket;

import static org.junit.Assert.assertEquals;

import fenlevex.CoreApplication;
import fenlevex.RunningApplication;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

/** The shipped fenlevex.webSocketService of home/beans/websocket-bean.xml, started as the service list would. */
public class HomeWebSocketServiceTest {

	@ClassRule
	public static final RunningApplication APP = new RunningApplication("home/config.xml");

	@Test
	public void shippedServiceEchoesWithTheSampleSession() throws Exception {
		WebSocketServerService s = (WebSocketServerService) CoreApplication.getInstance().getBean("fenlevex.webSocketService");
		s.startService();
		try {
			WebSocketServerServiceTest.Client c = new WebSocketServerServiceTest.Client();
			WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://127.0.0.1:8090/websocket"), c).get(5, TimeUnit.SECONDS);
			ws.sendText("hello", true);
			// poll gives null after 5 s with no frame, and that fails the comparison.
			assertEquals("hello", c.in.poll(5, TimeUnit.SECONDS));
		} finally {
			s.stopService();
		}
	}
}
