/*
 * Checks how StatusMsgChecker handles node reports that are fed to it one round at a time. When
 * the reported views disagree, isChange is true. After that, rearrange gives each node a rank by
 * the sorted order of its id text, and a size equal to the number of nodes heard. The three rounds
 * run in sequence, so each round starts from what the one before it left.
 */
package fenlevex.service.distributed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StatusMsgCheckerTest {

	/**
	 * Builds one node's report. The test looks the node up as name:uid, so "a" with 10 becomes
	 * "a:10".
	 */
	private static ClusteringInfo info(String name, int uid, int size, int rank) {
		ClusteringInfo info = new ClusteringInfo();
		info.setVMID(new VMID(name.getBytes(), (short) uid));
		info.setSize(size);
		info.setRank(rank);
		return info;
	}

	@Test
	public void rearrangeRanksByIdTextAndDropsSilentNodes() {
		StatusMsgChecker checker = new StatusMsgChecker();
		checker.set(info("b", 1, 1, 0));
		checker.set(info("a", 2, 1, 0));
		checker.set(info("a", 10, 1, 0));
		assertTrue(checker.isChange());
		checker.rearrange();
		// The ids sort as text, so "a:10" comes before "a:2" because '1' is lower than '2'. They
		// get ranks 0, 1 and 2, and each gets size 3.
		String[] order = { "a:10", "a:2", "b:1" };
		for (int i = 0; i < 3; i++) {
			assertEquals(i, checker.getStatusMsg(order[i]).getRank());
			assertEquals(3, checker.getStatusMsg(order[i]).getSize());
		}

		// a round in which every node reports the same view changes nothing
		checker.set(info("a", 10, 3, 0));
		checker.set(info("a", 2, 3, 1));
		checker.set(info("b", 1, 3, 2));
		assertFalse(checker.isChange());
		// Called before the next round because no rearrange follows a round that brought no
		// change.
		checker.reset();

		// a round without a:2
		checker.set(info("a", 10, 3, 0));
		checker.set(info("b", 1, 3, 2));
		assertTrue(checker.isChange());
		checker.rearrange();
		// a:2 sent nothing in this round, so rearrange drops it.
		assertNull(checker.getStatusMsg("a:2"));
		// b:1 moves up from rank 2 to rank 1, and the size falls from 3 to 2 because only two
		// nodes were heard.
		assertEquals(1, checker.getStatusMsg("b:1").getRank());
		assertEquals(2, checker.getStatusMsg("b:1").getSize());
	}
}
