package fenlevex.service.distributed;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;

/**
 * Identity of a cluster node: an address of 8 bytes (shorter ones are zero-padded, as
 * ClusteringInfo sends them) and a uid.
 */
public class VMID {
	private byte[] addr;
	private short uid;

	/** This JVM: the first non-loopback IPv4 address (else 127.0.0.1) and the process id. */
	public VMID() throws SocketException {
		// The pid's low 15 bits keep uid non-negative as a short, e.g. pid 40000 gives 7232.
		this(NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress())
				.map(InetAddress::getAddress).findFirst().orElse(new byte[] { 127, 0, 0, 1 }),
				(short) (ProcessHandle.current().pid() & 0x7fff));
	}

	public VMID(byte[] addr, short uid) {
		// Padded to 8 bytes so a 4-byte IPv4 address equals the same address received padded;
		// longer arrays are cut at 8.
		this.addr = Arrays.copyOf(addr, 8);
		this.uid = uid;
	}

	public byte[] getAddr() {
		return addr;
	}

	public int getUid() {
		return uid;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(addr) * 31 + uid;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VMID && Arrays.equals(addr, ((VMID) obj).addr) && uid == ((VMID) obj).uid;
	}

	/**
	 * "address:uid": the address as text when its bytes, without the zero padding, are printable
	 * and not 4 (as setVmId builds it from a name), else dotted decimal (an IPv4 address).
	 */
	@Override
	public String toString() {
		int n = addr.length;
		while (n > 0 && addr[n - 1] == 0) {
			n--;
		}
		// Exactly 4 bytes are read as IPv4 even when printable.
		boolean text = n > 0 && n != 4;
		for (int i = 0; i < n; i++) {
			// Space, control bytes, DEL and bytes above 127 make it an address.
			text &= addr[i] > ' ' && addr[i] < 127;
		}
		if (text) {
			return new String(addr, 0, n) + ":" + uid;
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < Math.max(n, 4); i++) {
			buf.append(i == 0 ? "" : ".").append(addr[i] & 0xff);
		}
		return buf.append(":").append(uid).toString();
	}
}
