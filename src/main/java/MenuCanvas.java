import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

final public class MenuCanvas extends GameCanvas implements Runnable, CommandListener {

	/** MIDlet */
	private Init midlet=null;
	
	/** Engine */
	private MinesweeperCanvas engine=null;

	/** Last pressed key */
	private int pendingKey = 0; // last pressed key
	
	/** Main thread */
	private Thread thread=null;

	/** Menu fonts */
	private Font menuFont=null; // menu font
	private Font uiFont=null; // user interface font

	private int fontHeight=0; // uiFont.getHeight()
	private int spaceWidth=0; // uiFont.charWidth(' ')
	private int menuWidth=0; // uiFont.stringWidth(menu)
	private int okWidth=0;
	private int cancelWidth=0;

	/** Game double buffering */
	public Image backBuffer=null; // game offscreen buffer
	public Graphics backGraphics=null; // game offscreen graphics

	/** Game scores */
	public ScoreTable[] scoreTables=null;
	public ScoreTable currentScores=null;

	/** Game controls */
	public KeyHandler keys=null;

	/** Sound FX */
	public SoundPool sound=null;

	/** Vibrator */
	public Vibrator vibrator=null;

	/** Localization */
	public Language language=null;

	/** Help page */
	private HelpPage helpPage=null;

	/** Current display */
	private Display display=null;

	/** Previous window */
	private Displayable previousDisplayable=null;

	/** Display dimensions */
	public int screenWidth;
	public int screenHeight;

	/** Menu refresh rate */
	private int frameDelay=100; // menu refresh rate (ms)

	/** Loading progress */
	private int loadPercent=0;
	private String loadMessage=null;

	/** Selected language */
	private int selected=0;

	/** Language of the laid out help page */
	private int lastSelected=-1;

	/** Previously displayed selected index */
	private int lastDrawn=0; // previously displayed index

	/** Language selection list properties */
	private int listOffsetY=0;
	private int itemGap=-1;

	/** Arrow indicators colorpack */
	private int colors[]={0x202020, 0x404040, 0x606060, 0x808080, 0xA0A0A0, 0xC0C0C0, 0xE0E0E0, 0xF0F0F0, 0xFFFFFF, 0xF0F0F0, 0xE0E0E0, 0xC0C0C0, 0xA0A0A0, 0x808080, 0x606060, 0x404040};

	/** Help page */
	private int lastHelpScroll=-1;
	private boolean helpRendered=false;

	/** Game Logo */
	public Image logo=null;

	/** Logo position */
	public int logoX=0;
	public int logoY=0;

	/** Main menu index */
	private int menuLevel=0;
	private int menuIndex=1;
	private int modeIndex=0;

	/** Saved mode index */
	private int savedMode=0;

	/** Last score index */
	private int scoreIndex=0;

	/** Menu entry label */
	private String menuLabel=null;

	/** Blend colors */
	private int selectColors[]={0x202020, 0x404040, 0x606060, 0x808080, 0xA0A0A0, 0xC0C0C0, 0xE0E0E0, 0xF0F0F0, 0xFFFFFF, 0xF0F0F0, 0xE0E0E0, 0xC0C0C0, 0xA0A0A0, 0x808080, 0x606060, 0x404040};

	/** Menu label position */
	private int menuY=0;

	/** Commands */
	private String menuCommandLabel=null;
	private String okLabel=null;
	private String cancelLabel=null;
	private Command startCommand=null;
	private Command okCommand=null;
	private Command cancelCommand=null;

	/** Arrow spacing */
	private int charGap=0;
	private int charCount=0;

	/** Painting offsets */
	private int arrowShift=0; // arrow position
	private int textX=0;
	private int textY=0;

	/** Color cycle phase */
	private int arrowPhase=0; // arrow color

	/** Menu entry */
	private String textLine=null;

	/** MIDlet state */
	private int state=0;

	/** Initialization status flag */
	private boolean initialized=false;

	/** Currently painting flag */
	private boolean painting=false;

	/** Game paused flag */
	private boolean paused=false;

	/** Sound disabled flag */
	private boolean soundOff=false;
	private boolean vibraOff=false;

	/** Game can be resumed flag */
	private boolean canResume=false;

	/** Configuration loaded flag */
	private boolean hasConfig=false;

	/** Background painted flag */
	private boolean backgroundDirty=true;

	/** "Wait" dialog flag */
	private boolean showWait=false;

	/** Busy and display dirty flags */
	public boolean busy=true;
	public boolean dirty=true;

	/** Main menu needs update */
	private boolean listDirty=true; // display menu list

	/** Preloaded game images */
	private Image splashImage=null;
	private Image progressImage=null;

	/** Loading started at */
	private long splashStart=0;

	/** Boot sound */
	private int soundId=-1;

	/** Application intro image */
	private Image introImage=null;

	/** Application intro started at */
	private long introStart=0;

	/** Title font */
	private Font largeFont=null;

	/** Background image */
	private Image background=null;

	/** Game mode title */
	private String modeTitle=null;

	/** Conversion buffer */
	private StringBuffer[] scoreLines=null;

	/** Scores colour cycle */
	private int pulseColors[]={0x202020, 0x404040, 0x606060, 0x808080, 0xA0A0A0, 0xC0C0C0, 0xE0E0E0, 0xF0F0F0, 0xFFFFFF, 0xF0F0F0, 0xE0E0E0, 0xC0C0C0, 0xA0A0A0, 0x808080, 0x606060, 0x404040};

	/** Title positions */
	private int modeTitleX=0;
	private int modeTitleEnd=0;

	/** Color cycle phase */
	private int colorPhase=0; // color cycle phase

	/** Scores list painting properties */
	private int scoreWidth=0;
	private int listHeight=0;
	private int scrollY=-1;
	private int scrollDir=0;
	private int lineHeight=0;
	private int scoreX=0;
	private int listTop=0;
	private int viewHeight=0;
	private int lineLength=0;
	private int timeWidth=0;

	/** Score submitted flag */
	private boolean submitRequested=false;
	private boolean saveRequested=false;

	/** Cursor refresh parameters */
	private boolean redrawCursor=true;

	/** Alphabet */
	private String charset=null;

	/** Name entry form */
	private String scoreTitle=null;
	private String scoreMessage=null;
	private String playerName="";

	/** Name entry font */
	private Font textFont=null;

	/** Title position */
	private int titleX=0;
	private int messageX=0;

	/** Entry name properties */
	private int cursorPos=0;
	private int charIndex=0;
	private int titleY=0;
	private int messageY=0;
	private int newScore=0;
	private char[] nameChars=null;

	/** Cell dimensions */
	private int cellWidth=0;
	private int textHeight=0;
	private int cellGap=0;

	/** Cursor position */
	private int nameStartX=0;
	private int cursorY=0;
	private int evenCellWidth=0;
	private int blinkPhase=0;

	/** Menu position */
	public int menuX=0;
	public int menuLabelY=0;

	/** Class constructor */
	public MenuCanvas(Init midlet, Display display) {
	// initialize canvas
		super(false);

	// enter fullscreen mode
		setFullScreenMode(true);

	// set references
		this.midlet=midlet;
		this.display=display;

	// save back reference
		previousDisplayable=this.display.getCurrent();

	// show this canvas
		this.display.setCurrent(this);

	// load preloaded images
		this.splashImage=loadImage("/de1.png");
		this.progressImage=loadImage("/de2.png");

	// name entry buffer
		nameChars=new char[5];
	
	// setup the engine
		engine=new MinesweeperCanvas(this);

	// run garbage collector
		System.gc();

	// start rendering thread
		thread=new Thread(this);
		thread.start();
	}

