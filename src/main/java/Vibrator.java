import javax.microedition.lcdui.Display;

final public class Vibrator {

	/** Display that vibrates */
	private Display display=null;

	/** Vibration disabled flag */
	public boolean disabled=false;

	/** Class constructor */
	public Vibrator(Display display) {
		this.display=display;
	}

	/** Vibrates for the given time unless disabled */
	final public void vibrate(int ms) {
		if (!disabled) {
			display.vibrate(ms);
		}
	}
}
