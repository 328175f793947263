/*
 * Runs one game of 10 by 10 Minesweeper for a host menu, which supplies sound, vibration,
 * localized strings, keys, images and the score table. initGame must run before startGame, because
 * it fetches the sound player that startGame uses. startGame calls resetState, placeMines,
 * layoutBoard and createBoard in that order to build a new board. After that, tick advances the
 * timers, handleKey moves the cursor, opens cells and toggles flags, and render draws whichever
 * state is active. Cell state lives in parallel per-cell arrays of 0/1 bytes indexed y * 10 + x,
 * and the drawing methods turn that state into tile numbers in tileMap before each
 * spriteGrid.draw.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MinesweeperCanvas {
	
	private MenuCanvas menu = null;
	private KeyHandler keys = null;
	private Vibrator vibrator = null;
	/**
	 * Fetched from the menu in initGame, so these four stay null until initGame has run.
	 */
	private Language localizer = null;
	private SoundPool soundPlayer = null;
	/**
	 * Built once in createBoard on the first game and reused for later games, receiving the board
	 * images and tileMap.
	 */
	private MineMidlet spriteGrid = null;
	
	private Random random = null;
	
	private int screenWidth, screenHeight;
	public  int frameDelay = 100;
	/**
	 * Progress percentage reported to the menu while sounds load in initGame; the menu is set to
	 * 100 once loading finishes.
	 */
	public  int menuLoadPercent = 70;
	public  int soundCount = 2;
	
	private Font smallFont = 
		Font.getFont(Font.FACE_PROPORTIONAL, 
		Font.STYLE_BOLD, 
		Font.SIZE_SMALL);
	
	private Font largeFont = 
		Font.getFont(Font.FACE_PROPORTIONAL, 
		Font.STYLE_BOLD, 
		Font.SIZE_LARGE);

	private Runtime runtime = null;	
	/**
	 * Set by openCell and toggleFlag after a move; render then redraws the cells once and clears
	 * it.
	 */
	private boolean repaintPending = false; 
	
	private int difficulty = 0;
	private boolean won = false;
	private boolean solved = false;  
	private boolean lost = false; 
	/**
	 * Stays false until the first render after startGame, and handleKey ignores every key while it
	 * is false.
	 */
	private boolean started = false;
	
	/**
	 * Time of the last key handled during play; drawCursor checks it to hold the cursor colour
	 * steady for 500 ms after a move.
	 */
	private long lastCursorMoveTime = 0;
	private long startTime = 0;
	private long elapsedTime = 0;
	private long pauseStartTime = 0;
	/**
	 * Sum of all paused spans; tick subtracts it so elapsedTime counts only time spent playing.
	 */
	private long pausedTotal = 0;

	private long explodeTime = 0;
	/**
	 * Milliseconds since the explosion; handleKey ignores keys until this reaches 1500.
	 */
	private long explodedElapsed = 0;
	
	/**
	 * Requests a full repaint of background, cells and grid on the next render; resetState and
	 * openCell set it.
	 */
	private boolean needFullRedraw = false;
	
	private String text = null;
	private int textWidth = 0;
	private int textHeight = 0;
	private int gridWidth = 0;
	private int gridHeight = 0;
	private int gridX = 0;
	private int gridY = 0;
	private int panelWidth = 0;
	private int panelHeight = 0;
	private int sidebarX = 0;
	private int sidebarOffsetY = 0;
	private int gameOverX = 0;
	private int gameOverY = 0;
	/**
	 * 0 places the HUD in a sidebar right of the grid, 1 places it in a bar above the grid; chosen
	 * in layoutBoard.
	 */
	private int layoutMode = 0;
	
	/**
	 * Fixed at 100 by resetState, one entry per cell of the 10 by 10 board.
	 */
	private int cellTotal = 0;
	private int prevCursorX = 0;
	/**
	 * Position the cursor had before the last key, so drawCursor can paint over its old frame in
	 * black.
	 */
	private int prevCursorY = 0;
	private int cursorX = 0;
	private int cursorY = 0;
	
	/**
	 * drawCursor steps one entry forward on each call and wraps after the 18th.
	 */
	private int[] cursorColors = {
		0xffff00, 0xfff000, 0xffe000, 0xffc000, 0xffa000, 0xff8000,
		0xff6000, 0xff4000, 0xff2000, 0xff0000, 0xff2000, 0xff4000,
		0xff6000, 0xff8000, 0xffa000, 0xffc000, 0xffe000, 0xfff000
	};
	
	private int cursorColorIndex = 0;
	
	private int[] gameOverColors = {
		 0xffff00, 0xfff000, 0xffe000, 0xffc000, 0xffa000, 0xff8000,
		 0xff6000, 0xff4000, 0xff2000, 0xff0000, 0xff2000, 0xff4000,
		 0xff6000, 0xff8000, 0xffa000, 0xffc000, 0xffe000, 0xfff000
	};
	
	private int gameOverColorIndex = 0;
	
	/**
	 * Nine offsets grouped by column: entries 0 to 2 reach the column to the left (-11, -1, 9), 3
	 * to 5 the same column (-10, 0, 10), and 6 to 8 the column to the right (-9, 1, 11). Starting
	 * the loop at 3 skips the left column, and stopping before 6 skips the right. Offset 0 is the
	 * cell itself.
	 */
	private int[] neighborOffsets = null;
	private int neighborCount = 9;
	/**
	 * Shared scratch index for countNeighbors and revealZero. Each loop pass recomputes it before
	 * reading it, so a recursive revealZero call that overwrites it does no harm.
	 */
	private int neighborIndex = 0;
	
	private byte[] mines = null;
	/**
	 * Mines in each 3 by 3 block around a cell. The block includes the cell, so a mined cell's
	 * count includes its own mine.
	 */
	private int[]  neighborMineCounts = null;
	private byte[] revealed = null;
	private byte[] flagged = null;
	
	private long lastBlinkTime = 0;
	
	/**
	 * Toggles between 0 and 1 every 500 ms while play is running; drawTiles reads it to make
	 * flagged mines blink.
	 */
	private int blinkFrame = 0;
	/**
	 * Mines for the current difficulty: 10, 15, 20 or 25, as set by resetState.
	 */
	private int mineCountTotal = 0;
	private int flagCount = 0;

	private Image backgroundImage = null;
	private Image pfImage = null;
	private Image splashImage = null;
	private Image tilesImage = null;
	private Image currentImage = null;
	
	private int imageIndex = 0;
	private int musicId = -1;
	private int explodeSoundId = -1;
	
	private int tileBaseIndex = 0;	
	/**
	 * Tile numbers set in createBoard from addImage results. The mine, covered and count tiles
	 * follow the flag tile at +1, +2 and +3.
	 */
	private int tileFlagIndex = 0; 
	private int tileMineIndex = 0; 
	private int tileCoveredIndex = 0; 
	private int tileCountBase = 0; 
	
	/**
	 * One tile number per cell in row-major order, handed to spriteGrid through setMap.
	 */
	private short[] tileMap = null;

	public MinesweeperCanvas(MenuCanvas menu) {
		this.menu = menu;
		// Only the menu and the random source are set here; the other collaborators arrive through
		// initGame.
		this.random = new Random();
	}
	
	// ============================================================= Public Methods
	
	public final void setupScores(int mode) {
		
		// Fills the score table with ten entries for the given mode, ascending in even steps: 30
		// for the default case, 60 for mode 1, 120 for mode 2 and 240 for mode 3. For example,
		// mode 1 runs from 300 to 840. Any mode other than 1 to 3 falls through to the default
		// list.
		switch (mode) {
		case 1:
			menu.currentScores.add("LULU", 300);
			menu.currentScores.add("SARA", 360);
			menu.currentScores.add("TANJA", 420);
			menu.currentScores.add("MANDY", 480);
			menu.currentScores.add("SANDY", 540);
			menu.currentScores.add("LUCY", 600);
			menu.currentScores.add("ANNE", 660);
			menu.currentScores.add("TINA", 720);
			menu.currentScores.add("CONNY", 780);
			menu.currentScores.add("NICKY", 840);
			break;
		case 2:
			menu.currentScores.add("LULU", 600);
			menu.currentScores.add("SARA", 720);
			menu.currentScores.add("TANJA", 840);
			menu.currentScores.add("MANDY", 960);
			menu.currentScores.add("SANDY", 1080);
			menu.currentScores.add("LUCY", 1200);
			menu.currentScores.add("ANNE", 1320);
			menu.currentScores.add("TINA", 1440);
			menu.currentScores.add("CONNY", 1560);
			menu.currentScores.add("NICKY", 1680);
			break;
		case 3:
			menu.currentScores.add("LULU", 900);
			menu.currentScores.add("SARA", 1140);
			menu.currentScores.add("TANJA", 1380);
			menu.currentScores.add("MANDY", 1620);
			menu.currentScores.add("SANDY", 1860);
			menu.currentScores.add("LUCY", 2100);
			menu.currentScores.add("ANNE", 2340);
			menu.currentScores.add("TINA", 2580);
			menu.currentScores.add("CONNY", 2820);
			menu.currentScores.add("NICKY", 3060);
			break;
		default:
			menu.currentScores.add("LULU", 120);
			menu.currentScores.add("SARA", 150);
			menu.currentScores.add("TANJA", 180);
			menu.currentScores.add("MANDY", 210);
			menu.currentScores.add("SANDY", 240);
			menu.currentScores.add("LUCY", 270);
			menu.currentScores.add("ANNE", 300);
			menu.currentScores.add("TINA", 330);
			menu.currentScores.add("CONNY", 360);
			menu.currentScores.add("NICKY", 390);
			break;
		}
		
		// Flags the table as changed so the menu knows it holds new entries.
		menu.currentScores.setModified(true);
		
		return;
	}
	
	public final void initGame() {
		
		vibrator = menu.vibrator;
		soundPlayer = menu.sound;
		localizer = menu.language;
		keys = menu.keys;
		
		menu.setProgress(menuLoadPercent, "[init Game]");
		// Registers the music and explosion sounds whose ids startGame and openCell play later.
		loadSounds();
		menu.setProgress(100, "");
		
		return;
	}
	
	/**
	 * Also called by handleKey to restart after a loss, keeping the same difficulty.
	 */
	public final void startGame(int difficulty) {
		
		this.screenWidth = menu.screenWidth;
		this.screenHeight = menu.screenHeight;
		
		// Clearing started makes the next render restart the clock and keeps handleKey idle until
		// the board has been drawn once.
		this.started = false;
		this.difficulty = difficulty;
		
		// resetState must come first because it sets cellTotal and mineCountTotal, which
		// placeMines relies on. layoutBoard must run before createBoard, which positions the
		// sprite at gridX and gridY.
		resetState();
		placeMines();
		layoutBoard();
		createBoard();
		
		// start music
		soundPlayer.play(musicId, 0);
		
		return;
	}
	
	public final void pause() {
		
		// pause music
		soundPlayer.stop(0);
		// Paired with resume, which adds the time from here until resuming to pausedTotal.
		pauseStartTime = System.currentTimeMillis();
		
		return;
	}
	
	public final void resume() {
		
		// resume music
		soundPlayer.play(musicId, 0);
		// Example: a pause at 10,000 ms and a resume at 14,500 ms add 4,500 ms to pausedTotal, and
		// tick subtracts that total from the clock.
		pausedTotal += System.currentTimeMillis() - pauseStartTime;
		
		return;
	}
	
	public final void drawSplash(Graphics g, boolean forced, int labelY) {
		
		int tx = 0, ty =0;
		
		// Draws only on forced repaints. The image is loaded lazily and centred, and because
		// createBoard drops it, it is loaded again if it is needed later.
		if (forced) {
			if (splashImage == null) {
				splashImage = menu.loadImage("/bnb.png");
			}
			
			tx = (menu.screenWidth - splashImage.getWidth()) / 2;
			ty = (menu.screenHeight - splashImage.getHeight()) / 2;
			
			drawImage(g, splashImage, tx, ty, 
				Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public final void tick() {
		
		runtime = Runtime.getRuntime();
		// Triggers a collection whenever used memory is below 10 percent of the total heap.
		// Example: with 1,000,000 bytes total, the threshold is 100,000 bytes used.
		if (runtime != null && runtime.totalMemory() - runtime.freeMemory() < 
			runtime.totalMemory() / 100 * 10) {
			
			System.gc();
		}
		
		// The clock and blink run only while no end state is set, so elapsedTime freezes at the
		// moment of winning or losing.
		if (!solved && !won && !lost) {
			elapsedTime = System.currentTimeMillis() - startTime - pausedTotal;
			
			if (System.currentTimeMillis() - lastBlinkTime > 500) {
				switch (blinkFrame) {
				case 0:
					blinkFrame = 1;
					break;
				case 1:
					blinkFrame = 0;
					break;
				}
				lastBlinkTime = System.currentTimeMillis();
			}
		} 
		
		if (lost) {
			explodedElapsed = System.currentTimeMillis() - explodeTime;
		}
		
		return;
	}
	
	public final void handleKey(int keyCode) {
		
		// Keys are dropped before the first render and for 1.5 s after an explosion. After that,
		// the next key of any kind restarts the game.
		if (!started || (lost && explodedElapsed < 1500)) {
			return;
		}
		
		if (lost) {
			startGame(difficulty);
			return;
		}
		
		if (!solved && !won) {			
			lastCursorMoveTime = System.currentTimeMillis();
			prevCursorX = cursorX;
			prevCursorY = cursorY;
			
			if (keys.isUp(keyCode)) {
				cursorY--;
				if (cursorY < 0) {
					// A wrap returns at once, so prevCursorY is left as already stored. Moving up
					// from row 0 lands on row 9.
					cursorY = 9;
					return;
				}
			}
			else if (keys.isDown(keyCode)) {
				cursorY++;
				if (cursorY > 9) {
					cursorY = 0;
					return;
				}
			}
			else if (keys.isLeft(keyCode)) {
				cursorX--;
				if (cursorX < 0) {
					cursorX = 9;
					return;
				}
			}
			else if (keys.isRight(keyCode)) {
				cursorX++;
				if (cursorX > 9) {
					cursorX = 0;
					return;
				}
			}			
			else if (keys.isFire(keyCode)) {
				openCell();
				return;
			}
			// number keys 1, 3, 7 and 9 toggle a flag
			else if (keyCode == KeyHandler.FIRE_KEY || 
				keyCode == Canvas.KEY_NUM1 ||
				keyCode == Canvas.KEY_NUM3 ||
				keyCode == Canvas.KEY_NUM7 ||
				keyCode == Canvas.KEY_NUM9) {
					toggleFlag();
			}
			
			
		} else {
			// Once solved or won, any key ends the round and submits the time.
			finishGame();
			return;
		}
	}
	
	public final boolean render(Graphics g, boolean forced) {
		
		if (!started) {
			elapsedTime = 0;
		}
		
		if (solved || won) {
			// Won screen is drawn only on forced repaints or after a move. The winning move sets
			// repaintPending, so it is painted once.
			if (forced || repaintPending) {
				spriteGrid.clear();
				drawWon(g);
				
				repaintPending = false;
			}
		} 
		else if (lost) {
			if (forced || repaintPending) {
				spriteGrid.clear();
				drawLost(g);
				
				repaintPending = false;
			}
			// Called on every render so the game-over text keeps stepping through its colours.
			drawGameOver(g);
		}
		else {
			if (forced || needFullRedraw) {
				spriteGrid.clear();
				drawBackground(g);
				drawCells(g);
				drawGrid(g);
				
				needFullRedraw = false;
			}
			
			// After a move only the cells and grid are repainted; the background is left as it
			// was.
			if (repaintPending) {
				drawCells(g);
				drawGrid(g);
				
				repaintPending = false;
			}
			
			drawHud(g);
			drawCursor(g);			
		}
		
		// The clock starts when the first frame has been drawn, not when startGame runs.
		if (!started) {
			this.startTime = System.currentTimeMillis();
			started = true;
		}
		
		return true;
	}
	
	// ============================================================= Private Methods
	
	private final void finishGame() {
		
		soundPlayer.stop(0);
		
		// submit score value to menu
		menu.submitScore(true, (int) (elapsedTime/1000));
	}
	
	private final void drawText(Graphics g, String text, int tx, int ty, int anchor) {
		// Null arguments are skipped and any drawing exception is swallowed, so a failed draw
		// never stops a frame. drawImage below follows the same rule.
		if (g == null || text == null) {
			return;
		}
		
		try {
			g.drawString(text, tx, ty, anchor);
		}
		catch (Exception e) {
			return;
		}
		
		return;
	}
	
	private final void drawImage(Graphics g, Image img, int tx, int ty, int anchor) {
		if (g == null || img == null) {
			return;
		}
		
		try {
			g.drawImage(img, tx, ty, anchor);
		}
		catch (Exception e) {
			return;
		}
		
		return;
	}
	
	// ============================================================= game start up code
	
	private final void resetState() {
		
		// Clears the end states, clocks, cursor and pending repaints, then picks the mine count
		// from the difficulty.
		won = false;
		solved = false;
		lost = false;
		
		startTime = 0;
		elapsedTime = 0;
		
		pauseStartTime = 0;
		pausedTotal = 0;
		
		needFullRedraw = true;
		
		// The rest of the class assumes a 10 by 10 board, so this value must stay 100.
		cellTotal = 100;
		
		prevCursorX = 0;
		prevCursorY = 0;
		cursorX = 0;
		cursorY = 0;
		
		repaintPending = false;
		
		switch (difficulty) {
		case 0:
			mineCountTotal = 10;
			break;
		case 1:
			mineCountTotal = 15;
			break;
		case 2:
			mineCountTotal = 20;
			break;
		case 3:
			mineCountTotal = 25;
			break;
		default:
			// Any other difficulty falls back to the easiest count.
			mineCountTotal = 10;
		}
		
		flagCount = 0;
		
		return;
	}
	
	private final void placeMines() {		
		
		int index = 0;	
		
		neighborOffsets = new int[neighborCount];
		
		neighborOffsets[0] = -11;
		neighborOffsets[1] = -1;
		neighborOffsets[2] = 9;
		neighborOffsets[3] = -10;
		neighborOffsets[4] = 0;
		neighborOffsets[5] = 10;
		neighborOffsets[6] = -9;
		neighborOffsets[7] = 1;
		neighborOffsets[8] = 11;
		
		// The arrays are created only once and cleared for every later game, so their size is
		// fixed by cellTotal at the first call.
		if (revealed == null) {
			revealed = new byte[cellTotal];
		}
		
		if (flagged == null) {
			flagged = new byte[cellTotal];
		}
		
		if (mines == null) {
			mines = new byte[cellTotal];
		}
		
		if (neighborMineCounts == null) {
			neighborMineCounts = new int[cellTotal];
		}
		
		if (tileMap == null) {
			tileMap = new short[cellTotal];
		}
		
		for (int i = 0; i < revealed.length; i++) {
			revealed[i] = 0;
		}
		
		for (int i = 0; i < flagged.length; i++) {
			flagged[i] = 0;
		}
		
		for (int i = 0; i < mines.length; i++) {
			mines[i] = 0;
		}
		
		// place all mines
		for (int i = 0; i < mineCountTotal; i++) {
			while (true) {				
				// Masking gives 0 to 255. Draws of 100 or more, and cells already mined, are
				// rejected and drawn again, so the board ends up with exactly mineCountTotal
				// distinct mines.
				index = random.nextInt() & 0xff;
				if (index >= 0 && index <= mines.length - 1 && mines[index] == 0) {
					break;
				}
			}
			
			mines[index] = 1;
		}
		
		// zero all neighbor mine counts
		for (int i = 0; i < neighborMineCounts.length; i++) {
			neighborMineCounts[i] = 0;
		}
		
		// zero all tile indices
		for (int i = 0; i < tileMap.length; i++) {
			tileMap[i] = 0;
		}
		
		// Counts must be rebuilt after every placement because the mines move each game.
		countNeighbors();
		
		return;
	}
	
	private final void layoutBoard() { 
		
		boolean horizontalSplit = false;
		
		// 10 cells at 11 pixels each give 110 pixels per side.
		gridWidth = 110;
		gridHeight = 110;
		
		// check if we have enough horizontal space to split the screen horizontally
		if (screenWidth - gridWidth > screenHeight - gridHeight) {
			horizontalSplit = true;
		}
		
		if (horizontalSplit) {
			layoutMode = 0; // horizontal split
			
			// On the 320 by 240 example: panelWidth = 208, gridX = (320 - 110 - 208) / 2 = 1,
			// gridY = 65 and sidebarX = 112.
			panelWidth = screenWidth - gridWidth - 2;
			panelHeight = screenHeight;
			
			gridX = (screenWidth - gridWidth - panelWidth) / 2;
			gridY = (screenHeight - gridHeight) / 2;
			
			sidebarX = screenWidth - panelWidth;
			sidebarOffsetY = screenHeight - panelHeight;
		} else {
			layoutMode = 1; // vertical split
			
			textHeight = smallFont.getHeight();
			
			sidebarOffsetY = 0;
			sidebarX = screenWidth - panelWidth;
			
			panelWidth = gridWidth;
			panelHeight = textHeight + 2;
			
			gridX = (screenWidth - gridWidth) / 2;
			// The grid is centred in the height left below the top bar and then shifted down by
			// the bar's height.
			gridY = ((screenHeight - panelHeight - gridHeight) / 2) + panelHeight;
		}
		
		return;
	}
	
	private final void createBoard() {
		
		// Releases the splash image before the board images load, which frees memory for them.
		splashImage = null;
		System.gc();
		
		if (backgroundImage == null) {
			backgroundImage = menu.loadImage("/bg.jpg");
		}
		
		if (spriteGrid == null) {
			// create sprite
			spriteGrid = new MineMidlet(
				11, 
				11, 
				3, 
				cellTotal * 2 + 11,
				0
			);
			
			// set sprite position
			spriteGrid.setBounds(gridX, gridY, gridWidth, gridHeight);
		} else {
			// update sprite
			spriteGrid.setImage(currentImage);
		}
		
		currentImage = null;
		
		// Moves to the next of image0 to image5, wrapping after 5, and keeps going until a load
		// succeeds. A new game therefore normally shows the next picture. The first game starts at
		// image1.
		while (currentImage == null) {
			imageIndex++;
			if (imageIndex < 0 || imageIndex > 5) {
				imageIndex = 0;
			}			
			// load current image
			currentImage = menu.loadImage("/image" + imageIndex);
		}
		
		// add indices to tiles
		tileBaseIndex = spriteGrid.addImage(1, currentImage) + 1;
		
		// The flag tile index is computed only when pf.jpg is first loaded, so later games reuse
		// the value from the first game.
		if (pfImage == null) {
			pfImage = menu.loadImage("/pf.jpg");
			tileFlagIndex = spriteGrid.addImage(tileBaseIndex, pfImage) + 1;
		}
		
		if (tilesImage == null) {
			tilesImage = menu.loadImage("/tiles.png");
			spriteGrid.addImage(tileFlagIndex, tilesImage);
		}
		
		// place tiles in sprite at current grid position
		spriteGrid.setMap(tileMap, 10, 10);
		
		// calculate image indices
		tileMineIndex = tileFlagIndex + 1;
		// Count tiles start at tileCountBase, and a cell with n neighbouring mines uses
		// tileCountBase + n - 1.
		tileCoveredIndex = tileFlagIndex + 2;
		tileCountBase = tileFlagIndex + 3;
		
		// set base tile
		for (int i = 0; i < tileMap.length; i++) {
			// Every cell starts on the base tile; drawCells replaces these on the first full
			// redraw.
			tileMap[i] = (short) tileBaseIndex;
		}
					
		return;
	}
	
	private final void loadSounds() {
		
		musicId = soundPlayer.addSource("/ti1.mid");
		explodeSoundId = soundPlayer.addSource("/kaboom.wav");
		
		return;
	}
	
	// ============================================================= Draw Methods
	
	private final void drawBackground(Graphics g) {
		
		// Resets the clip to the whole screen first, because drawCursor and other calls may have
		// left a smaller clip.
		g.setColor(0x000000);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		drawImage(
			g, 
			backgroundImage, 
			(screenWidth - backgroundImage.getWidth()) / 2,
			(screenHeight - backgroundImage.getHeight()) / 2,
			Graphics.TOP | Graphics.LEFT
		);
		
		// draw current image
		drawImage(g, currentImage, gridX, gridY, Graphics.TOP | Graphics.LEFT);
		
		return;
	}
	
	private final void drawGrid(Graphics g) {
		
		g.setColor(0x000000);
		// 11 lines at 11-pixel steps, from 0 to 110, frame the 10 rows; the loop below does the
		// same for the columns.
		for (int i = 0; i < 11; i++) {
			g.drawLine(
				gridX, 
				gridY + 11 * i, 
				gridX + gridWidth, 
				gridY + 11 * i
			);	
		}
		
		for (int i = 0; i < 11; i++) {
			g.drawLine(
				gridX + 11 * i, 
				gridY, 
				gridX + 11 * i, 
				gridY + gridHeight
			);	
		}
		
		return;
	}
	
	private final String formatTime(long time) {
		
		String sec = null;
		String min = null;
		
		// Example: 754,321 ms gives 12 minutes and 34 seconds, shown as "12:34", and 65,000 ms
		// gives "01:05". Minutes are not capped, so they grow past two digits after 99.
		int seconds = (int) (time % 60000 / 1000);
		int minutes = (int) (time / 60000);
		
		if (seconds < 10) {
			sec = "0" + String.valueOf(seconds);
		} else {
			sec = String.valueOf(seconds);
		}
		if (minutes < 10) {
			min = "0" + String.valueOf(minutes);
		} else {
			min = String.valueOf(minutes);
		}
			
		return min + ":" + sec;
	}
	
	private final void drawHud(Graphics g) {
		
		boolean splitText = false;
		
		String timeString = formatTime(elapsedTime);
		String flagString = String.valueOf(flagCount) + "/" + String.valueOf(mineCountTotal);
		
		g.setFont(smallFont);
		
		drawText(g, "", 0, 0, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(0x000000);
		switch (layoutMode) {
		case 0: // horizontal split
			
			// Short label keys are used when either full label is wider than the sidebar less its
			// 3-pixel margin.
			if (smallFont.stringWidth(localizer.getString("game_time")) > panelWidth - 3 ||
				smallFont.stringWidth(localizer.getString("game_flags")) > panelWidth - 3) {
					splitText = true;
			}
			
			if (splitText == false) {
				text = localizer.getString("game_time");
			} else {
				text = localizer.getString("game_time_s");
			}
			
			textHeight = smallFont.getHeight();
			
			g.setColor(0x000000);
			g.fillRect(
				sidebarX + 1, 
				0, 
				screenWidth - (sidebarX + 1), 
				screenHeight
			);
			g.setColor(0x0000ff);
			g.drawLine(sidebarX + 1, 0, sidebarX + 1, screenHeight); 
			g.setColor(0xaeef);
			drawText(
				g, 
				text, 
				sidebarX + 3, 
				gridY + 2, 
				Graphics.TOP | Graphics.LEFT
			);
			
			text = timeString;
			drawText(
				g, 
				text, 
				sidebarX + 3, 
				gridY + textHeight + 2,
				Graphics.TOP | Graphics.LEFT
			);
			
			if (splitText == false) {
				text = localizer.getString("game_flags");
			} else {
				text = localizer.getString("game_flags_s");
			}
			
			textHeight = smallFont.getHeight();
			
			// The flag label is placed at the vertical middle of the panel, below the time lines.
			drawText(
				g, 
				text, 
				sidebarX + 3, 
				sidebarOffsetY + panelHeight / 2,
				Graphics.TOP | Graphics.LEFT
			);
			
			text = flagString;
			drawText(
				g, 
				text, 
				sidebarX + 3, 
				sidebarOffsetY + panelHeight / 2 + textHeight,
				Graphics.TOP | Graphics.LEFT
			);
			
			break;
		default: // vertical split
			// Builds the full one-line text only to measure it; if it does not fit the bar, both
			// halves use the short labels without a space.
			text = localizer.getString("game_time") + " " + timeString +
				localizer.getString("game_flags") + " " + flagString; 
			
			if (smallFont.stringWidth(text) > panelWidth - 3) {
				splitText = true;
			}
			
			if (splitText == false) {
				text = localizer.getString("game_time") + " " + timeString;
			} else {
				text = localizer.getString("game_time_s") + timeString;
			}
			
			textHeight = smallFont.getHeight();
			
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, panelHeight);
			g.setColor(0x0000ff);
			g.drawLine(0, panelHeight, screenWidth, panelHeight); 
			g.setColor(0xaeef);
			drawText(
				g, 
				text, 
				3, 
				(panelHeight - textHeight) / 2,
				Graphics.TOP | Graphics.LEFT
			);
			
			if (splitText == false) {
				text = localizer.getString("game_flags") + " " + flagString;
			} else {
				text = localizer.getString("game_flags_s") + flagString;
			}
			
			// The flag text is right-aligned with a 3-pixel margin, while the time text starts 3
			// pixels from the left.
			textWidth = smallFont.stringWidth(text);
			
			drawText(
				g, 
				text, 
				screenWidth - textWidth - 3, 
				(panelHeight - textHeight) / 2,
				Graphics.TOP | Graphics.LEFT
			);
			
			break;
		}
			
		return;
	}
	
	private final void drawTiles(Graphics g) {
		
		// Changes only mined cells. An unflagged mine shows the covered tile, and a flagged mine
		// alternates between the covered and mine tiles with blinkFrame.
		for (int i = 0; i < tileMap.length; i++) {
			if (mines[i] != 0) {
				if (flagged[i] != 0) {
					switch (blinkFrame) {
					case 0:
						tileMap[i] = (short) tileCoveredIndex;
						break;
					case 1:
						tileMap[i] = (short) tileMineIndex;
						break;
					}
				} else {
					tileMap[i] = (short) tileCoveredIndex;
				}
			}
		}	
		
		spriteGrid.draw(g);
		
		return;
	}
	
	private final void drawCounts(Graphics g) {
		
		for (int i = 0; i < tileMap.length; i++) {
			if (revealed[i] != 0) {
				// Zero-count cells keep the tile drawCells gave them; only counts of 1 or more get
				// a number tile, for example 3 maps to tileCountBase + 2.
				if (neighborMineCounts[i] > 0) {
					tileMap[i] = (short) (tileCountBase + neighborMineCounts[i] - 1);
				} 
			} 
		}
		
		spriteGrid.draw(g);
		
		return;
	}
	
	private final void drawCells(Graphics g) {
		
		for (int i = 0; i < tileMap.length; i++) {
			if (revealed[i] != 0) {
				// A revealed cell gets tile i + 1, an unrevealed flagged cell gets the mine tile,
				// and any other cell gets tileBaseIndex + i.
				tileMap[i] = (short) (i + 1);
			} else {
				if (flagged[i] != 0) {
					tileMap[i] = (short) (tileMineIndex);
				} else {
					tileMap[i] = (short) (tileBaseIndex + i);
				}
			}
		}
		
		spriteGrid.draw(g);
		
		// drawCounts then overwrites the counted cells and draws the sprite a second time on top.
		drawCounts(g);
		
		return;
	}
	
	private final void drawCursor(Graphics g) {
		
		cursorColorIndex++;
		if (cursorColorIndex >= cursorColors.length) {
			cursorColorIndex = 0;
		}
			
		g.setClip(0, 0, screenWidth, screenHeight);
		
		// Paints over the old cursor frame in black, the grid colour, before the new frame is
		// drawn.
		g.setColor(0, 0, 0);
		g.drawRect(
			gridX + prevCursorX * 11,
			gridY + prevCursorY * 11,
			11,
			11
		);
		
		g.setColor(cursorColors[cursorColorIndex]);
		
		// The colour is chosen before this reset. While a key was pressed within the last 500 ms,
		// each frame therefore steps from 0 to 1 and shows entry 1, holding the colour steady.
		if (System.currentTimeMillis() - lastCursorMoveTime < 500) {
			cursorColorIndex = 0;
		}
		
		g.drawRect(
			gridX + cursorX * 11,
			gridY + cursorY * 11,
			11,
			11
		);
		
		return;
	}
	
	// ============================================================= Game Logic Methods
	
	private final int indexOf(int x, int y) {
		// Row-major index: cell (3, 2) maps to 23.
		return y * 10 + x;
	}
	
	private final void countNeighbors() {
		
		int neighborStartIndex = 0;
		int neighborEndIndex = neighborCount;
		
		int neighbors = 0;
		
		for (int i = 0; i < cellTotal; i++) {
			neighbors = 0;
			neighborStartIndex = 0;
			neighborEndIndex = neighborCount;
			
			// Column 0 starts at offset entry 3 and column 9 stops before entry 6, so no count
			// wraps to the far edge of the neighbouring row. The bounds check below handles the
			// top and bottom rows.
			if (i % 10 == 0) {
				neighborStartIndex = 3;
			}
			if (i % 10 == 9) {
				neighborEndIndex = 6;
			}
			
			for (int n = neighborStartIndex; n < neighborEndIndex; n++) {
				neighborIndex = i + neighborOffsets[n];
				if (neighborIndex >= 0 && neighborIndex < cellTotal) {
					if (mines[neighborIndex] != 0) {
						neighbors++;
					}
				}	
			}
			
			neighborMineCounts[i] = neighbors;
			
		}
		
		return;
	}
	
	private final void revealZero(int index) {
		
		int neighborStartIndex = 0;
		int neighborEndIndex = neighborCount;
		
		if (index % 10 == 0) {
			neighborStartIndex = 3;
		}
		if (index % 10 == 9) {
			neighborEndIndex = 6;
		}
		
		// Flood fill: a zero-count cell reveals every in-bounds neighbour that is not revealed,
		// flagged or mined, then recurses into it. Marking the neighbour revealed before recursing
		// keeps a cell from being entered twice, which limits depth to the 100 cells.
		if (neighborMineCounts[index] == 0) {
			for (int n = neighborStartIndex; n < neighborEndIndex; n++) {
				neighborIndex = index + neighborOffsets[n];
				
				if (neighborIndex >= 0 && neighborIndex < cellTotal) {
					if (revealed[neighborIndex] == 0 && 
						flagged[neighborIndex] == 0 && 
						mines[neighborIndex] == 0) {
							revealed[neighborIndex] = 1;
							revealZero(neighborIndex);
					}
				}
			}	
		} else {
			// A cell with a count is only revealed and does not spread. openCell has already
			// marked the starting cell before calling.
			revealed[index] = 1;
		}
		
		return;
	}
	
	private final void openCell() {
		
		// Flagged cells cannot be opened. repaintPending is still set below, so the press costs a
		// repaint.
		if (flagged[indexOf(cursorX, cursorY)] == 0) {
			if (mines[indexOf(cursorX, cursorY)] != 0) {
				lost = true; 
				explodeTime = System.currentTimeMillis();
				explodedElapsed = 0;
				
				needFullRedraw = true;
				
				soundPlayer.stop(0);
				soundPlayer.play(explodeSoundId, 1);
				// Music stops before the explosion sound plays, and the phone vibrates for 1000
				// ms.
				vibrator.vibrate(1000);
			} else {
				revealed[indexOf(cursorX, cursorY)] = 1;
				revealZero(indexOf(cursorX, cursorY));
				
				solved = true;
				
				// Solved only when every cell without a mine has been revealed.
				for (int i = 0; i < cellTotal; i++) {
					if (mines[i] == 0 && revealed[i] == 0) {
						solved = false;
					}
				}
			}
		}
		
		repaintPending = true;
		
		return;
	}
	
	private final void toggleFlag() {
		
		// Recounts flags from the array rather than trusting the running total.
		flagCount = 0;
		for (int i = 0; i < cellTotal; i++) {
			if (flagged[i] != 0) {
				flagCount++;
			}
		}
		
		if (flagCount > 0 && flagged[indexOf(cursorX, cursorY)] != 0) {
			flagged[indexOf(cursorX, cursorY)] = 0;
			flagCount--;
		} 
		else if (flagCount < mineCountTotal && revealed[indexOf(cursorX, cursorY)] == 0) {
			flagged[indexOf(cursorX, cursorY)] = 1;
			flagCount++;
		}
		
		// Won requires the flags to match the mines cell for cell. With flags capped at the mine
		// count, difficulty 0 wins when all 10 flags sit on the 10 mines.
		won = true;
		for (int i = 0; i < cellTotal; i++) {
			if (flagged[i] != mines[i]) {
				won = false;
			}
		}
		
		repaintPending = true;
		
		return;
	}
	
	// ============================================================= Drawing Methods
	
	private final void drawLost(Graphics g) {
		
		g.setFont(largeFont);
		drawText(g, "", 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Fixing the frame at 0 makes drawTiles show the covered tile for flagged mines on the
		// loss screen.
		blinkFrame = 0;
		
		// Layers are drawn in order: background, cells, mine tiles over them, grid lines, then the
		// HUD on top.
		drawBackground(g);
		
		drawCells(g);
		drawTiles(g);
		drawGrid(g);
		
		drawHud(g);
		
		return;
	}
	
	private final void drawGameOver(Graphics g) {
	
		g.setFont(largeFont);
		
		drawText(g, "", 0, 0, Graphics.TOP | Graphics.LEFT);
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		gameOverColorIndex++;
		if (gameOverColorIndex >= gameOverColors.length) {
			gameOverColorIndex = 0;
		}
			
		text = localizer.getString("game_over");
		
		textWidth = largeFont.stringWidth(text);
		textHeight = largeFont.getHeight();
		
		gameOverX = (screenWidth - textWidth) / 2;
		// Centred across the screen and vertically within the grid. The black copy drawn one pixel
		// up and left acts as a shadow.
		gameOverY = ((gridHeight - textHeight) / 2) + gridY;
		
		g.setColor(0, 0, 0);
		drawText(
			g, 
			text, 
			gameOverX - 1, 
			gameOverY - 1, 
			Graphics.TOP | Graphics.LEFT
		);
		
		g.setColor(gameOverColors[gameOverColorIndex]);
		drawText(
			g, 
			text, 
			gameOverX,
			gameOverY,
			Graphics.TOP | Graphics.LEFT
		);
		
		return;
	}
	
	private final void drawWon(Graphics g) {
		
		g.setClip(0, 0, screenWidth, screenHeight);
		
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		drawImage(
			g, 
			backgroundImage, 
			(screenWidth - backgroundImage.getWidth()) / 2,
			(screenHeight - backgroundImage.getHeight()) / 2,
			Graphics.TOP | Graphics.LEFT
		);
		
		// draw current image
		drawImage(g, currentImage, gridX, gridY, Graphics.TOP | Graphics.LEFT);
		
		g.setColor(0x000000);
		// Shows the whole picture with a one-pixel black frame sized to the picture rather than
		// the grid.
		g.drawRect(
			gridX - 1,
			gridY - 1,
			currentImage.getWidth() + 1,
			currentImage.getHeight() + 1
		);
		
		return;
	}
}
