import javax.microedition.lcdui.Canvas;

final public class KeyHandler {

	/** Soft keys of the device: left selects, right goes back */
	public static final int KEY_SELECT=-6;
	public static final int KEY_BACK=-7;

	/** Key that flags a cell in a game: the left soft key, no game action */
	public static final int FIRE_KEY=KEY_SELECT;
	public static final int KEY_SELECT_ALT=FIRE_KEY;

	/** Canvas that maps key codes to game actions */
	private Canvas canvas=null;

	/** Class constructor */
	public KeyHandler(Canvas canvas) {
		this.canvas=canvas;
	}

	/** Checks the game action of a key code, or the digit that stands for it */
	final private boolean isAction(int code, int action, int digit) {
		return canvas.getGameAction(code)==action || code==digit;
	}

	/** Checks for up key */
	final public boolean isUp(int code) {
		return isAction(code, Canvas.UP, Canvas.KEY_NUM2);
	}

	/** Checks for down key */
	final public boolean isDown(int code) {
		return isAction(code, Canvas.DOWN, Canvas.KEY_NUM8);
	}

	/** Checks for left key */
	final public boolean isLeft(int code) {
		return isAction(code, Canvas.LEFT, Canvas.KEY_NUM4);
	}

	/** Checks for right key */
	final public boolean isRight(int code) {
		return isAction(code, Canvas.RIGHT, Canvas.KEY_NUM6);
	}

	/** Checks for select key */
	final public boolean isSelect(int code) {
		return isAction(code, Canvas.FIRE, Canvas.KEY_NUM5);
	}

	/** Checks for fire key, the same rule as select */
	final public boolean isFire(int code) {
		return isSelect(code);
	}
}
