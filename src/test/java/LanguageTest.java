/*
 * Picks the second language on a first start, checks that menu and game texts change, then starts
 * again to check the choice is remembered.
 */
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class LanguageTest {

	@Test
	public void choosingDeutschChangesTheTextsAndIsKeptForTheNextStart() {
		Object menu = Phone.start();
		Phone.waitState(menu, 2);
		Object language = Phone.get(menu, "language");
		assertEquals(new Vector(Arrays.asList("English", "Deutsch")), Phone.get(language, "names"));
		Phone.press("DOWN");
		Phone.press("SELECT");
		Phone.waitState(menu, 3);
		Phone.press("DOWN");
		assertEquals("Hilfe", Phone.get(menu, "menuLabel"));
		Object engine = Phone.newGame(menu, 0);
		Phone.frame();
		Phone.waitFor(() -> ((String) Phone.get(engine, "text")).startsWith("Fa") ? engine : null, 2000);

		// The second start must reach the menu (state 3) without ever showing the language list
		// (state 2).
		Object next = Phone.start();
		Phone.waitFor(() -> {
			int state = (Integer) Phone.get(next, "state");
			assertNotEquals("the language list", 2, state);
			return state == 3 ? next : null;
		}, 10000);
		assertEquals("Deutsch", Phone.get(Phone.get(next, "language"), "current"));
		Phone.press("DOWN");
		assertEquals("Hilfe", Phone.get(next, "menuLabel"));
	}
}