	/** Starts user interface */
	public final void run() {
	// set up timing parameters
		long time=0;

	// get graphics context
		Graphics g=getGraphics();

	// paint loading screen
		repaint();

	// get screen dimensions
		screenWidth=getWidth();
		screenHeight=getHeight();
		// Cleared only once the screen size is known. Until then takeFlag refuses, so any paint
		// falls back to super.paint.
		busy=false;

	// load resources
		loadResources();

	// initialize menu start position
		menuX=screenWidth;
		// Starts the soft key label off-screen; setState(5) computes its real position.
		menuLabelY=screenHeight;

	// switch to the main loop
		while (thread!=null) {
		// mark starting time
			time=System.currentTimeMillis();

		// process pending keyboard event
			processKey();

		// run engine logic
			engine.tick();

		// paint everything
			paint(g);

		// handle refresh rate
		if (((time=(System.currentTimeMillis()-time))<frameDelay)) {
			// time now holds the frame's duration. For example, 30 ms at a 100 ms delay sleeps 70
			// ms. Slower frames do not sleep.
			try {
				Thread.sleep(frameDelay-time);
			} catch (Exception e) {}
		}
		}
	}

	/** Initializes user interface */
	final private void loadResources() {
	// check initialization status
		if (initialized)
			return;

	// initialize fonts
		uiFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		spaceWidth=uiFont.charWidth(' ');
		fontHeight=uiFont.getHeight();

		// Both dimensions must exceed a threshold: above 230 large, above 120 medium, otherwise
		// small fonts.
		if (screenHeight>120 && screenWidth>120) {
		if (screenHeight>230 && screenWidth>230) {
			menuFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			largeFont=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
			textFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		} else {
			menuFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			largeFont=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			textFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		}
		} else {
			menuFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			largeFont=Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			textFont=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}

	// loading configuration
		setProgress(0, "[init Menu]");
		hasConfig=loadConfig();

	// initialize sound
		setProgress(5, "[init Menu]");
		// One slot for the boot sound plus the engine's own sounds.
		sound = new SoundPool(1 // boot sound
				 + engine.soundCount // game sounds
			    );
		if (hasConfig && soundOff) {
			sound.setMuted(true);
		}

		setProgress(10, "[init Menu]");
		// Equivalent to "no config or sound on", so the boot sound also plays on the first run.
		if (!hasConfig || (hasConfig && !soundOff)) {
			soundId=sound.addSource("/de.wav");
			sound.play(soundId, 1);
		}

	// initialize device capabilities
		setProgress(engine.menuLoadPercent*15/100, "[init Device]");
		vibrator=new Vibrator(display);

		if (hasConfig && vibraOff) {
			vibrator.disabled=true;
		}

		// Steps are scaled by engine.menuLoadPercent. For example, at 60 the 15% step is 9, which
		// is below the earlier 10 and therefore ignored.
		setProgress(engine.menuLoadPercent*20/100, "[init Device]");
		setProgress(engine.menuLoadPercent*25/100, "[init Device]");

	// setup controls
		keys=new KeyHandler(this);

	// loading scores
		setProgress(engine.menuLoadPercent*30/100, "[reading Scores]");
		// One table per mode, indexes 0..3, matching the four playable modes.
		scoreTables=new ScoreTable[3+1];
		for (int i=0; i<scoreTables.length; i++) {
			scoreTables[i]=new ScoreTable("GameScores"+i, 10);
		}

		currentScores=scoreTables[0];

		setProgress(engine.menuLoadPercent*40/100, "[reading Scores]");
		for (int i=0; i<scoreTables.length; i++) {
			// currentScores is pointed at each empty table before engine.setupScores runs. After
			// the loop it may point at the last empty table rather than table 0.
			if (scoreTables[i].count()==0) {
				setProgress(engine.menuLoadPercent*50/100, "[init Scores]");
				currentScores=scoreTables[i];
				engine.setupScores(i);
			}
		}

	// initialize language settings
		setProgress(engine.menuLoadPercent*60/100, "[loading Language]");
		language=new Language("t");

		setProgress(engine.menuLoadPercent*70/100, "[loading Language]");
		// A stored index outside the loaded list is not applied; advance then sends the player to
		// the language screen.
		if (hasConfig && selected<language.count()) {
			language.select((String)language.names.elementAt(selected));
		}

	// create help page
		helpPage=new HelpPage();

	// load images
		setProgress(engine.menuLoadPercent*80/100, "[loading Images]");
		logo=loadImage("/m.jpg");
		background=logo;

		setProgress(engine.menuLoadPercent*90/100, "[loading Images]");
		introImage=loadImage("/v.jpg");

		setProgress(engine.menuLoadPercent, "[loading Images]");

	// default to logo
		if (background==null)
			background=loadImage("/m.jpg");

	// initialize double buffering
		backBuffer=Image.createImage(screenWidth, screenHeight);
		backGraphics=backBuffer.getGraphics();

	// initialize game
		engine.initGame();

	// initialize menu
		charGap=menuFont.charWidth('>');
		// Uses the wider of '>' and '<' so both arrow rows step evenly.
		if (charGap<menuFont.charWidth('<')) {
			charGap=menuFont.charWidth('<');
		}

	// register commands
		setCommandListener(this);

	// mark loading as finished
		setProgress(100, "");

	// run the garbage collector
		System.gc();

	// save start time
		splashStart=System.currentTimeMillis();

		// Also gates onSplashKey: keys pressed before loading is finished are ignored.
		initialized=true;
	}

	/** Loads configuration record */
	final private boolean loadConfig() {
		DataInputStream input=null;
		ByteArrayInputStream byteStream=null;
		RecordStore database=null;
		int records=0;
		boolean loaded=false;

		try {
			database=RecordStore.openRecordStore("GameConfig", true);
			records=database.getNumRecords();
		} catch (Exception e) {
			// The fields keep their defaults when the store cannot be opened.
			return false;
		}

		if (records!=0) {
			try {
			// read configuration
				input=new DataInputStream((byteStream=new ByteArrayInputStream(database.getRecord(1))));

				// The record layout is int language index, sound-off flag, vibration-off flag,
				// then UTF player name, in the same order saveConfig writes it. Record ID 1 is the
				// single record in a freshly created store.
				selected=input.readInt();
				soundOff=input.readBoolean();
				vibraOff=input.readBoolean();
				playerName=input.readUTF();

				input=null;
				byteStream=null;

				loaded=true;
			} catch (Exception e) {
				// Fields read before the failure keep their new values, but false is returned, so
				// callers treat the configuration as absent.
				input=null;
				byteStream=null;
			}
		}

		try {
			database.closeRecordStore();
		} catch (Exception e) {}

		return loaded;
	}

	/** Saves configuration record */
	final private void saveConfig() {
		ByteArrayOutputStream byteStream=null;
		DataOutputStream output=null;
		RecordStore database=null;
		boolean error=false;

		try {
			// The whole store is dropped and recreated so the one record written below gets ID 1,
			// which loadConfig reads.
			RecordStore.deleteRecordStore("GameConfig");
		} catch (Exception e) {}

		try {
			database=RecordStore.openRecordStore("GameConfig", true);
		} catch (Exception e) {
			return;
		}

		output=new DataOutputStream((byteStream=new ByteArrayOutputStream()));

		try {
			output.writeInt(selected);
			output.writeBoolean(soundOff);
			output.writeBoolean(vibraOff);
			output.writeUTF(playerName);
		} catch (Exception e) {
			error=true;
		}

		// If writing the stream fails, the store stays empty and the next loadConfig returns
		// false.
		if (!error) {
			byte[] data=byteStream.toByteArray();
			try {
				database.addRecord(data, 0, data.length);
			} catch (Exception e) {}
			data=null;
		}

		output=null;
		byteStream=null;

		try {
			database.closeRecordStore();
		} catch (Exception e) {}
		return;
	}

	/** Exits the application */
	final public void quit() {
		sound.stop(0);
		display.setCurrent(previousDisplayable);
		// Ends the run loop after the current frame.
		thread=null;
		midlet.notifyDestroyed();
	}

	/** Tries to load a graphical resource */
	final public Image loadImage(String res) {
		Image img=null;

		// The exact name is tried first, then with ".jpg", then with ".png" appended. null is
		// returned if all three fail.
		try {
			img=Image.createImage(res);
		} catch (Exception e) {
			try {
				img=Image.createImage(res+".jpg");
			} catch (Exception e1) {
				try {
					img=Image.createImage(res+".png");
				} catch (Exception e2) {
					return null;
				}
			}
		}

		return img;
	}

