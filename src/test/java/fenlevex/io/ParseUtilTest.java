/*
 * Checks ParseUtil's fixed-width byte conversions. It first hand-builds a clustering packet,
 * parses it and writes it back through ClusteringInfo. It then round-trips signed ints and longs
 * at several widths, and pads or cuts strings to a byte length.
 */
package fenlevex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fenlevex.service.distributed.ClusteringInfo;

import org.junit.Test;

public class ParseUtilTest {

	@Test
	public void fieldsRoundTrip() throws Exception {
		// the clustering packet: 1 cmd / 8 vm ip / 2 vm uid / 2 total vm size / 2 rank
		byte[] packet = ClusteringInfo.getEmptyBytes();
		ParseUtil.transStringToBytes("+", 1, packet, 0);
		// Only four of the eight vm ip bytes are written; the rest keep what getEmptyBytes gave.
		// toBytes has to reproduce all of them.
		System.arraycopy(new byte[] { 10, 0, 0, 7 }, 0, packet, 1, 4);
		// The value -2 written into two bytes must read back as uid -2, so the two-byte form keeps
		// the sign.
		ParseUtil.transIntToBytes(-2, 2, packet, 9);
		ParseUtil.transIntToBytes(300, 2, packet, 11);
		// 32767 is the largest signed two-byte value.
		ParseUtil.transIntToBytes(32767, 2, packet, 13);
		ClusteringInfo info = new ClusteringInfo();
		info.parse(packet);
		assertEquals("+", info.getCmd());
		assertEquals(-2, info.getVMID().getUid());
		assertEquals(300, info.getSize());
		assertEquals(32767, info.getRank());
		byte[] again = ClusteringInfo.getEmptyBytes();
		info.toBytes(again);
		assertArrayEquals(packet, again);

		for (int size : new int[] { 1, 2, 4 }) {
			assertEquals(-100, ParseUtil.transBytesToInt(ParseUtil.transIntToBytes(-100, size), 0, size));
			assertEquals(size, ParseUtil.transIntToBytes(99, size).length);
		}
		assertEquals(Integer.MIN_VALUE, ParseUtil.transBytesToInt(ParseUtil.transIntToBytes(Integer.MIN_VALUE, 4), 0, 4));
		assertEquals(Long.MAX_VALUE, ParseUtil.transBytesToLong(ParseUtil.transLongToBytes(Long.MAX_VALUE, 8), 0, 8));
		// -5000000000 needs more than 32 bits. Five bytes hold it, and it reads back negative.
		assertEquals(-5000000000L, ParseUtil.transBytesToLong(ParseUtil.transLongToBytes(-5000000000L, 5), 0, 5));
		// Offset 1 and width 2 read the bytes 0 and 0xff as 255, so the high byte comes first and
		// a lower byte counts unsigned.
		assertEquals(0xff, ParseUtil.transBytesToInt(new byte[] { 9, 0, (byte) 0xff }, 1, 2));

		assertArrayEquals(new byte[] { 'a', 'b', 0, 0 }, ParseUtil.transStringToBytes("ab", 4, 1000, (byte) 0, "UTF-8"));
		// The character takes three UTF-8 bytes, and one 0x20 pad byte fills the width of 4.
		assertArrayEquals("가 ".getBytes("UTF-8"), ParseUtil.transStringToBytes("가", 4, 1000, (byte) 0x20, "UTF-8"));
		// A string longer than the width is cut to it: abc becomes ab.
		assertArrayEquals(new byte[] { 'a', 'b' }, ParseUtil.transStringToBytes("abc", 2, 1000, (byte) 0x20));
	}
}
