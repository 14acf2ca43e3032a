/*
 * Checks the TCP adapter's "tcp/echo" runs, made through the base class's run, against a loopback
 * peer thread that answers fixed-length records. The peer serves one socket at a time and keeps
 * reading requests on it until the stream ends, so a pooled adapter connection counts as a single
 * increment of accepted. The tests cover falling through to this peer after the refused server, a
 * reply too short for the output fields, and a reply sent in two parts.
 */
package corelogic.adapter.io;

import static org.junit.Assert.*;

import corelogic.adapter.NetAdapterTestBase;
import fenlevex.data.DataSet;
import fenlevex.data.ResourceException;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The adapter's servers are 127.0.0.1:18932, where nothing listens, then this peer on 18933.
 */
public class TcpAdapterTest extends NetAdapterTestBase {

	private static ServerSocket server;
	/**
	 * Written by the peer thread and read by the tests, so it is volatile; it counts every
	 * connection over the whole class and is never reset.
	 */
	private static volatile int accepted;

	/** Serves one connection at a time: reads code(4) amount(int 4) name(10), padded with 0x00, and
	 * replies "00" + code:amount:name in 12 bytes; code SHRT gets a 3-byte reply, SPLT its "00" first. */
	@BeforeClass
	public static void startPeer() throws Exception {
		server = new ServerSocket(18933, 5, InetAddress.getByName("127.0.0.1"));
		Thread peer = new Thread(() -> {
			// A failed read at end of stream or on a closed socket lands in the empty catch, and
			// the loop accepts again until stopPeer closes the server.
			while (!server.isClosed()) {
				try (Socket s = server.accept()) {
					accepted++;
					DataInputStream in = new DataInputStream(s.getInputStream());
					while (true) {
						byte[] code = new byte[4], name = new byte[10];
						in.readFully(code);
						int amount = in.readInt();
						in.readFully(name);
						// String.trim also strips the 0x00 padding, since it drops every char up
						// to U+0020.
						String c = new String(code).trim();
						// For code AB, amount 300 and name kim the text is "AB:300:kim", which is
						// padded with spaces to 12, so 14 bytes go out with the "00" prefix.
						String reply = c.equals("SHRT") ? "00x" : String.format("00%-12s", c + ":" + amount + ":" + new String(name).trim());
						if (c.equals("SPLT")) {
							s.getOutputStream().write(reply.substring(0, 2).getBytes());
							// The pause makes the adapter see the prefix and the rest in separate
							// reads.
							Thread.sleep(200);
							reply = reply.substring(2);
						}
						s.getOutputStream().write(reply.getBytes());
					}
				} catch (Exception e) {
				}
			}
		});
		// A daemon thread, so the blocked accept never keeps the JVM alive.
		peer.setDaemon(true);
		peer.start();
	}

	@AfterClass
	public static void stopPeer() throws Exception {
		server.close();
	}

	@Test
	public void fixedLengthRequestOnPooledConnectionAfterRefusedServer() throws Exception {
		for (int i = 1; i <= 2; i++) {
			DataSet out = run("tcp/echo", new DataSet(), "code", "AB", "amount", String.valueOf(300 * i), "name", "kim");
			assertEquals("00", out.getText("rc"));
			assertEquals("AB:" + 300 * i + ":kim", out.getText("msg"));
		}
		// Both runs shared one connection.
		assertEquals(1, accepted);
	}

	@Test(expected = ResourceException.class)
	public void replyShorterThanOutputFieldsFails() throws Exception {
		run("tcp/echo", new DataSet(), "code", "SHRT");
	}

	@Test
	public void replySplitOverSegmentsIsReadWhole() throws Exception {
		assertEquals("SPLT:5:lee", run("tcp/echo", new DataSet(), "code", "SPLT", "amount", "5", "name", "lee").getText("msg"));
	}
}