	/** Sets loading percentage and repaints the screen */
	final public void setProgress(int percent, String message) {
	// check if we need to update
		if (percent<=loadPercent)
			return;

	// update meter
		if (percent>100) percent=100;
		// Progress only rises. setProgress(0) at start is dropped, and the message changes only
		// together with a higher value.
		loadPercent=percent;
		loadMessage=message;

	// repaint
		repaint();
	}

	/** Handles resize event */
	final public void sizeChanged(int w, int h) {
		screenWidth=w;
		screenHeight=h;
		dirty=true;
		backgroundDirty=true;

		// The old buffer contents are lost; backgroundDirty forces the next screen to redraw them.
		backBuffer=Image.createImage(screenWidth, screenHeight);
		backGraphics=backBuffer.getGraphics();

		System.gc();
	}

	/** Handles pause keypress */
	final public void commandAction(Command command, Displayable screen) {
		if (command==startCommand || command==cancelCommand) {
			// Menu and cancel both return to the main menu. A running game is paused first.
			if (state==5) {
				engine.pause();
			}

			setState(3);
		}

		// Only flags the request; drawNameEntry performs the save over the next two paints.
		if (command==okCommand && state==6) {
			submitRequested=true;
		}
	}

	/** Starts game */
	final public void startMode() {
	// start the game
		savedMode=modeIndex;
		// savedMode selects the table for this game's result and for the score list shown
		// afterwards.
		scoreIndex=savedMode;
		currentScores=scoreTables[scoreIndex];
		engine.startGame(modeIndex);
		setState(5);

		paused=false;
		canResume=true;
	}

	/** Checks if score can be submitted */
	final public void submitScore(boolean complete, int score) {
	// set state
		canResume=false;

		if (complete) {
		// check score
			if (currentScores.rankFor(score)!=0) {
				cursorPos=0;

				// A null charset makes drawNameEntry reload strings, recompute layout and refill
				// the cells from the saved name.
				charset=null;
				saveRequested=false;
				submitRequested=false;

				newScore=score;
				setState(6);
				return;
			}

			setState(7);
		} else {
			setState(3);
		}
	}

	/** Updates commands */
	final private void updateCommands(int newState) {
		// The game screen gets a fresh menu command. Name entry swaps it for OK and cancel. States
		// 3 and 7 remove all three, and other states leave commands unchanged.
		if (newState==5) {
		// remove start command if any
			if (startCommand!=null) {
				removeCommand(startCommand);
			}

		// menu command
			startCommand=new Command(menuCommandLabel, Command.EXIT, 1);
			addCommand(startCommand);
		}

		if (newState==6) {
		// remove start command if any
			if (startCommand!=null) {
				removeCommand(startCommand);
			}

		// ok command
			okCommand=new Command(okLabel, Command.EXIT, 1);
			addCommand(okCommand);

		// cancel command
			cancelCommand=new Command(cancelLabel, Command.BACK, 1);
			addCommand(cancelCommand);
		}

	// remove page specific commands
		if (newState==3 || newState==7) {
			if (startCommand!=null)
				removeCommand(startCommand);

			if (okCommand!=null)
				removeCommand(okCommand);

			if (cancelCommand!=null)
				removeCommand(cancelCommand);
		}
	}

	/** Sets current state */
	final private void setState(int newState) {
	// check if state really has changed
		if (state==newState)
			return;

	// mark background for repaint
		backgroundDirty=true;

	// update global objects
		if (newState==5) {
		// update commands
			menuCommandLabel=language.get("menu");
			menuWidth=uiFont.stringWidth(menuCommandLabel);

			// The label box is right-aligned with one space of padding; drawCommands uses these
			// cached values.
			menuX=screenWidth-menuWidth-spaceWidth;
			menuLabelY=screenHeight-fontHeight;
		}

		if (newState==6) {
			okLabel=language.get("menu_ok");
			cancelLabel=language.get("menu_cancel");
			okWidth=uiFont.stringWidth(okLabel);
			cancelWidth=uiFont.stringWidth(cancelLabel);
		}

	// show scores of the last played mode
		if (newState==7) {
			// After a game the list opens on the table of the mode just played.
			scoreIndex=savedMode;
			currentScores=scoreTables[scoreIndex];
		}

	// update command object
		if (KeyHandler.KEY_BACK==0) {
			// Soft key commands are used only when KeyHandler has no back key code.
			updateCommands(newState);
		}

	// initialize list if necessary
		if (newState==3) { // main menu
			listDirty=true;
		}

	// score menu
		if (newState==7) { // highscores
			scoreLines=null;
		}

	// set new state
		state=newState;

	// mark screen as dirty
		dirty=true;

		// The game runs at the engine's rate, every other screen at 100 ms.
		if (state==5) {
			frameDelay=engine.frameDelay;
		} else {
			frameDelay=100;
		}

	// run garbage collector
		System.gc();
	}

	/** Handles app switched off */
	final public void hideNotify() {
	// pause if necessary
		if (state==5 && !paused) {
			engine.pause();
			paused=true;
		}
	}

	/** Handles app reactivation */
	final public void showNotify() {
	// mark screen as dirty
		dirty=true;

	// pause if necessary
		if (state==5) {
			// On return to the foreground, a game is paused if needed and the main menu is shown,
			// where resume is offered.
			if (!paused) {
				engine.pause();
				paused=true;
			}

			setState(3);
		}
	}

	/** Sets the painting or the busy flag unless one of them is set; the system's thread calls paint too */
	final private synchronized boolean takeFlag(boolean paint) {
		if (painting || busy)
			return false;

		if (paint) {
			painting=true;
		} else {
			busy=true;
		}
		return true;
	}

	/** Paints everything */
	final public void paint(Graphics g) {
	// skip while busy or while the other thread paints
		if (!takeFlag(true)) {
			// GameCanvas.paint shows the last flushed off-screen buffer, so a skipped frame still
			// leaves a picture on screen.
			super.paint(g);
			return;
		}

	// paint current screen
		long time=System.currentTimeMillis();
		// Draws into the GameCanvas off-screen buffer; nothing is visible until flushGraphics.
		Graphics vg=getGraphics();

	// set default font
		if (menuFont!=null)
			vg.setFont(menuFont);

	// reset the clip
		vg.setClip(0, 0, screenWidth, screenHeight);

	// paint current screen
		switch(state) {
			// States: 0 splash, 1 intro, 2 language, 3 main menu, 4 help, 5 game, 6 name entry, 7
			// scores. processKey dispatches on the same values.
			case 0: { // splash
				drawSplash(vg);
			} break; // splash
			case 1: { // intro
				drawIntro(vg);
			} break; // intro
			case 2: { // language
				drawLanguages(vg);
			} break; // language
			case 3: { // main
				drawMainMenu(vg);
			} break; // main menu
			case 4: { // help
				drawHelp(vg);
			} break; // help
			case 5: { // engine
				drawGame(vg);
			} break; // engine
			case 6: { // score
				drawNameEntry(vg);
				drawCommands(vg);
			} break; // enter name
			case 7: { // scores
				drawScores(vg);
			}
		}

		flushGraphics();
		painting=false;
	}

