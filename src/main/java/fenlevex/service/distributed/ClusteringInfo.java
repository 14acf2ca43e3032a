/*
 * Holds one node's cluster status and packs it into, or out of, a fixed 15-byte buffer. The status
 * is a one-character command, a VM id, the cluster size and this node's rank. The layout is byte 0
 * for the command, bytes 1–8 for the address, 9–10 for the uid, 11–12 for the size and 13–14 for
 * the rank. equals compares size, rank and VM id but not the command. hashCode uses only the VM
 * id, so equal objects hash alike.
 */
package fenlevex.service.distributed;

import fenlevex.io.ParseUtil;

public class ClusteringInfo {
	public static final String CMD_ALIVE 	= "+";
	public static final String CMD_PUBLISH 	= "*";
	private String cmd;
	/**
	 * 15 is 1+8+2+2+2, the full length of the layout that toBytes writes and parse reads.
	 */
	public static final byte[] getEmptyBytes() {
		return new byte[15];
	}
	
	public ClusteringInfo() {
	}
	
	/** 통신 명령행 . 1byte */
	public String getCmd() {
		return  cmd;
	}
	void setCmd(String cmd) {
		this.cmd = cmd;
	}
	
	/** VM ID , 10byte */
	private VMID vmId;
	public VMID getVMID() {
		return vmId;
	}
	void setVMID(VMID vmId) {
		this.vmId = vmId;
	}
	
	/** 전체 클러스터의 Node 수 */
	private int totalVmSize = 1;
	public int getSize(){return totalVmSize;}
	void setSize(int totalVmCount){totalVmSize = totalVmCount;}
	
	/** 전체 클러스터의 Node  중에서 차지하는 순위*/
	private int rank=0;
	public int getRank() {return rank;}
	void setRank(int rank) {this.rank = rank;}

/**
 *  
	1   cmd
	8	vm ip 
	2   vm uid
	2 	total vm size
	2	rank
 * 
 * @param bytes
 */
	public void toBytes(byte[] bytes) {
		ParseUtil.transStringToBytes(cmd,1,bytes,0);
		
		byte[] addr = vmId.getAddr();
		int sz = 8;
		// A shorter address, such as a 4-byte one, fills only bytes 1–4. The rest of the 8 address
		// bytes keep whatever the buffer held.
		if (addr.length < 8) {
			sz = addr.length;
		} 
		System.arraycopy(addr, 0, bytes, 1,sz);
		 
		ParseUtil.transIntToBytes(vmId.getUid(),2,bytes,9);

		ParseUtil.transIntToBytes(totalVmSize,2,bytes,11);

		ParseUtil.transIntToBytes(rank,2,bytes,13);
	}
	
/**
 *  
	1   cmd
	8	vm ip 
	2   vm uid
	2 	total vm size
	2	rank
 * 
 * @param bytes
 */
	public void parse(byte[] bytes) {
		cmd = ParseUtil.transBytesToString(bytes,0,1);
		
		byte[] addr = new byte[8];
		// Always copies all 8 address bytes, so a 4-byte address comes back with the buffer's
		// bytes 5–8 appended.
		System.arraycopy(bytes,1,addr,0,8);
		int uid = ParseUtil.transBytesToInt(bytes,9,2);
		vmId = new VMID(addr ,(short)uid );

		totalVmSize =(short) ParseUtil.transBytesToInt(bytes,11,2);

		rank =(short) ParseUtil.transBytesToInt(bytes,13,2);
	}
	
	@Override
	public String toString() {
		return "["+cmd+"] "+vmId+" "+totalVmSize+" : "+rank;
	}
	
	@Override
	public int hashCode() {
		return getVMID().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// An argument of another class makes the cast throw; the exception is caught and false is
		// returned.
		try {
			ClusteringInfo m = (ClusteringInfo)obj;
			if (m.getSize() != this.getSize()) {
				return false;
			}
			if (m.getRank() != this.getRank()) {
				return false;
			}
			if (m.getVMID().equals(this.getVMID())==false) {
				return false;
			}
			return true;
		} catch (ClassCastException cce) {
			return false;
		}
	}
}
