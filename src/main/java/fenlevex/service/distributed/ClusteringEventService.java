/*
 * Sends any serializable object to a UDP multicast group as one Java-serialized datagram, and
 * turns each received datagram back into a framework event. start builds a daemon receiver thread
 * with its own group socket, then opens the socket that send uses; stop closes both. A received
 * object must pass the class filter. An EventObject is raised as it is, and anything else is
 * wrapped under "cf.df". In both cases propagation is switched off before the event is raised as
 * "cf:clusteringEventMsg". The multicast URI must be set before start, because both sockets read
 * the address and port when they are created.
 */
package fenlevex.service.distributed;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.service.AbstractService;
import fenlevex.service.event.EventObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.URISyntaxException;

public class ClusteringEventService extends AbstractService {
	private String multicastIp = "235.1.1.1";
	private int multicastPort = 7779;
	private RemoteMsgListener listener;
	private InetAddress iAddr;
	private MulticastSocket mcSock;
	/** Classes a received message may hold: the event, its values and jobs; any other is refused. */
	private static final ObjectInputFilter MSG_FILTER = ObjectInputFilter.rejectUndecidedClass(ObjectInputFilter.merge(
			ObjectInputFilter.Config.createFilter("fenlevex.service.event.EventObject;java.lang.*;java.util.*;java.util.concurrent.*"),
			ObjectInputFilter.allowFilter(ClusteringJob.class::isAssignableFrom, ObjectInputFilter.Status.UNDECIDED)));
	
	public ClusteringEventService() {
	}

	public void setClusteringMulticastUri(String uriTxt) throws URISyntaxException {
		URI uri = new URI(uriTxt);
		multicastIp =uri.getHost();
		multicastPort =uri.getPort();
	}
	/**
	 * status is 1 while starting and 2 once both sockets have joined the group. The receiver is
	 * started before the send socket exists.
	 */
	public void start() throws Exception {
		status = 1;
		listener = new RemoteMsgListener();
		listener.start();
		iAddr = InetAddress.getByName(multicastIp);
		mcSock= new MulticastSocket(multicastPort);
		mcSock.joinGroup(iAddr);
		
		Logger.info.println("<ClusteringEventService> service start. multicaseIp:"+multicastIp+" multicastPort:"+multicastPort);
		status = 2;
	}

	public void stop() throws Exception {
		if (listener!=null) {
			listener.stopService();
		}
		mcSock.close();
		status = 0;
	}
	/**
	 * The object is sent whole in one datagram, and the receiver reads at most 50000 bytes of it.
	 * With multicast loopback on by default, the sending node's own receiver gets the message too.
	 */
	public void send(Object msg) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(msg);
		oos.flush();
		byte buf[] = baos.toByteArray();
		DatagramPacket dp = new DatagramPacket(buf, buf.length,iAddr,multicastPort);
		mcSock.send(dp);
	}
	private final class RemoteMsgListener extends Thread {
		private InetAddress iAddr;
		private MulticastSocket mcSock;
		private volatile boolean isWork =true;
		private long lastCheckTime=-1;
		RemoteMsgListener() throws Exception {
			setDaemon(true);
			iAddr = InetAddress.getByName(multicastIp);
			mcSock= new MulticastSocket(multicastPort);
			mcSock.joinGroup(iAddr);
		}
		
		@Override
		public void run(){
			// One buffer is reused for every packet. The stream reads from its start, and
			// readObject stops at the end of the object, so leftover bytes from a longer earlier
			// packet are not read.
			byte[] recvMsg = new byte[50000];
			while (isWork) {
				try {
					DatagramPacket dp = new DatagramPacket(recvMsg,recvMsg.length);
					mcSock.receive(dp);
					ByteArrayInputStream bais = new ByteArrayInputStream(recvMsg);
					ObjectInputStream ois = new ObjectInputStream(bais);
					ois.setObjectInputFilter(MSG_FILTER);
					Object eventObj = ois.readObject();
					EventObject event =null;
					if ( eventObj instanceof EventObject ) {
						event = (EventObject)eventObj;
					} else {
						event = new EventObject();event.put("cf.df",eventObj);
					}
					
					// Propagation is off on every received event. ClusteringProcessor switches it
					// back on when it re-raises a job reply.
					event.setPropagation(false);
					
					CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:clusteringEventMsg",event);
				} catch (Exception e) {
					// stopService closes the socket, which makes receive throw. The trace is
					// printed only while the thread is still working, so a normal stop logs
					// nothing.
					if (isWork) e.printStackTrace();
				}
			}
			mcSock.close();
		}
		public void stopService() {
			isWork =false;
			mcSock.close();
		}
	}
}