	/** Draws soft key labels */
	final private void drawCommands(Graphics g) {
		int dx=0;
		int dy=0; // canvas offset
		int rightWidth=0;

	// menu soft key
		if (state==5) {
			g.setFont(uiFont);
			g.setColor(0xFF0000);

			g.fillRoundRect(menuX, menuLabelY, menuWidth+spaceWidth, fontHeight, 5, 5);
			g.setColor(0xFFFFFF);

			g.drawString(menuCommandLabel, dx+screenWidth-menuWidth-spaceWidth/2, dy-1+screenHeight-fontHeight, Graphics.TOP|Graphics.LEFT);
		}

	// ok and cancel soft keys
		if (state==6) {
			// Both soft key boxes use the wider label plus a space so they match. OK goes left,
			// cancel right.
			rightWidth=cancelWidth>okWidth? cancelWidth+spaceWidth : okWidth+spaceWidth;

			g.setFont(uiFont);
			g.setColor(0xFF0000);
			g.fillRoundRect(screenWidth-rightWidth, screenHeight-fontHeight, rightWidth, fontHeight, 5, 5);

			g.setColor(0xFFFFFF);
			g.drawString(cancelLabel, dx+screenWidth-rightWidth+(rightWidth-cancelWidth)/2, dy-1+screenHeight-fontHeight, Graphics.TOP|Graphics.LEFT);

			g.setColor(0xFF0000);
			g.fillRoundRect(dx, dy+screenHeight-fontHeight, rightWidth, fontHeight, 5, 5);

			g.setColor(0xFFFFFF);
			g.drawString(okLabel, dx+(rightWidth-okWidth)/2, dy-1+screenHeight-fontHeight, Graphics.TOP|Graphics.LEFT);
		}
	}

	/** Draws game engine */
	final private void drawGame(Graphics g) {
	// draw engine
		boolean repaint=engine.render(g, dirty);

	// repaint soft keys
		if (repaint || dirty) {
			drawCommands(g);
		}

		dirty=false;
		frameDelay=engine.frameDelay;
	}

	/** Draws splash screen */
	final private void drawSplash(Graphics g) {
	// check timeout
		if (splashStart!=0 && splashStart+1000<System.currentTimeMillis()) {
			// Times out only after loading has set splashStart, so the splash stays at least one
			// second after loading finishes.
			advance();
			return;
		}

	// clear the background
		if (dirty) {
			dirty=false;
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

	// draw preloaded images
		if (splashImage!=null) {
			// Logo, a 3 px gap and the progress image are centred as one block.
			g.drawImage(splashImage, (screenWidth-splashImage.getWidth())/2, (screenHeight-(splashImage.getHeight()+progressImage.getHeight()+3))/2, Graphics.TOP|Graphics.LEFT);
		}

		if (progressImage!=null && loadPercent!=0) {
			// The clip reveals the progress image from its centre outward. For example, an 80 px
			// image at 50% shows its middle 40 px.
			g.setClip((screenWidth-(progressImage.getWidth()*loadPercent/100))/2, (screenHeight-(splashImage.getHeight()+progressImage.getHeight()+3))/2+splashImage.getHeight()+3, progressImage.getWidth()*loadPercent/100, progressImage.getHeight());
			g.drawImage(progressImage, (screenWidth-progressImage.getWidth())/2, (screenHeight-(splashImage.getHeight()+progressImage.getHeight()+3))/2+splashImage.getHeight()+3, Graphics.TOP|Graphics.LEFT);
		}

	// print loading message
		g.setClip(0, 0, screenWidth, screenHeight);
		if (loadMessage!=null) {
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			g.setColor(0xFFFFFF);
			// Clears a strip 10 px above the bottom so a shorter message does not leave old text
			// behind.
			g.fillRect(0, screenHeight-g.getFont().getHeight()-10, screenWidth, g.getFont().getHeight());

			g.setColor(0x000000);
			g.drawString(loadMessage, (screenWidth-g.getFont().stringWidth(loadMessage))/2, screenHeight-g.getFont().getHeight()-10, Graphics.TOP|Graphics.LEFT);
		}
	}

	/** Draws application intro screen */
	final private void drawIntro(Graphics g) {
	// check timeout
		if (introImage!=null && (introStart==0 || introStart+2000>=System.currentTimeMillis())) {
		// draw the image
			if (dirty) {
				dirty=false;
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}

			g.drawImage(introImage, (screenWidth-introImage.getWidth())/2, (screenHeight-introImage.getHeight())/2, Graphics.TOP|Graphics.LEFT);
		} else {
			skipIntro();
		}
	}

	/** Draws wallpaper & language list */
	final private void drawLanguages(Graphics g) {
	// check if we need to draw
		Font font=g.getFont();
		int fontHeight=font.getHeight();

		if (showWait) {
		// show 'wait' dialog
			showWait=false;

			// Drawn once. onLanguageKey flushes it directly so it shows while the language loads
			// and the configuration is saved.
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xFFFFFF);
			String wait=language.get("wait");
			g.drawString(wait, (screenWidth-g.getFont().stringWidth(wait))/2, (screenHeight-g.getFont().getHeight())/2, Graphics.TOP|Graphics.LEFT);
			return;
		}

		// The list is redrawn only on a change, but the arrows animate every frame.
		if (dirty || selected!=lastDrawn) {
			int lcount=language.count();
			Vector langNames=language.names;

			lastDrawn=selected;
			dirty=false;

		// compute list layout
			if (itemGap<0) {
				// Computed once, since itemGap starts at -1. The leftover height is spread over
				// the gaps and clamped to 0..fontHeight. For example, height 160, font 16, 4
				// languages: (160-64)/3=32, clamped to 16.
				itemGap=(screenHeight-fontHeight*lcount)/(lcount-1);

				if (itemGap>fontHeight) {
					itemGap=fontHeight;
				} else if (itemGap<0) {
					itemGap=0;
				}

				// Centres the block vertically. Continuing the example: (160-64-48)/2=24.
				listOffsetY=(screenHeight-fontHeight*lcount-(lcount-1)*itemGap)/2;

				if (listOffsetY<0) {
					listOffsetY=0;
				}
			}

		// clear background
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xFFFFFF);

			for (int i=0; i<lcount; i++) {
			// get current text
				String str=(String)langNames.elementAt(i);

				// The selected entry is not drawn in this loop; only its position is stored, and
				// drawArrows draws it with colour cycling every frame.
				if (i==selected) {
				// draw language
					textX=(screenWidth-font.stringWidth(str))/2;
					textY=listOffsetY+i*(fontHeight+itemGap);

				// update arrows
					charCount=textX/charGap+1;
					// Enough arrows to reach the left screen edge.
					textLine=str; // menu entry

				// next entry
					continue;
				}

			// draw other languages
				g.setColor(0x202020);
				g.drawString(str, (screenWidth-font.stringWidth(str))/2-1, listOffsetY+i*(fontHeight+itemGap)-1, Graphics.TOP|Graphics.LEFT);

				g.setColor(0xFFFFFF);
				g.drawString(str, (screenWidth-font.stringWidth(str))/2, listOffsetY+i*(fontHeight+itemGap), Graphics.TOP|Graphics.LEFT);
			}
		}

