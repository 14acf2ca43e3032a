/*
 * Keeps the latest alive message for each VM id and the ids heard in the current window. From
 * these it decides whether membership changed and computes each node's size and rank. The listener
 * calls set for each message, then isChange, rearrange if needed, and reset once per window.
 */
package fenlevex.service.distributed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatusMsgChecker {
	private Map<String ,ClusteringInfo> msgMap = new HashMap<String ,ClusteringInfo>();
	private Set<String> msgKeys = new HashSet<String>();
	private boolean isChangeFlag=false;
	
	public synchronized void set(ClusteringInfo msg) {
		msgKeys.add(msg.getVMID().toString());
		ClusteringInfo m =msgMap.put(msg.getVMID().toString(), msg );
		// A new id, or a status whose size, rank or id differs, marks a change. A repeat of the
		// same status does not.
		if (m==null || !m.equals(msg) ) {
			isChangeFlag =true;
		}
	}
	public synchronized boolean isChange() {
		// Also true when fewer ids were heard this window than are stored, which happens when a
		// node went silent.
		return isChangeFlag||msgKeys.size()!=msgMap.size();
	}
	public synchronized void reset() {
		msgKeys.clear();
	}
	/** 전체 Node 수와 순위를 다시 계산함 */
	public synchronized void rearrange() {
		Map<String ,ClusteringInfo> msgMapTmp = new HashMap<String ,ClusteringInfo>();
		int size = msgKeys.size();
		List<String> keyList= new ArrayList<String>();
		Iterator<String> i = msgKeys.iterator();
		while(i.hasNext()) {
			keyList.add(i.next());
		}
		// Rank is the position in the sorted id text. With keys "a", "b" and "c", each gets size 3
		// and ranks 0, 1 and 2. Stored ids not heard this window are left out of the new map.
		Collections.sort(keyList );
		for (int j=0; j < size;j++) {
			String key=keyList.get(j);
			ClusteringInfo m = msgMap.get(key);
			m.setSize(size);
			m.setRank(j);
			msgMapTmp.put(key,m );
		}
		msgKeys.clear();
		msgMap=msgMapTmp;
		isChangeFlag=false;
	}
	public String toString() {
		StringBuffer buf=new StringBuffer();
		// Lists only the ids heard in the current window, not every stored entry.
		Iterator<String> i = msgKeys.iterator();
		while(i.hasNext()) {
			buf.append(msgMap.get(i.next()) ).append("\n");
		}
		return buf.toString();
	}
	public synchronized ClusteringInfo getStatusMsg(String vmId) {
		return msgMap.get(vmId);
	}
}
