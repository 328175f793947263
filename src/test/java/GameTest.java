/*
 * Drives whole games on the emulated phone through Phone, reading the engine's fields by
 * reflection and checking both the game state and the pixels painted for it. Each test starts a
 * fresh game of one mode from the menu that the class-wide setup reaches once. The board is taken
 * as ten by ten cells, so cell i sits at column i % 10 and row i / 10.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class GameTest {

	/**
	 * Results of shows(); 0 means the pixel is near none of the three colours.
	 */
	private static final int PICTURE = 1, COVER = 2, MARK = 3;

	private static Object menu;

	@BeforeClass
	public static void startPhone() {
		menu = Phone.startToMenu();
	}

	/**
	 * Copies a per-cell field into ints whatever its element type; a byte or short array is read
	 * for its first 100 cells.
	 */
	private static int[] ints(Object engine, String name) {
		Object a = Phone.get(engine, name);
		if (a instanceof int[]) {
			return (int[]) a;
		}
		int[] out = new int[100];
		for (int i = 0; i < 100; i++) {
			out[i] = a instanceof byte[] ? ((byte[]) a)[i] : ((short[]) a)[i];
		}
		return out;
	}

	/** Which art the screen shows at the middle of a cell: PICTURE, COVER (/pf.jpg) or MARK (/tiles.png). */
	private static int shows(Object engine, int i) {
		// Cells are 11 pixels apart and the +5 lands mid-cell, e.g. cell 23 is read at gridX+38,
		// gridY+27.
		int x = (Integer) Phone.get(engine, "gridX") + (i % 10) * 11 + 5;
		int y = (Integer) Phone.get(engine, "gridY") + (i / 10) * 11 + 5;
		// The picture's colour is sampled at its pixel (5,5); the picture is tried first, then the
		// two fixed colours, each within near()'s tolerance.
		int[] picture = new int[1];
		((Image) Phone.get(engine, "currentImage")).getRGB(picture, 0, 1, 5, 5, 1, 1);
		int seen = Phone.pixel(x, y);
		return Phone.near(seen, picture[0] & 0xFFFFFF) ? PICTURE : Phone.near(seen, 0x909090) ? COVER : Phone.near(seen, 0xE0E0E0) ? MARK : 0;
	}

	@Test
	public void cursorMovesWithArrowsAndDigitsAndWraps() {
		Object engine = Phone.newGame(menu, 0);
		String[] keys = {"LEFT", "4", "RIGHT", "6", "UP", "8", "DOWN", "2"};
		// Expected cursor after each key from the top-left cell; moves past an edge wrap round,
		// e.g. LEFT from column 0 gives 9 and 6 from column 9 gives 0.
		int[][] cells = {{9, 0}, {8, 0}, {9, 0}, {0, 0}, {0, 9}, {0, 0}, {0, 1}, {0, 0}};
		for (int k = 0; k < keys.length; k++) {
			Phone.press(keys[k]);
			assertEquals(keys[k], cells[k][0], Phone.get(engine, "cursorX"));
			assertEquals(keys[k], cells[k][1], Phone.get(engine, "cursorY"));
		}
	}

	@Test
	public void flagKeysToggleAFlagAndNeverMoreThanMines() {
		Object engine = Phone.newGame(menu, 0);
		// Each key toggles the flag under the cursor, so cell 0 is flagged after the 1st, 3rd and
		// 5th press.
		String[] keys = {"1", "3", "7", "9", "SOFT1"};
		for (int k = 0; k < keys.length; k++) {
			Phone.press(keys[k]);
			assertEquals(keys[k], k % 2 == 0 ? 1 : 0, ints(engine, "flagged")[0]);
		}
		Phone.frame();
		assertEquals(MARK, shows(engine, 0));
		assertEquals(COVER, shows(engine, 1));

		// With cell 0 flagged, cells 1 to 11 would make twelve flags; the count stops at 10 and
		// cell 11 stays unflagged.
		for (int i = 1; i < 12; i++) {
			Phone.moveTo(engine, i % 10, i / 10);
			Phone.press("1");
		}
		assertEquals(10, Phone.get(engine, "flagCount"));
		assertEquals(0, ints(engine, "flagged")[11]);
	}

	@Test
	public void openingAnEmptyCellOpensItsRegionAndShowsPictureOrCounts() {
		Object engine = Phone.newGame(menu, 0);
		int[] mines = ints(engine, "mines");
		int[] counts = ints(engine, "neighborMineCounts");
		// Takes the first cell with neither a mine nor a mine around it.
		int start = 0;
		while (mines[start] != 0 || counts[start] != 0) {
			start++;
		}
		// the region by the rules: empty cells spread to their eight neighbours
		boolean[] region = new boolean[100];
		// Each cell is marked before it is pushed, so none is pushed twice and 100 slots suffice.
		int[] todo = new int[100];
		int n = 0;
		region[start] = true;
		todo[n++] = start;
		while (n > 0) {
			int c = todo[--n];
			for (int dy = -1; dy <= 1; dy++) {
				for (int dx = -1; dx <= 1; dx++) {
					int x = c % 10 + dx, y = c / 10 + dy;
					// Only a zero-count cell spreads, so numbered cells on the border join the
					// region but stop it there.
					if (counts[c] == 0 && x >= 0 && x < 10 && y >= 0 && y < 10 && !region[y * 10 + x]) {
						region[y * 10 + x] = true;
						todo[n++] = y * 10 + x;
					}
				}
			}
		}

		Phone.moveTo(engine, start % 10, start / 10);
		Phone.press("5");
		Phone.frame();
		int[] revealed = ints(engine, "revealed");
		int[] tiles = ints(engine, "tileMap");
		for (int i = 0; i < 100; i++) {
			assertEquals("cell " + i, region[i] ? 1 : 0, revealed[i]);
			if (region[i]) {
				assertEquals("cell " + i, counts[i] == 0 ? i + 1 : 203 + counts[i], tiles[i]);
			}
			// Outside the region the cover stays; inside, empty cells show the picture and
			// numbered ones the tile art.
			assertEquals("cell " + i, !region[i] ? COVER : counts[i] == 0 ? PICTURE : MARK, shows(engine, i));
		}
	}

	@Test
	public void openingAMineLosesAndAKeyAfterADelayStartsANewBoard() {
		Object engine = Phone.newGame(menu, 1);
		Object picture = Phone.get(engine, "currentImage");
		int mine = 0;
		while (ints(engine, "mines")[mine] == 0) {
			mine++;
		}
		Phone.moveTo(engine, mine % 10, mine / 10);
		Phone.press("SELECT");
		assertTrue((Boolean) Phone.get(engine, "lost"));
		Phone.frame();
		// Polls for up to two seconds for the lost message.
		Phone.waitFor(() -> "Game over".equals(Phone.get(engine, "text")) ? engine : null, 2000);
		assertEquals(MARK, shows(engine, mine));

		Phone.press("SELECT"); // too early
		assertTrue((Boolean) Phone.get(engine, "lost"));
		// After the wait a select starts a new board: another mine total and picture, and the
		// canvas back in state 5.
		Phone.sleep(1500);
		Phone.press("SELECT");
		assertFalse((Boolean) Phone.get(engine, "lost"));
		assertEquals(15, Phone.get(engine, "mineCountTotal"));
		assertNotSame(picture, Phone.get(engine, "currentImage"));
		assertEquals(5, Phone.get(menu, "state"));
	}

	private static void assertWholePicture(Object engine) {
		Phone.frame();
		for (int i = 0; i < 100; i++) {
			assertEquals("cell " + i, PICTURE, shows(engine, i));
		}
	}

	@Test
	public void flaggingExactlyTheMinesWins() {
		Object engine = Phone.newGame(menu, 0);
		int[] mines = ints(engine, "mines");
		for (int i = 0; i < 100; i++) {
			if (mines[i] != 0) {
				Phone.moveTo(engine, i % 10, i / 10);
				Phone.press("SOFT1");
			}
		}
		assertTrue((Boolean) Phone.get(engine, "won"));
		assertWholePicture(engine);
	}

	@Test
	public void openingEverySafeCellWins() {
		Object engine = Phone.newGame(menu, 3);
		int[] mines = ints(engine, "mines");
		for (int i = 0; i < 100; i++) {
			// revealed is read again on each pass, since one opening can open a whole region; open
			// cells are skipped.
			if (mines[i] == 0 && ints(engine, "revealed")[i] == 0) {
				Phone.moveTo(engine, i % 10, i / 10);
				Phone.press("SELECT");
			}
		}
		assertTrue((Boolean) Phone.get(engine, "solved"));
		assertWholePicture(engine);
	}

	@Test
	public void menuKeyOrLeavingTheAppPausesAndResumeGoesOnWithTheSameGame() throws Exception {
		Object engine = Phone.newGame(menu, 0);
		Phone.press("RIGHT", 2);
		Phone.press("SOFT2");
		Phone.waitState(menu, 3);
		Phone.frame();
		assertEquals("Resume", Phone.get(menu, "menuLabel"));
		// The two seconds spent in the menu must not count towards elapsedTime.
		Phone.sleep(2000);
		Phone.press("SELECT");
		Phone.waitState(menu, 5);
		Phone.frame();
		assertEquals(2, Phone.get(engine, "cursorX"));
		assertTrue((Long) Phone.get(engine, "elapsedTime") < 2000);

		// Calls hideNotify and showNotify as when the app leaves and returns; the return lands in
		// the menu (state 3), not the game.
		menu.getClass().getMethod("hideNotify").invoke(menu);
		Phone.sleep(2500);
		menu.getClass().getMethod("showNotify").invoke(menu);
		assertEquals(3, Phone.get(menu, "state"));
		Phone.press("SELECT");
		Phone.frame();
		assertEquals(2, Phone.get(engine, "cursorX"));
		assertTrue((Long) Phone.get(engine, "elapsedTime") < 2000);
	}
}
