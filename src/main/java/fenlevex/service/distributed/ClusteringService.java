/*
 * Tracks which JVMs in the cluster are alive through multicast heartbeats and gives each one a
 * cluster size and rank. A broadcaster thread sends this node's ClusteringInfo every checkTimeGap
 * ms. A listener thread records each alive message in a StatusMsgChecker. At most once per two
 * gaps, the listener recomputes size and rank if the set of nodes heard has changed.
 * "cf:clusteringStatusChange" is raised only in the first check window after a rearrange in which
 * nothing changed again, so the membership must hold steady for one window before it is announced.
 * getClusteringInfo returns this node's entry from the checker, which is null until it has heard
 * its own heartbeat.
 */
package fenlevex.service.distributed;

import fenlevex.CoreApplication;
import fenlevex.log.Logger;
import fenlevex.service.AbstractService;
import fenlevex.service.event.EventObject;
import fenlevex.util.StringUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URI;
import java.net.URISyntaxException;

public class ClusteringService  extends AbstractService {
	private String multicastIp = "235.1.1.1";
	private int multicastPort = 7779;
	
	private VMID vmid;
	
	private byte[] sendMsg  = ClusteringInfo.getEmptyBytes();
	private boolean isService = false;
	
	private MyStatusBroadcaster broadcaster;
	private OtherStatusListener listener;
	private StatusMsgChecker checker = new StatusMsgChecker();
	/**
	 * The broadcaster stops when its loop counter equals this value. z starts at 1, so with 5,
	 * heartbeats are sent on passes 1–4 and pass 5 ends the thread. The default -1 never matches,
	 * so sending goes on.
	 */
	private int testCount=-1;
	/**
	 * The heartbeat interval in ms. The listener's check window is twice this, 100 ms by default.
	 */
	private int checkTimeGap=50;
	
	public ClusteringService() throws Exception {
		vmid = new VMID();
	}
	public void setClusteringMulticastUri(String uriTxt) throws URISyntaxException {
		URI uri =new URI(uriTxt);
		multicastIp =uri.getHost();
		multicastPort =uri.getPort();
	}
	private String getLogId() {
		return "<f:ClisteringService> ["+vmid.toString()+"] ";
	}
	public void setTestCount(int testCount) {
		this.testCount = testCount;
	}
	
	/** 형식 : 주소:uid */
	public void setVmId(String vmId) {
		// For "host:12", the address is the character bytes of the text "host", not a resolved
		// address, and the uid is 12.
		String[] items= StringUtil.split(vmId,":");
		this.vmid= new VMID(items[0].getBytes(),Short.parseShort(items[1]));		
	}

	/**
	 * Both threads are built here, so they read the multicast URI set before start.
	 */
	public void start() throws Exception {
		status = 1;
		broadcaster = new MyStatusBroadcaster();
		listener = new OtherStatusListener();
		useService();
		Logger.sys.println(getLogId()+"uri="+multicastIp+":"+multicastPort);
		status = 2;
	}

	public void stop() throws Exception {
		if (broadcaster!=null) {
			broadcaster.stopService();
		}
		if (listener!=null) {
			listener.stopService();
		}
		isService=false;
		status = 0;
	}
	public ClusteringInfo getClusteringInfo(){
		return checker.getStatusMsg(vmid.toString());
	}
	/**
	 * isService keeps repeated calls from starting the threads again, because a Thread can be
	 * started only once.
	 */
	public synchronized void useService() {
		if (isService==false) {
			listener.start();
			broadcaster.start();
			isService=true;
		}
	}
	private final class OtherStatusListener extends Thread {
		private InetAddress iAddr;
		private MulticastSocket mcSock;
		private volatile boolean isWork =true;
		private byte[] recvMsg  = ClusteringInfo.getEmptyBytes();
		private long lastCheckTime=-1;
		OtherStatusListener() throws Exception {
			 setDaemon(true);
			 iAddr = InetAddress.getByName(multicastIp);
			 mcSock= new MulticastSocket(multicastPort);
			 mcSock.joinGroup(iAddr);
		}
		
		@Override
		public void run(){
			lastCheckTime=System.currentTimeMillis();
			boolean changeEvent =false;
			while (isWork) {
				try {
					ClusteringInfo statusMsg=new ClusteringInfo();
					DatagramPacket dp = new DatagramPacket(recvMsg,recvMsg.length);
					mcSock.receive(dp);
					// getData returns the shared 15-byte recvMsg buffer, and parse reads all of
					// it.
					byte[] result = dp.getData();
					statusMsg.parse(result);
					if ( ClusteringInfo.CMD_ALIVE.equals(statusMsg.getCmd()) ) {
						checker.set(statusMsg);
					} else {
						System.out.println(" Clustering Service 에서 이상값? "+statusMsg);
					}
					long t = System.currentTimeMillis();
					long timeGap=t-lastCheckTime;
					// With the default gap of 50, a check runs on the first packet that arrives
					// more than 100 ms after the previous check. Between checks, the checker
					// collects the ids heard in this window.
					if (timeGap>checkTimeGap*2) {
						if ( checker.isChange() ) {
							// After a change, the ranks are recomputed but the announcement waits.
							// The next window that shows no change raises the event.
							checker.rearrange();
							changeEvent=true;
						} else {
							if (changeEvent) {
								changeEvent =false;
								Logger.sys.println(getLogId()+"status changed. \n"+checker.toString());
								EventObject event = new EventObject();
								event.put("cf.df",getClusteringInfo() );
								CoreApplication.getInstance().getFrameworkEventManager().raiseEvent("cf:clusteringStatusChange",event);
							}
						}
						lastCheckTime=t;
						// Forgets the ids heard in this window. A node that goes silent is then
						// missing from the next window's ids and is dropped at the next rearrange.
						checker.reset();
					}
				} catch (Exception e) {
					if (isWork) e.printStackTrace();
				}
			}
		}
		public void stopService() {
			isWork =false;
			mcSock.close();
		}
	}

	private final class MyStatusBroadcaster extends Thread {
		private volatile boolean isWork =true;
		private InetAddress iAddr;
		private MulticastSocket mcSock;
		private MyStatusBroadcaster() throws Exception {
			 iAddr = InetAddress.getByName(multicastIp);
			 mcSock= new MulticastSocket(multicastPort);
			 mcSock.joinGroup(iAddr);
		}
		
		@Override
		public void run(){
			int z=0;
			while (isWork) {
				z++;
				if (testCount!=z) {
					// Sends the checker's entry for this node, so the size and rank from the last
					// rearrange go out. Before the first rearrange, a bare info with size 1 and
					// rank 0 is sent.
					ClusteringInfo statusMsg = checker.getStatusMsg(vmid.toString());
					if (statusMsg==null) {
						statusMsg=new ClusteringInfo();
						statusMsg.setVMID(vmid);
					}
					statusMsg.setCmd(ClusteringInfo.CMD_ALIVE);
					statusMsg.toBytes(sendMsg);
					DatagramPacket dp = new DatagramPacket(sendMsg,sendMsg.length,iAddr,multicastPort);
					try {
						// Sleeping before each send paces the heartbeats at about one per
						// checkTimeGap.
						Thread.sleep(checkTimeGap);
						mcSock.send(dp);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("테스트 시나리오 : 종료 "+z);
					break;
				}
				
			}
			mcSock.close();
		}
		/**
		 * Only clears the flag. The loop ends after its current sleep and send, and then run
		 * closes the socket.
		 */
		public void stopService() {
			isWork =false;
		}
	}
}
