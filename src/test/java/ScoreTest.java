/*
 * Wins a mode-0 game, enters a name for the best time and checks the stored table, the paging
 * between tables and what the next start reads back.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ScoreTest {

	@Test
	public void aWonBestTimeAsksTheNameAndStandsInThePersistedTables() {
		Object menu = Phone.startToMenu();
		Object engine = Phone.newGame(menu, 0);
		for (int i = 0; i < 100; i++) {
			if (((byte[]) Phone.get(engine, "mines"))[i] != 0) {
				Phone.moveTo(engine, i % 10, i / 10);
				Phone.press("1");
			}
		}
		assertTrue((Boolean) Phone.get(engine, "won"));
		// After the win, select leads to name entry (state 6); the presses below edit the name and
		// SOFT1 confirms it, leading to state 7.
		Phone.press("SELECT");
		Phone.waitState(menu, 6);
		Phone.frame();
		Phone.press("DOWN"); // before the space: the last character
		Phone.press("RIGHT");
		Phone.press("UP", 2);
		Phone.press("RIGHT");
		Phone.press("UP");
		Phone.press("SOFT1");
		Phone.waitState(menu, 7);
		int seconds = (int) ((Long) Phone.get(engine, "elapsedTime") / 1000);

		// A separate ScoreTable reads the same RecordStore, so this checks what was saved.
		ScoreTable stored = new ScoreTable("GameScores0", 10);
		assertEquals(10, stored.count());
		assertEquals("9BA", stored.name(1));
		assertEquals(seconds, stored.time(1));
		assertEquals(120, stored.time(2));
		Phone.press("RIGHT");
		assertEquals(1, Phone.get(menu, "scoreIndex"));
		Phone.frame();
		Phone.press("LEFT");
		assertEquals(0, Phone.get(menu, "scoreIndex"));
		Phone.frame();
		assertEquals(7, Phone.get(menu, "state"));

		Object next = Phone.startToMenu();
		// The name comes back padded to five characters.
		assertEquals("9BA  ", Phone.get(next, "playerName"));
		Object[] tables = (Object[]) Phone.get(next, "scoreTables");
		for (int mode = 0; mode < 4; mode++) {
			assertEquals(10, Phone.get(tables[mode], "entries"));
		}
		int[] mode1 = (int[]) Phone.get(tables[1], "times");
		assertEquals(300, mode1[0]);
		assertEquals(840, mode1[9]);
		assertEquals("9BA", ((String[]) Phone.get(tables[0], "names"))[0]);
	}
}
