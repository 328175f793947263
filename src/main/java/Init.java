import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

final public class Init extends MIDlet {

	/** User interface, created once */
	private MenuCanvas canvas=null;

	/** Starts or resumes the application */
	final public void startApp() {
	// startApp comes again after a pause: keep the running canvas
		if (canvas==null) {
			canvas=new MenuCanvas(this, Display.getDisplay(this));
		}
	}

	/** Handles application pause */
	final public void pauseApp() {
	}

	/** Handles application exit */
	final public void destroyApp(boolean unconditional) {
	}
}
