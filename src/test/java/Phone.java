import java.lang.reflect.Field;
import java.util.Iterator;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs the game in MicroEmulator headless, in this JVM, and presses the phone's buttons as a player does. */
public final class Phone {

	/** Starts Init on the first call; later calls start it again over the same in-memory RecordStore. */
	public static Object start() {
		// Headless.main runs only once per JVM; later starts relaunch Init, so record stores
		// written by earlier tests are still there.
		if (MIDletBridge.getMicroEmulator() == null) {
			Headless.main(new String[] {"Init"});
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		Object canvas = waitFor(() -> {
			Object c = shown();
			return c != null && c.getClass().getName().equals("MenuCanvas") && (Boolean) get(c, "initialized") ? c : null;
		}, 10000);
		return canvas;
	}

	/** Starts the game and goes on to the main menu, choosing the first language on a first start. */
	public static Object startToMenu() {
		Object menu = start();
		waitFor(() -> (Integer) get(menu, "state") >= 2 ? menu : null, 10000);
		// State 2 is the language list, shown only on a first start; SELECT takes its first entry.
		if ((Integer) get(menu, "state") == 2) {
			press("SELECT");
		}
		waitState(menu, 3);
		return menu;
	}

	/** From any screen back to the main menu, then down the menu to the item with the label. */
	public static void menuTo(Object menu, String label) {
		int state = (Integer) get(menu, "state");
		if (state != 3) {
			// The scores screen (7) is left with SELECT, every other screen with SOFT2.
			press(state == 7 ? "SELECT" : "SOFT2");
			waitState(menu, 3);
		}
		// At most 8 steps down; the assert then fails on a label that is not in the menu.
		for (int i = 0; i < 8 && !label.equals(get(menu, "menuLabel")); i++) {
			press("DOWN");
		}
		assertEquals(label, get(menu, "menuLabel"));
	}

	/** Starts a game of the mode (0..3) from the main menu's start item; returns the engine. */
	public static Object newGame(Object menu, int mode) {
		menuTo(menu, "Start");
		press("SELECT");
		// Pressing RIGHT mode times picks the mode on the start screen.
		press("RIGHT", mode);
		press("SELECT");
		Object engine = get(menu, "engine");
		waitFor(() -> (Boolean) get(engine, "started") ? engine : null, 5000);
		return engine;
	}

	/** Moves the game's cursor to a cell by the arrows, the short way round. */
	public static void moveTo(Object engine, int x, int y) {
		// The + 10 keeps the remainder non-negative. From 8 to 1: dx = 3, RIGHT three times
		// through the wrap. From 1 to 8: dx = 7, so LEFT 3. A distance of exactly 5 goes right.
		int dx = (x - (Integer) get(engine, "cursorX") + 10) % 10;
		press(dx <= 5 ? "RIGHT" : "LEFT", dx <= 5 ? dx : 10 - dx);
		int dy = (y - (Integer) get(engine, "cursorY") + 10) % 10;
		press(dy <= 5 ? "DOWN" : "UP", dy <= 5 ? dy : 10 - dy);
	}

	/** The displayable the phone shows. */
	public static Object shown() {
		return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Presses and releases a button (SOFT1, SOFT2, UP, DOWN, LEFT, RIGHT, SELECT, 0..9) and waits until the game took it. */
	public static void press(String name) {
		// The canvas is taken before the key, because the key may change what is shown; the fields
		// polled are those of the screen that got the key.
		Object canvas = shown();
		J2SEButton button = null;
		for (Iterator it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
			J2SEButton b = (J2SEButton) it.next();
			// An unknown name leaves button null.
			if (b.getName().equals(name)) {
				button = b;
			}
		}
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(button, (char) 0);
		input.buttonReleased(button, (char) 0);
		// First up to 150 ms for the key to be queued (pendingKey nonzero), then up to 5 s until
		// it is consumed and the game is no longer busy.
		long end = System.currentTimeMillis() + 150;
		while (System.currentTimeMillis() < end && (Integer) get(canvas, "pendingKey") == 0) {
			sleep(2);
		}
		waitFor(() -> (Integer) get(canvas, "pendingKey") == 0 && !(Boolean) get(canvas, "busy") ? canvas : null, 5000);
	}

	/** Presses a button several times. */
	public static void press(String name, int times) {
		for (int i = 0; i < times; i++) {
			press(name);
		}
	}

	/** Waits a frame or two, so that the game painted what the last key changed. */
	public static void frame() {
		sleep(250);
	}

	/** Waits until the canvas is in the given state (0 splash .. 7 scores). */
	public static void waitState(Object canvas, int state) {
		waitFor(() -> (Integer) get(canvas, "state") == state ? canvas : null, 10000);
	}

	/** Reads a field, also a private one, of the object or its superclasses. */
	public static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The colour of a pixel of what the phone's screen shows. */
	public static int pixel(int x, int y) {
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		int[] rgb = new int[1];
		((J2SEMutableImage) display.getDisplayImage()).getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** Whether two colours differ by at most a few steps in each channel (the art is JPEG). */
	public static boolean near(int a, int b) {
		for (int shift = 0; shift < 24; shift += 8) {
			// Tolerance is 8 per channel: 0x909090 is near 0x989898 but not 0x999999.
			if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > 8) {
				return false;
			}
		}
		return true;
	}

	private static Field field(Class c, String name) throws NoSuchFieldException {
		// The first declaration found walking upward wins, so a subclass field hides a superclass
		// field of the same name.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A condition that gives a value once it holds, null before. */
	public interface Check {
		Object value();
	}

	/** Waits for the condition and returns its value; fails after the time. */
	public static Object waitFor(Check check, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			Object v = check.value();
			if (v != null) {
				return v;
			}
			// The check always runs at least once, even with ms = 0.
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private Phone() {
	}
}
