/*
 * Opens the help page from the menu and checks its scrolling, its word wrap and the key that
 * leaves it, all through the page's fields.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HelpTest {

	@Test
	public void helpScrollsByLineAndPageWithinTheTextAndAnyOtherKeyGoesBack() {
		Object menu = Phone.startToMenu();
		Phone.menuTo(menu, "Help");
		Phone.press("SELECT");
		Phone.waitState(menu, 4);
		Object page = Phone.get(menu, "helpPage");
		Phone.waitFor(() -> (Integer) Phone.get(menu, "lastSelected") == 0 ? page : null, 5000);
		assertEquals(0, Phone.get(page, "scrollPos"));
		// UP at the top is clamped to 0 by scroll().
		Phone.press("UP");
		assertEquals(0, Phone.get(page, "scrollPos"));
		Phone.press("DOWN");
		assertEquals(1, Phone.get(page, "scrollPos"));

		// every line fits between the margins, and no word is lost or split
		java.util.Vector lines = (java.util.Vector) Phone.get(page, "lines");
		javax.microedition.lcdui.Font font = (javax.microedition.lcdui.Font) Phone.get(page, "font");
		String joined = "";
		for (Object line : lines) {
			// Each line must fit the screen width less 16 pixels.
			assertTrue((String) line, font.stringWidth((String) line) <= (Integer) Phone.get(menu, "screenWidth") - 16);
			joined += line + " ";
		}
		String help = (String) Phone.get(page, "text");
		// Collapsing runs of spaces on both sides shows that wrapping dropped only spaces at
		// breaks and line breaks.
		assertEquals(help.replace('\n', ' ').replaceAll(" +", " ").trim(), joined.replaceAll(" +", " ").trim());

		int pageLines = (Integer) Phone.get(page, "pageLines");
		int last = lines.size() - pageLines;
		// Each step below must land on a distinct position; e.g. 30 lines at 10 per page give last
		// 20, RIGHT from 1 gives 11 and LEFT from 20 gives 10.
		assertTrue(last > 1);
		Phone.press("RIGHT");
		assertEquals(Math.min(1 + pageLines, last), Phone.get(page, "scrollPos"));
		Phone.press("RIGHT", 3);
		Phone.press("DOWN");
		assertEquals(last, Phone.get(page, "scrollPos"));
		Phone.press("LEFT");
		assertEquals(Math.max(last - pageLines, 0), Phone.get(page, "scrollPos"));

		// Any key other than the scroll keys leaves for the menu, state 3.
		Phone.press("0");
		Phone.waitState(menu, 3);
	}
}