		drawArrows(g, colors, -1, 0x202020, false);
	}

	/** Updates menu label */
	final private void updateMenuLabel() {
		dirty=true;

		if (menuLevel==0) { // main menu
			switch(menuIndex) {
				case 0:{ // resume
					if (canResume) {
						menuLabel=language.get("menu_resume");
						break;
					} else {
						// With no game to resume, the label and index both fall through to start.
						menuIndex=1;
			// fall through case 1
					}
				}
				case 1: { // start
					menuLabel=language.get("menu_start");
				} break;
				case 2: { // help
					menuLabel=language.get("menu_help");
				} break;
				case 3: { // sound
					menuLabel=language.get("menu_sound")+" "+(soundOff?language.get("off"):language.get("on"));
				} break;
				case 4: { // vibration
					menuLabel=language.get("menu_vibra")+" "+(vibraOff?language.get("off"):language.get("on"));
				} break;
				case 5: { // scores
					menuLabel=language.get("menu_scores");
				} break;
				case 6: { // language
					menuLabel=language.get("menu_language");
				} break;
				case 7: { // exit
					menuLabel=language.get("menu_quit");
				}
			}

			return;
		}

		if (menuLevel==1) { // mode menu
			// Mode indexes 0..3 are playable modes; 4 is the back entry.
			if (modeIndex<4) {
				menuLabel=language.get("menu_mode_"+modeIndex);
			} else {
				menuLabel=language.get("menu_back"); // go back
			}
			return;
		}
	}

	/** Draws cycled color arrows */
	final private void drawArrows(Graphics g, int[] colors, int checkColor, int backColor, boolean right) {
		// The text colour phase advances one step per call, which makes the gradient run along the
		// arrows frame by frame.
		int offset=arrowPhase;
		// Left arrows end one and a half gaps before the text. For example, textX 40, charGap 8
		// and charCount 6 give start -20: arrows at -20..20 plus shift, leaving 12 px before the
		// text.
		int start=textX-charGap-charGap/2-charCount*charGap;

		if (++arrowPhase>=colors.length)
			arrowPhase=0;

		// arrowShift slides every arrow one pixel per frame within one charGap, so the wrap is
		// invisible. right=true moves the left row rightwards and the right row leftwards.
		if (right) {
			if (++arrowShift>=charGap)
				arrowShift=0;
		} else {
			if (--arrowShift<0)
				arrowShift=charGap-1;
		}

		for (int i=0; i<charCount; i++) {
			if (right) { // right arrow
				if (--offset<0)
					offset=colors.length-1;

				g.setColor(colors[offset]);
				g.drawChar('>', start+i*charGap+arrowShift, textY, Graphics.TOP|Graphics.LEFT);
			} else { // left arrow
				if (++offset>=colors.length)
					offset=0;

				g.setColor(colors[offset]);
				g.drawChar('<', start+i*charGap+arrowShift, textY, Graphics.TOP|Graphics.LEFT);
			}
		}

		if (backColor!=-1) {
			g.setColor(backColor); // shadow
			g.drawString(textLine, textX-1, textY-1, Graphics.LEFT|Graphics.TOP);
		}

		// With checkColor -1 the text takes the colour that follows the last left arrow. With
		// backColor -1 no shadow is drawn.
		if (checkColor!=-1) {
			g.setColor(checkColor); // text
		} else {
			g.setColor(colors[offset]);
		}

		g.drawString(textLine, textX, textY, Graphics.LEFT|Graphics.TOP);

		// Mirror of the left row: for a 176 px screen and textX 40, the text ends at 136 and the
		// first right arrow sits at 148, the same 12 px gap. The offset carries on from the left
		// row so the gradient continues.
		start=screenWidth-textX+charGap+charGap/2;

		for (int i=0; i<charCount; i++) {
			if (right) { // right arrow
				g.setColor(colors[offset]);
				g.drawChar('<', start+i*charGap-arrowShift, textY, Graphics.TOP|Graphics.LEFT);
				if (++offset>=colors.length)
					offset=0;
			} else { // left arrow
				g.setColor(colors[offset]);
				g.drawChar('>', start+i*charGap-arrowShift, textY, Graphics.TOP|Graphics.LEFT);
				if (--offset<0)
					offset=colors.length-1;
			}
		}
	}

	/** Draws major menu */
	final private void drawMainMenu(Graphics g) {
	// check if we're dirty
		if (!listDirty && !dirty && menuLabel!=null) {
			// Fast path: nothing changed, so only the engine layer and the animated arrows are
			// redrawn.
			engine.drawSplash(g, dirty, textY);
			g.setClip(0, 0, screenWidth, screenHeight);

			dirty=false;
			drawArrows(g, selectColors, 0xFFFFFF, 0x202020, true);
			return;
		}

		// The back buffer holds the black fill and centred logo; it is rebuilt only when flagged.
		if (backgroundDirty) {
			backgroundDirty=false;

		// clear the background
			backGraphics.setColor(0x000000);
			backGraphics.fillRect(0, 0, screenWidth, screenHeight);

		// draw background image
			if (logo!=null) {
				logoX=(screenWidth-logo.getWidth())/2;
				logoY=(screenHeight-logo.getHeight())/2;
				backGraphics.drawImage(logo, logoX, logoY, Graphics.LEFT|Graphics.TOP);
			}
		}

		updateMenuLabel();

	// avoid painting twice
		dirty=true;
		listDirty=false;

	// draw new title
		if (menuY==0) {
			// Computed once: the label sits on the bottom font row of the logo, clamped to the
			// screen. For example, screen 208, logo 160, font 20: 24+160-20=164.
			if (logo!=null) {
				menuY=(screenHeight-logo.getHeight())/2+logo.getHeight()-g.getFont().getHeight();
			} else {
				menuY=screenHeight-g.getFont().getHeight();
			}

			if (menuY+g.getFont().getHeight()>screenHeight) {
				menuY=screenHeight-g.getFont().getHeight();
			}
		}

	// draw menu item
		textX=(screenWidth-g.getFont().stringWidth(menuLabel))/2;
		textY=menuY;

	// update arrows
		charCount=textX/charGap+1;
		textLine=menuLabel; // menu entry

		g.drawImage(backBuffer, 0, 0, Graphics.TOP|Graphics.LEFT);

	// draw engine
		engine.drawSplash(g, dirty, textY);
		g.setClip(0, 0, screenWidth, screenHeight);

	// draw arrows
		dirty=false;
		drawArrows(g, selectColors, 0xFFFFFF, 0x202020, true);
	}

	/** Draws help page */
	final private void drawHelp(Graphics g) {
	// check if we need to update
		if (lastSelected!=selected) {
		// display 'loading' screen
			if (!helpRendered) {
				// The first paint after a language change only shows the wait message. The layout
				// runs on the next paint so the message is visible meanwhile.
				helpRendered=true;
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);

				g.setColor(0xFFFFFF);
				String wait=language.get("wait");
				g.drawString(wait, (screenWidth-g.getFont().stringWidth(wait))/2, (screenHeight-g.getFont().getHeight())/2, Graphics.TOP|Graphics.LEFT);

				return;
			} else {
				helpRendered=false;
			}

		// reset parser
			lastSelected=selected;
			lastHelpScroll=-1;
			helpPage.reset();

			helpPage.setText(language.get("help"));

		// Both dimensions are tested: above 230 large, above 120 medium, above 100 small with 8 px
		// margins, otherwise small with no top margin.
		if (screenHeight>100 && screenWidth>100) {
		if (screenHeight>120 && screenWidth>120) {
		if (screenHeight>230 && screenWidth>230) {
			helpPage.setArea(8, 8, screenWidth-8, screenHeight-8, Font.SIZE_LARGE);
		} else {
			helpPage.setArea(8, 8, screenWidth-8, screenHeight-8, Font.SIZE_MEDIUM);
		}
		} else {
			helpPage.setArea(8, 8, screenWidth-8, screenHeight-8, Font.SIZE_SMALL);
		}
		} else {
			helpPage.setArea(8, 0, screenWidth-8, screenHeight-1, Font.SIZE_SMALL);
		}
	}

	// check if we need to repaint
		if (dirty || lastHelpScroll!=helpPage.scrollPos) {
			lastHelpScroll=helpPage.scrollPos;
			dirty=false;

			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0xFFFFFF);
			helpPage.draw(g, true, true);
		}
	}

	/** Finds character in charset */
	final private int indexOfChar(char chr) {
		for (int i=0; i<charset.length(); i++) {
			if (charset.charAt(i)==chr)
				return i;
		}

		// A character missing from the charset maps to index 0.
		return 0;
	}

	/** Draws the background image on black */
	final private void drawBackground(Graphics g) {
	// full screen
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

	// draw background image
		if (background!=null) {
			g.drawImage(background, (screenWidth-background.getWidth())/2, (screenHeight-background.getHeight())/2, Graphics.LEFT|Graphics.TOP);
		}
	}

	/** Enter name form */
	final private void drawNameEntry(Graphics g) {
	// field dimensions
		int dx=0;
		int dy=0;

		g.setFont(textFont);

	// update strings
		if (charset==null) {
			charset=language.get("score_chars");
			scoreTitle=language.get("score_title");
			scoreMessage=language.get("score_grats");

			int i=0;
			// The saved name fills the cells up to five characters. The rest is padded with the
			// first charset character.
			while (i<nameChars.length && i<playerName.length()) {
				nameChars[i]=playerName.charAt(i);
				i++;
			}

			while (i<nameChars.length) {
				nameChars[i]=charset.charAt(0);
				i++;
			}

		// compute element dimensions
			cellWidth=0;
			for (int j=0; j<charset.length(); j++) {
				int chrWidth=textFont.charWidth(charset.charAt(j));
				if (chrWidth>cellWidth) {
					cellWidth=chrWidth;
				}
			}

			// Rounded up to even so the cursor chevrons, which use half the width, meet at a whole
			// pixel.
			if ((cellWidth&1)!=0) {
				cellWidth++;
			}

			textHeight=textFont.getHeight();
			evenCellWidth=cellWidth;
			evenCellWidth&=~1;

		// compute field dimensions
			cellGap=screenWidth-cellWidth*nameChars.length-2*cellWidth;
			if (cellGap>0) {
				cellGap/=nameChars.length-1;
				if (cellGap>cellWidth) {
					cellGap=cellWidth;
				}
			} else {
				cellGap=0;
			}

			// Centres the five cells and their gaps. Continuing the example: (176-60-48)/2=34.
			nameStartX=(screenWidth-cellWidth*nameChars.length-(cellGap*(nameChars.length-1)))/2;
			titleX=(screenWidth-menuFont.stringWidth(scoreTitle))/2;
			messageX=(screenWidth-menuFont.stringWidth(scoreMessage))/2;

		// compute actual positions
			if (screenHeight<100) {
				// Small screens stack title, message and field in five centred text rows. Larger
				// ones put the field at two thirds of the height, with title and message spaced
				// above it.
				cursorY=dy+(screenHeight-5*textHeight)/2+3*textHeight;
				titleY=dy+cursorY-3*textHeight;
				messageY=dy+cursorY-2*textHeight;
			} else {
				cursorY=dy+screenHeight*2/3;
				titleY=(cursorY-2*textHeight)/2;
				messageY=(cursorY-titleY-textHeight)/2+titleY;
			}
		}

	// show 'wait' dialog
		if (submitRequested) {
			// The wait message is drawn on this paint and the save runs on the next, so the
			// message is on screen while the record stores are written.
			submitRequested=false;
			saveRequested=true;

			g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);

			String wait=language.get("wait");

			g.setFont(menuFont);

			g.setColor(0x202020);
			g.drawString(wait, dx+(screenWidth-g.getFont().stringWidth(wait))/2-1, dy+(screenHeight-g.getFont().getHeight())/2-1, Graphics.TOP|Graphics.LEFT);

			g.setColor(0xFFFFFF);
			g.drawString(wait, dx+(screenWidth-g.getFont().stringWidth(wait))/2, dy+(screenHeight-g.getFont().getHeight())/2, Graphics.TOP|Graphics.LEFT);
			return;
		}

	// save pending request
		if (saveRequested) {
			saveRequested=false;
			// The padded name is stored in the configuration so the same five cells come back next
			// time. The score table receives it trimmed.
			playerName=new String(nameChars);
			saveConfig();

			currentScores.add(playerName.trim(), newScore);
			currentScores.save(true);

			setState(7);
			return;
		}

	// prepare background
		if (dirty) {
			if (backgroundDirty) {
				backgroundDirty=false;
				drawBackground(backGraphics);
			}

			dirty=false;
			redrawCursor=true;

			g.setClip(0, 0, screenWidth, screenHeight);
		} else {
			g.setClip(nameStartX-cellWidth, cursorY-textHeight, cellWidth*(nameChars.length+2)+(nameChars.length-1)*cellGap, 3*textFont.getHeight());
		}

		// After an edit the whole field is redrawn from the back buffer. Otherwise only the cursor
		// cell is restored before the cursor is redrawn.
		if (redrawCursor) {
			redrawCursor=false;

			g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);

		// paint text
			g.setColor(0xFFFFFF);

			for (int i=0; i<nameChars.length; i++) {
				int insetX=1+(cellWidth-textFont.charWidth(nameChars[i]))/2;

				g.setColor(0x202020);
				g.drawChar(nameChars[i], dx+nameStartX+i*cellWidth+i*cellGap+insetX-1, dy+cursorY-1, Graphics.TOP|Graphics.LEFT);

				g.setColor(0xFFFFFF);
				g.drawChar(nameChars[i], dx+nameStartX+i*cellWidth+i*cellGap+insetX, dy+cursorY, Graphics.TOP|Graphics.LEFT);
			}
		} else {
			g.setClip(dx-1+nameStartX+cursorPos*cellWidth+cursorPos*cellGap, dy-1+cursorY-textHeight, cellWidth+4, 3*textHeight+1);
			g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		if (++colorPhase>=pulseColors.length) {
			colorPhase=0;
		}

	// print title
		g.setFont(menuFont);

		g.setColor(0x202020);
		g.drawString(scoreTitle, dx+titleX-1, dy+titleY-1, Graphics.TOP|Graphics.LEFT);
		g.drawString(scoreMessage, dx+messageX-1, dy+messageY-1, Graphics.TOP|Graphics.LEFT);

		g.setColor(0xFFFFFF);
		g.drawString(scoreTitle, dx+titleX, dy+titleY, Graphics.TOP|Graphics.LEFT);
		g.drawString(scoreMessage, dx+messageX, dy+messageY, Graphics.TOP|Graphics.LEFT);

		g.setFont(textFont);

	// print cursor
		g.setColor(pulseColors[colorPhase]);

		// blinkPhase is shared with drawScores. Here it grows from 2 to a quarter cell plus 2 and
		// then jumps back, moving the chevrons outward.
		if (blinkPhase++>=evenCellWidth/4+2) {
			blinkPhase=2;
		}

		int insetX=1+(cellWidth-textFont.charWidth(nameChars[cursorPos]))/2;
		int cursorX=nameStartX+cursorPos*cellWidth+cursorPos*cellGap;

		// Offsets -1..1 make the chevrons above and below the character three pixels thick.
		for (int i=-1; i<2; i++) {
			g.drawLine(dx+cursorX+i, dy-1+cursorY-blinkPhase, dx+cursorX+evenCellWidth/2+i, dy-1+cursorY-blinkPhase-evenCellWidth/2);
			g.drawLine(dx+cursorX+evenCellWidth/2+i, dy-1+cursorY-blinkPhase-evenCellWidth/2, dx+cursorX+evenCellWidth+i, dy-1+cursorY-blinkPhase);

			g.drawLine(dx+cursorX+i, dy-1+cursorY+blinkPhase+textHeight, dx+cursorX+evenCellWidth/2+i, dy-1+cursorY+blinkPhase+textHeight+evenCellWidth/2);
			g.drawLine(dx+cursorX+evenCellWidth/2+i, dy-1+cursorY+blinkPhase+textHeight+evenCellWidth/2, dx+cursorX+evenCellWidth+i, dy-1+cursorY+blinkPhase+textHeight);
		}

		g.setColor(0x202020);
		g.drawChar(nameChars[cursorPos], dx+cursorX+insetX-1, dy+cursorY-1, Graphics.TOP|Graphics.LEFT);

		g.setColor(pulseColors[colorPhase]);
		g.drawChar(nameChars[cursorPos], dx+cursorX+insetX, dy+cursorY, Graphics.TOP|Graphics.LEFT);
	}

	/** Draws best scores */
	final private void drawScores(Graphics g) {
		int dx=0;
		int dy=0;
		int offs=0;

		g.setFont(largeFont);

	// check if we need to update lines
		if (scoreLines==null) {
			// Lines are rebuilt only after scoreLines is set to null, i.e. on entering the screen
			// or switching tables.
			StringBuffer name=new StringBuffer(16);
			StringBuffer time=new StringBuffer(16);

			scoreLines=new StringBuffer[currentScores.count()];

			for (int i=0; i<scoreLines.length; i++) {
				scoreLines[i]=new StringBuffer(20);
			}

			for (int i=1; i<=currentScores.count(); i++) {
			// print name
				name.setLength(0);
				name.append(currentScores.name(i));

				// Names are padded or cut to exactly five characters, which the fixed 0..5
				// substring below relies on.
				for (int j=name.length(); j<5; j++) {
					name.append(' ');
				}

				name.setLength(5);

			// print seconds
				time.setLength(0);

				// Seconds become mm:ss. For example, 125 becomes "02:05". Anything past 99 minutes
				// shows as 99:59.
				int mins=currentScores.time(i)/60;
				int secs=currentScores.time(i)-mins*60;

				if (mins>99) {
					mins=99;
					secs=59;
				}

				if (mins<10) {
					time.append('0');
				}

				time.append(mins);
				time.append(':');

				if (secs<10) {
					time.append('0');
				}

				time.append(secs);

			// print new tab
				if (i==1) {
					// The first line fixes the time column width. Shorter times below are
					// left-padded with spaces to line up.
					timeWidth=time.length();
				} else {
					for (int j=time.length(); j<timeWidth; j++) {
						time.insert(0, ' ');
					}
				}

			// add to list
				scoreLines[i-1].append(name);
				scoreLines[i-1].append(time);
			}

		// build up title strings
			modeTitle=language.get("menu_mode_"+scoreIndex);
			modeTitleX=(screenWidth-largeFont.stringWidth(modeTitle))/2;
			modeTitleEnd=modeTitleX+largeFont.stringWidth(modeTitle);

		// background vars
			lineHeight=largeFont.getHeight();

			listHeight=scoreLines.length*lineHeight;
			scoreWidth=screenWidth-14;
			scoreX=dx+(screenWidth-scoreWidth)/2;
			lineLength=scoreLines[0].length();

			// The list starts 1.5 line heights down on small screens, 3 otherwise, leaving half or
			// one line free at the bottom.
			if (screenHeight<100) {
				listTop=3*lineHeight/2;
				viewHeight=screenHeight-listTop-lineHeight/2;
			} else {
				listTop=3*lineHeight;
				viewHeight=screenHeight-listTop-lineHeight;
			}

		// stretch the score list
			lineHeight+=lineHeight/2;
			listHeight=scoreLines.length*lineHeight;

			// Lines are first stretched to 1.5 times the font height. If the list still fits, the
			// spare height is spread between lines. For example, 16 px font gives 24 px lines, so
			// 10 lines need 240 px.
			if (listHeight<viewHeight) {
				lineHeight+=(viewHeight-listHeight-1)/scoreLines.length;
				listHeight=scoreLines.length*lineHeight;
			}

			// Starting one view height down makes the list scroll in from the bottom.
			scrollY=viewHeight;
		}

	// draw background
		if (dirty) {
			if (backgroundDirty) {
				backgroundDirty=false;
				drawBackground(backGraphics);
			}

			dirty=false;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
			g.setClip(0, dy+listTop-1, screenWidth, viewHeight+1);
		} else {
			g.setClip(0, dy+listTop-1, screenWidth, viewHeight+1);
			g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
		}

	// update color cycle phase
		if (++this.colorPhase>=pulseColors.length) {
			this.colorPhase=0;
		}

	// check scrolling range
		if (scrollDir==0) { // scroll upwards
			// A list that fits moves up until scrollY reaches 0 and then stays there. A longer
			// list bounces between its bottom edge meeting the view bottom and scrollY 0.
			if (viewHeight-listHeight>0) {

				if (--scrollY<=0) {
					scrollDir^=1;
				}
			} else {
				if (--scrollY<viewHeight-listHeight) {
					scrollDir^=1;
				}
			}
		} else {
			if (viewHeight-listHeight<0) {
				if (++scrollY>=0) {
					scrollDir^=1;
				}
			}
		}

	// draw string list
		offs=colorPhase;

		for (int i=0; i<scoreLines.length; i++) {
			int lineY=scrollY+listTop+i*lineHeight;
			// Lines entirely outside the view are skipped. The clip set above hides the partly
			// visible ones.
			if (listTop>lineY+lineHeight || listTop+viewHeight<lineY)
				continue;

			String l=scoreLines[i].toString();

		// cycle colors
			if (scrollDir==0) {
				if (--offs<0) {
					offs=pulseColors.length-1;
				}
			} else {
				if (++offs>=pulseColors.length) {
					offs=0;
				}
			}

			int s=lineLength-timeWidth;
			while (s<timeWidth) {
				if (l.charAt(s)!=' ')
					break;

				s++;
			}

			g.setColor(0x202020);
			g.drawSubstring(l, 0, 5, dx+scoreX-1, lineY-1, Graphics.LEFT|Graphics.TOP);

			g.drawSubstring(l, s, timeWidth, dx+scoreX+scoreWidth-largeFont.substringWidth(l, s, timeWidth)-1, lineY-1, Graphics.LEFT|Graphics.TOP);

			g.setColor(pulseColors[offs]);
			g.drawSubstring(l, 0, 5, dx+scoreX, lineY, Graphics.LEFT|Graphics.TOP);

			g.drawSubstring(l, s, timeWidth, dx+scoreX+scoreWidth-largeFont.substringWidth(l, s, timeWidth), lineY, Graphics.LEFT|Graphics.TOP);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

	// erase old title
		int titleRow;
		if (screenHeight<100) {
			titleRow=0;
		} else {
			titleRow=1;
		}

		// Moves the title arrows outward by up to one '>' width, then back to 0.
		if (blinkPhase++>=largeFont.charWidth('>')) {
			blinkPhase=0;
		}

		// Only the title row is restored from the back buffer, since the moving arrows would
		// otherwise leave trails.
		g.setClip(0, titleRow*lineHeight, screenWidth, lineHeight);
		g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);

	// show new title
		g.setColor(0x202020);
		g.drawString(modeTitle, modeTitleX-1, dy-1+titleRow*lineHeight, Graphics.TOP|Graphics.LEFT);

		// An arrow is shown only where another table exists, i.e. indexes 0..3.
		if (scoreIndex>0) {
			g.drawChar('<', modeTitleX-1-largeFont.charWidth('<')-3-blinkPhase, dy-1+titleRow*lineHeight, Graphics.TOP|Graphics.LEFT);
		}

		if (scoreIndex<3) {
			g.drawChar('>', modeTitleEnd-1+3+blinkPhase, dy-1+titleRow*lineHeight, Graphics.TOP|Graphics.LEFT);
		}

		g.setColor(pulseColors[colorPhase]);
		g.drawString(modeTitle, modeTitleX, dy+titleRow*lineHeight, Graphics.TOP|Graphics.LEFT);

		if (scoreIndex>0) {
			g.drawChar('<', modeTitleX-largeFont.charWidth('<')-3-blinkPhase, dy+titleRow*lineHeight, Graphics.TOP|Graphics.LEFT);
		}

		if (scoreIndex<3) {
			g.drawChar('>', modeTitleEnd+3+blinkPhase, dy+titleRow*lineHeight, Graphics.TOP|Graphics.LEFT);
		}
	}
 
	/** Handles key press */
	final public void keyPressed(int code) {
		if (code!=0) {
			// Only the latest press is kept, so presses between two frames overwrite each other. A
			// code of 0 is ignored because 0 means no pending key.
			pendingKey=code;
		}
	}

	/** Processes user events */
	final private void processKey() {
	// handle pending key when idle, and set the busy flag
		if (pendingKey!=0 && takeFlag(false)) {
			// The busy flag is held from here until the end of the switch, so a paint from the
			// system thread meanwhile only shows the previous frame. If a paint is in progress,
			// the key stays pending for the next loop pass.
			int code=pendingKey;
			pendingKey=0;

			switch(state) {
				case 0:{ // loading
					onSplashKey(code);
				} break;
				case 1:{ // intro
					onIntroKey(code);
				} break; // intro
				case 2:{ // language
					onLanguageKey(code);
				} break; // language
				case 3:{ // main
					onMainKey(code);
				} break; // main menu
				case 4:{ // help
					onHelpKey(code);
				} break; // help
				case 5:{ // engine
					onGameKey(code);
				} break; // engine
				case 6:{ // score status
					onNameKey(code);
				} break; // enter name
				case 7:{ // scores
					onScoreKey(code);
				} break; 
			}

		// clear busy flag
			busy=false;
		}
	}

	/** Advances to the next screen */
	final public void advance() {
	// switch to next screen
		if (introImage!=null) {
		// save timeout
			introStart=System.currentTimeMillis();

		// set state
			setState(1);
		} else if (language.count()>1 && (!hasConfig || selected>=language.count())) {
		// save default language
			selected=0;
			// Reached only with more than one language and no valid stored choice.
			setState(2);
		} else {
			setState(3);
		}

	// free resources
		splashImage=null;
		progressImage=null;

		// The boot sound is released once the splash is left.
		if (soundId>=0) {
			sound.unload(soundId);
		}

	// run the garbage collector
		System.gc();
	}

	/** Advances to the next screen once loaded */
	final public void onSplashKey(int code) {
		// Keys during loading are ignored.
		if (initialized) {
			advance(); // advance to the next screen
		}
	}

	/** Skips intro screen */
	final public void skipIntro() {
	// switch to the language screen if necessary
		if (language.count()>1 && (!hasConfig || selected>=language.count())) {
		// save default language
			selected=0;
			setState(2);
		} else {
			setState(3);
		}

	// free resources
		introImage=null;

	// run the garbage collector
		System.gc();
	}

	/** Handles intro keypress */
	final public void onIntroKey(int code) {
		skipIntro();
	}

	/** Handles language selection */
	final public void onLanguageKey(int code) {
		if (keys.isUp(code)) {
			// Up and down stop at the ends of the list rather than wrapping.
			if (selected>0) {
				selected--;
			}

			return;
		}

		if (keys.isDown(code)) {
			if (++selected>=language.count()) {
				selected=language.count()-1;
			}

			return;
		}

		if (code==KeyHandler.KEY_SELECT || keys.isSelect(code)) {
		// select the language on demand
			if (language.current==null || language.current.compareTo((String)language.names.elementAt(selected))!=0) {
			// select language
				language.select((String)language.names.elementAt(selected));
				// The language is reloaded only when the selection differs from the current one.
				showWait=true;

			// display wait message
				drawLanguages(getGraphics());
				flushGraphics();

			// update configuration file
				saveConfig();
			}

			updateMenuLabel();
			setState(3);
			return;
		}
	}

	/** Handles main menu */
	final public void onMainKey(int code) {
		if (keys.isDown(code) || keys.isRight(code)) {
			if (menuLevel==0) { // main menu
				// Indexes wrap 0..7. Resume without a paused game and language with a single
				// language are skipped. The two are not adjacent, so one extra step always lands
				// on a usable entry.
				if (++menuIndex>=8)
					menuIndex=0;

			// find best index
				if ((menuIndex==0 && !canResume) || (menuIndex==6 && language.count()<=1)) {
					if (++menuIndex>=8)
						menuIndex=0;
				}
			} else if (menuLevel==1) { // difficulty levels
				// Wraps over 0..4, with 4 being back.
				if (++modeIndex>4)
					modeIndex=0;
			}

			updateMenuLabel();
			return;
		}

		if (keys.isUp(code) || keys.isLeft(code)) {
			if (menuLevel==0) { // main menu
				if (--menuIndex<0)
					menuIndex=7;

			// find best index
				if ((menuIndex==0 && !canResume) || (menuIndex==6 && language.count()<=1)) {
					if (--menuIndex<0)
						menuIndex=7;
				}
			} else if (menuLevel==1) { // difficulty levels
				if (--modeIndex<0)
					modeIndex=4;
			}

			updateMenuLabel();
			return;
		}

		if (code==KeyHandler.KEY_SELECT || keys.isSelect(code)) {
		// handle main menu selection
			if (menuLevel==0) {
				switch(menuIndex) {
					case 0:{ // return to game
						// Restores the table of the paused game in case the score screen changed
						// currentScores.
						currentScores=scoreTables[savedMode];
						engine.resume();
						paused=false;
						setState(5);
					} break; // return to game
					case 1:{ // game difficulty
						menuLevel=1;
						modeIndex=0;
						updateMenuLabel();
					} break;
					case 2:{ // help page
						setState(4);
					} break; // help page
					case 3:{ // sound
						if (soundOff) {
							soundOff=false;
							sound.setMuted(false);
						} else {
							soundOff=true;
							sound.setMuted(true);
						}

					// update configuration
						saveConfig();
						updateMenuLabel();
					} break; // sound
					case 4:{ // vibration
						if (vibraOff) {
							vibraOff=false;
							vibrator.disabled=false;
						} else {
							vibraOff=true;
							vibrator.disabled=true;
						}

					// update configuration
						saveConfig();
						updateMenuLabel();
					} break; // vibration
					case 5:{ // scores
						setState(7);
					} break; // scores
					case 6:{ // select language
						setState(2);
					} break; // select language
					case 7:{ // exit
						quit();
					} break; // exit
				}

				return;
			}

		// game difficulty levels
			if (menuLevel==1) {
			// menu index
				menuIndex=0;
				// Index 0 falls back to start in updateMenuLabel when no game can be resumed.
				menuLevel=0;

			// start the game if necessary
				if (modeIndex<4) {
					startMode();
					return;
				}

				updateMenuLabel();
				return;
			}

			return;
		}
	}

	/** Handles help key */
	final public void onHelpKey(int code) {
		if (keys.isUp(code)) {
			helpPage.scroll(-1);
			return;
		}

		if (keys.isDown(code)) {
			helpPage.scroll(1);
			return;
		}

		if (keys.isLeft(code)) {
			helpPage.prevPage();
			return;
		}

		if (keys.isRight(code)) {
			helpPage.nextPage();
			return;
		}

		// Any key other than the arrows leaves help.
		setState(3);
	}

	/** Handles engine keypress */
	final public void onGameKey(int code) {
	// pause the game on demand
		if (code==KeyHandler.KEY_BACK) {
			engine.pause();
			setState(3);
			return;
		}

		// When an alternate select code is defined, the engine receives that instead.
		if (code==KeyHandler.KEY_SELECT && KeyHandler.KEY_SELECT_ALT!=0) {
			code=KeyHandler.KEY_SELECT_ALT;
		}

		engine.handleKey(code);
	}

	/** Handles form keypress */
	final public void onNameKey(int code) {
		// Back leaves without saving the score.
		if (code==KeyHandler.KEY_BACK) {
			setState(3);
			return;
		}

	// handle keypress
		if (keys.isLeft(code)) { // left
			if (cursorPos>0) {
				cursorPos--;
			}

			// charIndex is re-synced to the character under the cursor so up and down continue
			// from it.
			charIndex=indexOfChar(nameChars[cursorPos]);
			redrawCursor=true;
			return;
		}

		if (keys.isRight(code)) { // right
			if (++cursorPos>=nameChars.length) {
				cursorPos=nameChars.length-1;
			}

			charIndex=indexOfChar(nameChars[cursorPos]);
			redrawCursor=true;
			return;
		}

		if (keys.isDown(code)) { // down
			// Up and down wrap through the whole charset.
			if (charIndex>0) {
				charIndex--;
			} else {
				charIndex=charset.length()-1;
			}

			nameChars[cursorPos]=charset.charAt(charIndex);
			redrawCursor=true;
			return;
		}

		if (keys.isUp(code)) { // up
			if (++charIndex>=charset.length()) {
				charIndex=0;
			}

			nameChars[cursorPos]=charset.charAt(charIndex);
			redrawCursor=true;
			return;
		}

	// save name on demand
		if (code==KeyHandler.KEY_SELECT || keys.isSelect(code)) {
			submitRequested=true;
			return;
		}
	}

	/** Handles scores keypress */
	final public void onScoreKey(int code) {
	// just go back from this screen
		if (code==KeyHandler.KEY_SELECT || code==KeyHandler.KEY_BACK || keys.isSelect(code)) {
			setState(3);
			scoreLines=null;
			return;
		}

	// change score screen
		if (keys.isLeft(code)) { // left
			if (scoreIndex>0) {
				dirty=true;
				currentScores=scoreTables[--scoreIndex];
				scoreLines=null;
			}
		} else if (keys.isRight(code)) { // right key
			// Stays within the four tables, 0..3.
			if (scoreIndex+1<4) {
				dirty=true;
				currentScores=scoreTables[++scoreIndex];
				scoreLines=null;
			}
		}

		return;
	}
}
