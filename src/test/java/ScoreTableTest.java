/*
 * Checks ScoreTable's ranking and insertion on a three-entry table that starts empty.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScoreTableTest {

	@Test
	public void rankAndAddKeepTheTableInOrderAndAtCapacity() {
		ScoreTable table = new ScoreTable("NoStore", 3);
		assertEquals(1, table.rankFor(500));
		table.add("C", 300);
		table.add("A", 100);
		table.add("B", 200);
		assertEquals(3, table.count());
		// Past all three entries rankFor reaches 4, beyond the capacity, and returns 0.
		assertEquals(0, table.rankFor(301));
		assertEquals(0, table.rankFor(300)); // a tie ranks below the older time
		assertEquals(3, table.rankFor(200));

		table.add("D", 150);
		assertEquals(3, table.count());
		String names = "";
		for (int i = 1; i <= table.count(); i++) {
			names += table.name(i) + table.time(i) + " ";
		}
		assertEquals("A100 D150 B200 ", names);
		table.add("E", 999);
		assertEquals("B", table.name(3));
	}
}
