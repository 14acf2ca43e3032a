/*
 * Round-trips ClusteringInfo through its 15-byte form for three VMIDs: this machine's default one
 * and two built from a name and a uid. parse must restore an equal object with an equal hash and
 * the same VMID text.
 */
package fenlevex.service.distributed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClusteringInfoTest {

	@Test
	public void nodeSurvivesThe15ByteLayout() throws Exception {
		VMID here = new VMID();
		// The default VMID prints as four dotted numbers followed by a colon and a number.
		assertTrue(here.toString(), here.toString().matches("\\d+\\.\\d+\\.\\d+\\.\\d+:\\d+"));
		VMID[] ids = { here, new VMID("node1".getBytes(), (short) 7), new VMID("a-long-name".getBytes(), (short) -3) };
		for (VMID id : ids) {
			ClusteringInfo info = new ClusteringInfo();
			info.setCmd(ClusteringInfo.CMD_ALIVE);
			info.setVMID(id);
			info.setSize(5);
			info.setRank(4);
			byte[] bytes = ClusteringInfo.getEmptyBytes();
			info.toBytes(bytes);
			ClusteringInfo back = new ClusteringInfo();
			back.parse(bytes);
			assertEquals(info, back);
			assertEquals(info.hashCode(), back.hashCode());
			assertEquals(id.toString(), back.getVMID().toString());
		}
		assertEquals("node1:7", ids[1].toString());
		// The name is cut to 8 bytes, the width of the ip field, so a-long-name prints as
		// a-long-n.
		assertEquals("a-long-n:-3", ids[2].toString());
	}
}
