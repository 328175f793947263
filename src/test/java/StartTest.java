import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class StartTest {

	@Test
	public void startsThroughSplashIntroAndLanguageToMenuAndQuits() {
		Object menu = Phone.start();
		// start returns only after initialized, by which time loading has reached 100.
		assertEquals(100, Phone.get(menu, "loadPercent"));
		Phone.waitState(menu, 1); // intro after the splash
		Phone.waitState(menu, 2); // language list on a first start, after 2 s
		Phone.press("SELECT");
		Phone.waitState(menu, 3);
		Phone.frame();
		assertEquals("Start", Phone.get(menu, "menuLabel"));

		Thread loop = (Thread) Phone.get(menu, "thread");
		// UP from the first item wraps to the last.
		Phone.press("UP"); // no game to resume: up from start wraps to quit
		assertEquals("Quit", Phone.get(menu, "menuLabel"));
		Phone.press("SELECT");
		// the emulator ends the MIDlet's threads within its 5 s grace period
		Phone.waitFor(() -> loop.isAlive() ? null : loop, 10000);
		// After Quit, the emulator no longer runs Init.
		assertNotEquals("Init", MIDletBridge.getCurrentMIDlet().getClass().getName());
		assertFalse(loop.isAlive());
	}
}
