/*
 * Runs the whole game on one thread: run() loops over a state machine, and each pass reads the key
 * bitmask and touch fields that the event callbacks fill in, updates the current state, then calls
 * canvasFrame to repaint and hold the pace at about 20 frames per second. Every state change goes
 * through changeState, which parks the canvas in STATE_LOADING with nextState as the target, and
 * Loader.runStep is called once per frame until it reports done. paint draws the same state from
 * shared static fields such as menuList, popup, menuChoice, subState and subMode, so run and paint
 * must agree on their values. Settings and rankings live in two record stores, read during the
 * splash and written on exit and after a name is entered.
 */
package Main;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import kitUtils.TextRenderer;
import com.renrolia.games.common.RandomUtil;
import unnamed.MenuPanel;
import kitUtils.TextPanel;
import unnamed.Sprite;
import unnamed.StringTable;
import unnamed.VirtualKeyboard;

/**
 * Main game canvas and controller. This canvas handles input, updates the game logic
 * and renders the UI.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
	// Canvas states
	private static final int STATE_LOADING = 0;
	private static final int STATE_SPLASH = 1;
	private static final int STATE_LANGUAGE = 2;
	private static final int STATE_SOUND = 3;
	/**
	 * showNotify compares states by number and resumes music for values 4 to 6 (title, menu,
	 * exit), so changing these numbers changes that behaviour.
	 */
	private static final int STATE_TITLE = 4;
	private static final int STATE_MENU = 5;
	private static final int STATE_EXIT = 6;
	private static final int STATE_GAME = 7;

	// Bit positions inside the key mask
	static final byte KEY_UP = 0;
	/**
	 * Each constant is a bit index into keyMask, not a key code, so the twenty keys fit in one int
	 * with KEY_9 on bit 19.
	 */
	static final byte KEY_DOWN = 1;
	static final byte KEY_LEFT = 2;
	static final byte KEY_RIGHT = 3;
	static final byte KEY_FIRE = 4;
	static final byte KEY_LSK = 5;
	static final byte KEY_RSK = 6;
	static final byte KEY_HASH = 7;
	static final byte KEY_ASTERISK = 8;
	static final byte KEY_CLEAR = 9;
	static final byte KEY_0 = 10;
	static final byte KEY_1 = 11;
	static final byte KEY_2 = 12;
	static final byte KEY_3 = 13;
	static final byte KEY_4 = 14;
	static final byte KEY_5 = 15;
	static final byte KEY_6 = 16;
	static final byte KEY_7 = 17;
	static final byte KEY_8 = 18;
	static final byte KEY_9 = 19;

	// Soft buttons for touch input
	static final int BUTTON_LEFT = 0;
	/**
	 * isButtonTapped only accepts strict hit boxes: the left button covers x 2..59 and the right
	 * one x 181..239, both at y 281..319 on the fixed 240x320 layout.
	 */
	static final int BUTTON_RIGHT = 1;

	/**
	 * Tells if slider control is being pressed.
	 */
	private static boolean sliderPressed;
	
	/**
	 * Current slider position index.
	 */
	private static int sliderIndex;
	
	/**
	 * Slider hold counter.
	 */
	private static int sliderHold;
	
	/**
	 * Force menu select operation.
	 */
	private static boolean selectFlag;

	/**
	 * Minimum time to display the splash image.
	 */
	private static int splashTime = 3000;
	
	/**
	 * Current bitmask representing all pressed buttons.
	 */
	private static int keyMask;
	
	/**
	 * Pending character input, cleared together with the key mask.
	 */
	private static char keyChar;
	
	/**
	 * Background music interface.
	 */
	private static SoundManager soundManager;
	
	/**
	 * Set once in the constructor to a fixed 240x320 rather than read from the device; touch zones
	 * and layout numbers throughout the class assume those values.
	 */
	public static int screenWidth;
	
	public static int screenHeight;
	
	public static int centerX;
	
	public static int centerY;

	/**
	 * Stores last selected state.
	 */
	public static int prevState;
	
	/**
	 * Current selected state.
	 */
	private static int state;
	
	/**
	 * Next selected state.
	 */
	private static int nextState;

	/**
	 * UI Menu list.
	 */
	public static MenuPanel menuList = new MenuPanel();
	
	/**
	 * Submenu select state.
	 */
	public static int subState;

	/**
	 * Button labels width in pixels(1).
	 */
	private static int labelWidth1;
	
	/**
	 * Button labels width in pixels(2).
	 */
	private static int labelWidth2;
	
	/**
	 * Button labels text(1).
	 */
	private static String labelText1 = "";
	
	/**
	 * Button labels text(2).
	 */
	private static String labelText2 = "";
	
	public static long frameTimeMs;
	
	/**
	 * -1 means no popup; setMenuChoice sets 0 (exit question), 1 (string 33), 2 (website address)
	 * or 3 (sound question), and run reads the value to decide what the soft keys do.
	 */
	public static int menuChoice = -1;
	
	/**
	 * Reset to -1 by resetMenu; drawPopup recomputes it each time it builds a popup.
	 */
	private static int popupHeight = -1;
	
	private static int popupWidth = -1;
	
	private static String popupText = null;
	
	/**
	 * One panel is shared by the menuChoice popups and the subState 1 and 3 text screens;
	 * whichever path creates it must clear it and set it to null before the other can build its
	 * own.
	 */
	public static TextPanel popup;
	
	/**
	 * Set when sound is switched on at the sound question, so the title state schedules the
	 * looping track 0 once and then clears the flag.
	 */
	private static boolean musicPending = false;
	
	/**
	 * Persisted as the second byte of the settings record by loadSettings.
	 */
	public static boolean vibrateOn;
	
	/**
	 * Maps a language menu position to the case number used by languageCode; run fills it with six
	 * entries.
	 */
	public static int[] languageIndexes;
	
	/**
	 * Position in languageIndexes, -1 until a language is chosen or loaded; persisted as the first
	 * settings byte, so a saved -1 reads back as -1.
	 */
	private static int languageIndex;
	
	/**
	 * Game string table.
	 */
	public static StringTable textBundle;
	
	/**
	 * Game font.
	 */
	public static TextRenderer font = new TextRenderer(1);
	
	public static Image splashImage;
	
	public static Image backgroundImage;
	
	public static Image frameImage;
	
	public static Image cloudImage;
	
	/**
	 * Happy image.
	 */
	private static Image happyImage;
	
	/**
	 * Menu left arrow image.
	 */
	private static Image menuArrowLeft;
	
	/**
	 * Menu up arrow image.
	 */
	private static Image menuArrowUp;
	
	public static Image arrowLeftImage;
	
	public static Image arrowRightImage;
	
	public static Image overlayImage;
	
	public static Image bottomImage;
	
	public static Image gameOverImage;
	
	/**
	 * Pause screen animation.
	 */
	private static Sprite animation;
	
	/**
	 * Ring thickness of the background circles.
	 */
	protected static int ringWidth = 15;
	
	/**
	 * Tells if GUI elements must be redrawn.
	 */
	public static boolean repaintNeeded;
	
	/**
	 * Gameplay board.
	 */
	public static Board board;
	
	/**
	 * Set to 1 by menu item 20 and 0 by item 21, and also picks the ranking row used by
	 * findRankSlot and insertRank.
	 */
	public static int mode;
	
	/**
	 * 0 while playing, 1 for name entry after a high score, 2 for the game over screen; run and
	 * paint both switch on it.
	 */
	public static int subMode;
	
	public static int finalScore;
	
	/**
	 * Height of the name entry box, computed once when entry starts: prompt height plus one font
	 * line plus 20 px.
	 */
	private static int textBoxHeight;
	
	/**
	 * Ranking position the new score will take, found by findRankSlot; -1 sends the player
	 * straight to the game over screen.
	 */
	private static int rankSlot;
	
	/**
	 * In subMode 1 a true value triggers the one-time setup in run and is then cleared; paint
	 * draws the entry screen only while it is false.
	 */
	public static boolean loadDone;
	
	public static boolean paused = false;
	
	/**
	 * Two rows, one per mode, of five scores each with slot 0 the best; rankNames matches it entry
	 * for entry.
	 */
	private static int[][] rankScores;
	
	private static String[][] rankNames;
	
	/**
	 * Three decorative bubbles built by initSprites, moved and painted by drawBackground, and
	 * released when the menu state is left.
	 */
	private static Bubble[] sprites;
	
	/**
	 * Built lazily by paint on touch devices during name entry; pointerPressed forwards raw
	 * touches to it while it exists.
	 */
	private VirtualKeyboard textInput;
	
	public static boolean hasPointer = false;
	
	/**
	 * Reference height for drag scrolling: a move of more than 10 px from it scrolls one step and
	 * moves the reference to the new pointer position.
	 */
	static int lastPointerY;
	
	static int pointerX;
	
	static int pointerY;
	
	/**
	 * 0 no touch, 1 pressed, 2 dragged; the tap helpers set it back to 0 to consume a touch.
	 */
	static int touchState = 0;
	
	/**
	 * Drag events since the press; under 5 the touch still counts as a tap, and consumers set it
	 * to 5 so the same touch is not read twice.
	 */
	private static int dragSteps = 0;
	
	/**
	 * Taken at the start of every loop pass; states and drawBlink compare it with lastFrameTime to
	 * measure elapsed time.
	 */
	public static long frameTime;
	
	public static long lastFrameTime;
	
	/**
	 * Number of 50 ms slots the last frame took, capped at 5 in canvasFrame.
	 */
	private static int frameSteps;
	
	private static long frameStartTime;
	
	/**
	 * Scheduled start of the next frame; changeState resets it to the current time so loading time
	 * is not treated as lag.
	 */
	private static long nextFrameTime;
	
	/**
	 * frameMs follows from it: 1000 / 20 gives 50 ms per frame.
	 */
	private static int targetFps = 20;
	
	private static int frameMs = 1000 / targetFps;
	
	/**
	 * Set by hideNotify and cleared by showNotify; the menu state stops rescheduling music while
	 * it is true.
	 */
	public static boolean hidden;
	
	/** 
	 * Letters cycled by each numeric key.
	 */
	private static char[][] keypadLetters = { {'0'}, {'1'}, 
		{'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, 
		{'J', 'K', 'L', '5'}, {'M', 'N', 'O', '\u00d1', '6'}, {'P', 'Q', 'R', 'S', '7'}, 
		{'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9' } };
	
	/**
	 * Holds a single space until name entry starts, and run treats that value as empty on the
	 * first pass.
	 */
	private static String typedText = " ";
	
	/**
	 * Index of the last written character of the name, -1 when empty; it never passes maxLength -
	 * 1 (5).
	 */
	private static byte caretPos = -1;
	
	/**
	 * Digit key of the current multi-tap letter; setting it to 0 makes the next digit press start
	 * a new character.
	 */
	private static byte lastKey = -1;
	
	private static byte keyIndex = -1;
	
	/**
	 * Time of the last digit press; a second press of the same key within 1500 ms cycles the
	 * letter instead of adding one.
	 */
	private static long lastKeyTime = 10L;
	
	private static byte maxLength = 6;
	
	private static StringBuffer typedBuffer = new StringBuffer(" ");
	
	/**
	 * Three-colour palettes in the form drawBlink takes, one colour per nested rectangle.
	 */
	public static int[] colorsC = { 0xFFBF00, 0xFF9C00, 0xFFD800 };
	
	public static int[] colorsD = { 0x1E00FF, 0x9000FF, 0xCC00FF };
	
	private static int blinkIndex = 0;
	
	/**
	 * The menu arrows move between -6 and 6 px horizontally and -2 and 2 px vertically, one pixel
	 * every third drawBackground call.
	 */
	private static int wobbleX = 0;
	
	private static int wobbleRange = 6;
	
	private static int wobbleY = 0;
	
	private static int wobbleRangeY = 2;
	
	private static boolean wobbleDirX = true;
	
	private static boolean wobbleDirY = true;
	
	private static int wobbleTick = 0;
	
	/**
	 * Moves as a triangle wave between -3 and 3, one step per menu paint via updatePulse, and
	 * nudges the ranking arrows.
	 */
	public static int pulseOffset = 0;
	
	private static int pulseRange = 3;
	
	private static boolean pulseDir = true;
	
	/**
	 * Makes the splash load settings and the ranking only once, on the first pass after a quarter
	 * of splashTime.
	 */
	private static boolean firstFrame;

	/**
	 * 0 shows the score table, 1 the time table; it indexes rankNames and rankScores.
	 */
	private int rankingTab;

	/**
	 * Top of the ranking list in pixels; 95 is the unscrolled position and scrolling down lowers
	 * it by 10 per step.
	 */
	private int scrollY;

	/**
	 * Written by paint as the y after the last drawn row; run reads it to tell whether rows remain
	 * below the visible area.
	 */
	private int scrollCursor;

	/**
	 * Clears all keypress flags.
	 */
	private static void clearKeys() {
		// Called on every loading frame, so presses made while loading never reach the next
		// screen.
		keyMask = 0;
		keyChar = '\0';
	}
	
	public final void keyPressed(int key) {
		int gameKeyCode = 0;
		// getGameAction can throw for codes it does not map; the exception leaves 0, which matches
		// no direction or FIRE. The raw codes -6, -7 and -8 are the left soft key, right soft key
		// and clear key.
		try {gameKeyCode = getGameAction(key);} catch (Exception e) {}
		
		// Explicit codes are checked before game actions, so digit keys that also map to a
		// direction set only their digit bit. That is why handlers test both, for example KEY_UP
		// or KEY_2.
		if (key == -6) keyMask |= (1 << KEY_LSK);
		else if (key == -7) keyMask |= (1 << KEY_RSK);
		else if (key == KEY_POUND) keyMask |= (1 << KEY_HASH);
		else if (key == KEY_STAR) keyMask |= (1 << KEY_ASTERISK);
		else if (key == -8) keyMask |= (1 << KEY_CLEAR);
		else if (key == KEY_NUM0) keyMask |= (1 << KEY_0);
		else if (key == KEY_NUM1) keyMask |= (1 << KEY_1);
		else if (key == KEY_NUM2) keyMask |= (1 << KEY_2);
		else if (key == KEY_NUM3) keyMask |= (1 << KEY_3);
		else if (key == KEY_NUM4) keyMask |= (1 << KEY_4);
		else if (key == KEY_NUM5) keyMask |= (1 << KEY_5);
		else if (key == KEY_NUM6) keyMask |= (1 << KEY_6);
		else if (key == KEY_NUM7) keyMask |= (1 << KEY_7);
		else if (key == KEY_NUM8) keyMask |= (1 << KEY_8);
		else if (key == KEY_NUM9) keyMask |= (1 << KEY_9);
		else if (gameKeyCode == UP) keyMask |= (1 << KEY_UP);
		else if (gameKeyCode == DOWN) keyMask |= (1 << KEY_DOWN);
		else if (gameKeyCode == LEFT) keyMask |= (1 << KEY_LEFT);
		else if (gameKeyCode == RIGHT) keyMask |= (1 << KEY_RIGHT);
		else if (gameKeyCode == FIRE && key != KEY_NUM5) keyMask |= (1 << KEY_FIRE);
	}

	public final void keyReleased(int key) {
		// Mirrors keyPressed bit for bit; the bit may already be clear if consumeKey took the
		// press first.
		int gameKeyCode = getGameAction(key);

		if (key == -6) keyMask &= ~(1 << KEY_LSK);
		else if (key == -7) keyMask &= ~(1 << KEY_RSK);
		else if (key == KEY_POUND) keyMask &= ~(1 << KEY_HASH);
		else if (key == KEY_STAR) keyMask &= ~(1 << KEY_ASTERISK);
		else if (key == -8) keyMask &= ~(1 << KEY_CLEAR);
		else if (key == KEY_NUM0) keyMask &= ~(1 << KEY_0);
		else if (key == KEY_NUM1) keyMask &= ~(1 << KEY_1);
		else if (key == KEY_NUM2) keyMask &= ~(1 << KEY_2);
		else if (key == KEY_NUM3) keyMask &= ~(1 << KEY_3);
		else if (key == KEY_NUM4) keyMask &= ~(1 << KEY_4);
		else if (key == KEY_NUM5) keyMask &= ~(1 << KEY_5);
		else if (key == KEY_NUM6) keyMask &= ~(1 << KEY_6);
		else if (key == KEY_NUM7) keyMask &= ~(1 << KEY_7);
		else if (key == KEY_NUM8) keyMask &= ~(1 << KEY_8);
		else if (key == KEY_NUM9) keyMask &= ~(1 << KEY_9);
		else if (gameKeyCode == UP) keyMask &= ~(1 << KEY_UP);
		else if (gameKeyCode == DOWN) keyMask &= ~(1 << KEY_DOWN);
		else if (gameKeyCode == LEFT) keyMask &= ~(1 << KEY_LEFT);
		else if (gameKeyCode == RIGHT) keyMask &= ~(1 << KEY_RIGHT);
		else if (gameKeyCode == FIRE && key != KEY_NUM5) keyMask &= ~(1 << KEY_FIRE);
	}

	/**
	 * Returns if a key is pressed (and flushes it).
	 * 
	 * @param key bit position of the key
	 * @param flush unused
	 * @return boolean
	 */
	static boolean consumeKey(byte key, boolean flush) {
		boolean pressed;
		// Clears the bit, which stays clear even if the key was released in between. Each press is
		// reported by the first check only.
		if (pressed = (keyMask & 1 << key) != 0) keyMask &= ~(1 << key);
		// For example, with KEY_LSK held, the first consumeKey(KEY_LSK, ...) returns true and
		// clears bit 5, so the next call returns false until the key is pressed again.
		return pressed;
	}

	public GameCanvas() {
		// The fixed 240x320 size gives a centre of (120, 160), which paint uses for all centred
		// layout.
		setFullScreenMode(true);
		screenWidth = 240;
		screenHeight = 320;
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;
	}

	public static int randomInt(int min, int max) {
		// Delegates to the shared random helper with the same bounds.
		return RandomUtil.randomInRange(min, max);
	}
	
	/**
	 * Creates and launches the game thread.
	 */
	final void startThread() {
		// The thread executes run(), which owns all game updates until the exit state ends the
		// loop.
		Thread thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Returns the two-letter code of the selected language.
	 * 
	 * @return String
	 */
	private static String languageCode() {
		// Example: with languageIndexes[2] = 3 and languageIndex 2 the code is "FR", and callers
		// load "/FR_main.txt"; a value outside 0..8 returns an empty code.
		String code = "";
		switch (languageIndexes[languageIndex]) {
			case 0:
				code = code + "EN";
				break;
			case 1:
				code = code + "DE";
				break;
			case 2:
				code = code + "ES";
				break;
			case 3:
				code = code + "FR";
				break;
			case 4:
				code = code + "IT";
				break;
			case 5:
				code = code + "PT";
				break;
			case 6:
				code = code + "BR";
				break;
			case 7:
				code = code + "PO";
				break;
			case 8:
				code = code + "RU";
				break;
		}
		return code;
	}
	
	public final void pointerPressed(int x, int y) {
		// Each press starts a fresh touch with dragSteps 0 and sets the drag scroll reference to
		// the press height.
		touchState = 1;
		pointerX = x;
		pointerY = y;
		lastPointerY = y;
		dragSteps = 0;
		
		if(textInput != null)
			textInput.handlePointer(x, y);
	}
	
	public final void pointerReleased(int x, int y) {
		// Coordinates of -1 place the pointer outside every isTapIn and button area until the next
		// press.
		touchState = 0;
		pointerX = -1;
		pointerY = -1;
		lastPointerY = -1;
		dragSteps = 0;
	}
	
	public final void pointerDragged(int x, int y) {
		touchState = 2;
		pointerX = x;
		pointerY = y;
		// After five drag events the touch stops counting as a tap for consumers that do not allow
		// drags.
		++dragSteps;
	}

	/**
	 * Returns if the screen is being touched, optionally flushing the tap.
	 * 
	 * @param flush flushes the tap when it is not a drag
	 * @param allowDrag accepts long drags too
	 * @return boolean tapped(true) or not(false)
	 */
	private static boolean consumeTap(boolean flush, boolean allowDrag) {
		boolean tapped;
		// A touch counts when it was just pressed, is a short drag (under 5 steps), or is any drag
		// when allowDrag is set, and only on pointer devices. Flushing happens only with flush set
		// and allowDrag clear, and it also forces dragSteps to 5 so a continuing drag is not
		// reported again.
		if ((tapped = ((touchState == 1) || (touchState == 2 && dragSteps < 5) || (touchState == 2 && allowDrag)) &&
				hasPointer) && flush && !allowDrag) {
			touchState = 0;
			dragSteps = 5;
		}
		return tapped;
	}
	
	/**
	 * Returns if the screen was touched inside an area.
	 * 
	 * @param x1 the left-most screen coordinate
	 * @param y1 the top-most screen coordinate
	 * @param x2 the right-most screen coordinate
	 * @param y2 the bottom-most screen coordinate
	 * @param flush flushes the tap when it is not a drag
	 * @param allowDrag accepts long drags too
	 * @return boolean tapped(true) or not(false)
	 */
	static boolean isTapIn(int x1, int y1, int x2, int y2, boolean flush, boolean allowDrag) {
		boolean tapped;
		// Bounds are strict, so isTapIn(0, 0, 60, 80, ...) accepts x 1..59 and y 1..79. Unlike
		// consumeTap, flushing here resets touchState but leaves dragSteps alone.
		if ((tapped = ((touchState == 1) || (touchState == 2 && dragSteps < 5) || (touchState == 2 && allowDrag)) && hasPointer
				&& pointerX > x1 && pointerX < x2 && pointerY > y1 && pointerY < y2) && flush && !allowDrag)
			touchState = 0;
		return tapped;
	}
	
	/**
	 * Returns if a soft key button was tapped.
	 * 
	 * @param button 0 for the left button, 1 for the right one
	 * @param flush unused
	 */
	static boolean isButtonTapped(int button, boolean flush) {
		boolean tapped = false;

		if (hasPointer) {
			// Only a press or a short drag can hit a button; on a hit dragSteps is forced to 5 and
			// touchState cleared, so one touch fires one button at most once.
			if (touchState == 1 || (touchState == 2 && dragSteps < 5)) {
				if (button == BUTTON_LEFT && pointerX > 1 && pointerX < 60 && 
						pointerY > 280 && pointerY < 320) { 
					dragSteps = 5;
					tapped = true;
				}
				if (button == BUTTON_RIGHT && pointerX > 180 && pointerX < 240 && 
						pointerY > 280 && pointerY < 320) { 
					dragSteps = 5;
					tapped = true;
				}
			}
			if (tapped) touchState = 0;
		}
		return tapped;
	}

	//-------------------------------- Main thread -------------------------------------

	public final void run() {
		// Any exception thrown by the loop ends run without saving or closing.
		try {

		// Initial game configuration
		boolean running = true;

		// Touch support needs both press and motion events, because the drag scrolling code relies
		// on pointerDragged.
		hasPointer = hasPointerEvents() && hasPointerMotionEvents();

		// Without cleaning, this only sets the loading state with nextState as the splash, so the
		// loader runs before the splash appears.
		changeState(STATE_SPLASH, false);

		// -1 marks that no language is known yet; loadSettings may replace it during the splash.
		languageIndex = -1;
		
		firstFrame = true;

		languageIndexes = new int[6];
		languageIndexes[0] = 0;
		languageIndexes[1] = 2;
		languageIndexes[2] = 3;
		languageIndexes[3] = 4;
		languageIndexes[4] = 5;
		languageIndexes[5] = 6;

		soundManager = new SoundManager();
		frameSteps = 1;
		// Frame pacing starts from now, so the first frame does not count as late.
		nextFrameTime = System.currentTimeMillis();
		
		// State machine
		while (running) {
			frameTime = System.currentTimeMillis();
			switch (state) {
			case STATE_LOADING:
				// The loader advances one step per frame and switches to nextState once it reports
				// completion.
				if (Loader.runStep(nextState)) state = nextState;
				clearKeys();
				break;
			case STATE_SPLASH:
				// With splashTime 3000 the settings and ranking are read once after 750 ms, while
				// the splash is still showing.
				if (firstFrame && frameTime - lastFrameTime >= (splashTime >> 2)) {
					loadSettings(false);
					loadRanking(false);
					firstFrame = false;
				}
				if (frameTime - lastFrameTime >= splashTime) {
					// The language menu appears only when no language was loaded and more than one
					// exists; index 0 is set first so the menu's own text can be loaded.
					if (languageIndex == -1 && languageIndexes.length > 1) {
						languageIndex = 0;
						textBundle = new StringTable("/" + languageCode() + "_main.txt");
						changeState(STATE_LANGUAGE, true);
						break;
					} else if (languageIndex == -1) languageIndex = 0;
					textBundle = new StringTable("/" + languageCode() + "_main.txt");
					changeState(STATE_SOUND, true);
				}
				break;
			case STATE_LANGUAGE:
				// changeState sets menuId to -1, so the first frame of this state opens menu 0 and
				// input is read from the next frame.
				if (menuList.menuId == -1) menuList.open(0);
				else {
					// The list is centred vertically: its top is centerY minus half its measured
					// height.
					handleSlider(menuList.itemIds.length, centerY - (menuList.scrollOffset >> 1), menuList.scrollOffset);
					if (consumeKey(KEY_UP, true) || consumeKey(KEY_2, true)) menuList.moveSelection(0);
					else {
						if (consumeKey(KEY_DOWN, true) || consumeKey(KEY_8, true)) menuList.moveSelection(1);
						else if (consumeKey(KEY_LSK, true) || consumeKey(KEY_FIRE, true) || consumeKey(KEY_5, true)
								|| isButtonTapped(BUTTON_LEFT, true) || selectFlag) {
							// reloadMenu takes the highlighted position as the language, reloads
							// the strings and saves settings before the sound question.
							reloadMenu();
							changeState(STATE_SOUND, true);
						}
					}
				}
				break;
			case STATE_SOUND:
				// The sound question popup is requested on the first frame; later frames let up
				// and down scroll its text.
				if (menuChoice == -1) setMenuChoice(3);
				else if (menuChoice != -1) {			
					if (consumeKey(KEY_UP, true) || consumeKey(KEY_2, true)) popup.scroll(1);
					else if (consumeKey(KEY_DOWN, true) || consumeKey(KEY_8, true)) popup.scroll(0);
				}
				// The left choice turns sound on and asks the title state to start the music; the
				// right choice leaves it off.
				if (consumeKey(KEY_LSK, true) || consumeKey(KEY_FIRE, true) || consumeKey(KEY_5, true)
						|| isButtonTapped(BUTTON_LEFT, true)) {
					SoundManager.enabled = true;
					changeState(STATE_TITLE, true);
					musicPending = true;
				}
				else if (consumeKey(KEY_RSK, true) || isButtonTapped(BUTTON_RIGHT, true)) {
					SoundManager.enabled = false;
					changeState(STATE_TITLE, true);
				}
				break;
			case STATE_TITLE:
				if (musicPending) {
					// Track 0 is scheduled looping, as the menu state and showNotify also do.
					SoundManager.schedule((byte) 0, true, 0);
					musicPending = false;
				}
				if (consumeKey(KEY_LSK, true) || consumeKey(KEY_FIRE, true) || consumeKey(KEY_5, true)
						|| consumeTap(true, false)) changeState(STATE_MENU, true);
				break;
			case STATE_MENU:
				if (menuList.menuId == -1) menuList.open(1);
				else {
					// The menu track is rescheduled on every frame while the canvas is visible.
					if (!hidden) SoundManager.schedule((byte) 0, true, 0);
					// While a popup is open, keys act on the popup and the menu list is ignored.
					if (menuChoice != -1) {
						if (consumeKey(KEY_UP, true) || consumeKey(KEY_2, true)) popup.scroll(1);
						else if (consumeKey(KEY_DOWN, true) || consumeKey(KEY_8, true)) popup.scroll(0);
						else if (consumeKey(KEY_LSK, true) || consumeKey(KEY_FIRE, true) || consumeKey(KEY_5, true)
								|| isButtonTapped(BUTTON_LEFT, true)) {
							switch (menuChoice) {
							// Exit question: confirm ends the game loop through STATE_EXIT.
							case 0:
								changeState(STATE_EXIT, true);
								break;
							case 2:
								// Website popup: confirm opens the address and exits if the
								// platform accepts the request.
								openWebsite();
								break;
							}
						}
						else if (consumeKey(KEY_RSK, true) || isButtonTapped(BUTTON_RIGHT, true)) {
							switch (menuChoice) {
							case 0:
							case 2:
								resetMenu();
								break;
							// Closing popup 1 also reopens menu 4, which it was opened from.
							case 1:
								menuList.open(4);
								resetMenu();
								break;
							}
						}
					}
					else {
						// 0 is the menu list, 1 and 3 are scrolling text screens, 4 is the ranking
						// table.
						switch (subState) {
						case 0:
							if (menuChoice != -1 || (menuChoice == -1 && subState == 0)) {
								handleSlider(menuList.itemIds.length, centerY - (menuList.scrollOffset >> 1), menuList.scrollOffset);
							}
							if (consumeKey(KEY_UP, true) || consumeKey(KEY_2, true)) menuList.moveSelection(0);
							else if (consumeKey(KEY_DOWN, true) || consumeKey(KEY_8, true)) menuList.moveSelection(1);
							else if (consumeKey(KEY_LSK, true) || consumeKey(KEY_FIRE, true) || consumeKey(KEY_5, true)
									|| isButtonTapped(BUTTON_LEFT, true) || selectFlag) {
								// Menu ids: 0 language, 1 main, 2 game mode, 3 options, 4 the
								// ranking and information submenu; each switch below maps item ids
								// to actions.
								switch (menuList.menuId) {
								case 0:
									reloadMenu();
									menuList.open(1);
									break;
								case 1:
									// Main menu items: 10 mode choice, 11 options, 12 submenu 4,
									// 13 website popup, 14 exit question.
									switch (menuList.itemIds[menuList.selectedIndex]) {
									case 10:
										menuList.open(2);
										break;
									case 11:
										menuList.open(3);
										break;
									case 12:
										menuList.open(4);
										break;
									case 13:
										setMenuChoice(2);
										break;
									case 14:
										setMenuChoice(0);
										break;
									}
									break;
								case 2:
									switch (menuList.itemIds[menuList.selectedIndex]) {
									// Both modes enter the game state; mode decides which ranking
									// row a score is compared with.
									case 20:
										mode = 1;
										changeState(STATE_GAME, true);
										break;
									case 21:
										mode = 0;
										changeState(STATE_GAME, true);
										break;
									}
									break;
								case 3:
									switch (menuList.itemIds[menuList.selectedIndex]) {
									case 25:
										// Item 25 toggles sound, stopping or restarting track 0 at
										// once, and buildLabels refreshes the menu text to show
										// the new setting.
										if (SoundManager.enabled) {
											SoundManager.enabled = false;
											SoundManager.stop();
										}
										else {
											SoundManager.enabled = true;											
											SoundManager.schedule((byte) 0, true, 0);
										}
										menuList.buildLabels();
										break;
									case 26:
										// Turning vibration on gives a 200 ms buzz as
										// confirmation; vibrate does nothing when it is off.
										vibrateOn = !vibrateOn;
										if (vibrateOn) vibrate(200);
										menuList.buildLabels();
										break;
									case 27:
										// Item 27 reopens the language list.
										menuList.open(0);
										break;
									}
									break;
								case 4:
									switch (menuList.itemIds[menuList.selectedIndex]) {
									// Items 30 to 33 open the ranking, the text screens for
									// strings 45 and 46, or popup 1.
									case 30:
										showRankingTab(0);
										subState = 4;
										break;
									case 31:
										subState = 1;
										break;
									case 32:
										subState = 3;
										break;
									case 33:
										setMenuChoice(1);
										break;
									}
									break;
								}
								// Clearing selectFlag here makes a slider release select one item
								// only once.
								selectFlag = false;
							}
							else if (consumeKey(KEY_RSK, true) || isButtonTapped(BUTTON_RIGHT, true)) {
								// Back from any submenu returns to the main menu; back on the main
								// menu asks the exit question.
								switch (menuList.menuId) {
								case 0:
								case 2:
								case 3:
								case 4:
									menuList.open(1);
									break;
								case 1:
									setMenuChoice(0);
									break;
								}
							}
							break;
						case 1:
						case 3:
							// Dragging by more than 10 px scrolls the text one step and moves the
							// reference, so a long drag scrolls several steps.
							if (consumeTap(false, true)) {
								if (pointerY - 10 > lastPointerY) {
									lastPointerY = pointerY;
									popup.scroll(0);
								}
								if (pointerY + 10 < lastPointerY) {
									lastPointerY = pointerY;
									popup.scroll(1);
								}
							}
							if (consumeKey(KEY_UP, true) || consumeKey(KEY_2, true)) popup.scroll(1); 
							else if (consumeKey(KEY_DOWN, true) || consumeKey(KEY_8, true)) popup.scroll(0);
							// Leaving a text screen frees the panel built by paint and swaps font
							// 2 back for font 0.
							if (consumeKey(KEY_RSK, true) || isButtonTapped(BUTTON_RIGHT, true)) {
								popup.clear();
								popup = null;
								subState = 0;
								TextRenderer.unloadFont(2);
								TextRenderer.selectFont(0);
							}
							break;
						case 4:
							boolean sideTapped = false;
							boolean draggedDown = false;
							boolean draggedUp = false;
							// Taps in the top left and top right 60x80 corners switch tabs like
							// left and right keys.
							if (isTapIn(0, 0, 60, 80, true, false) 
									|| isTapIn(180, 0, 240, 80, true, false)) sideTapped = true;
							if (consumeTap(false, true)) {
								if (pointerY - 10 > lastPointerY) {
									lastPointerY = pointerY;
									draggedDown = true;
								}
								if (pointerY + 10 < lastPointerY) {
									lastPointerY = pointerY;
									draggedUp = true;
								}
							}
							if (consumeKey(KEY_UP, true) || consumeKey(KEY_2, true) || draggedDown) { 
								// Scrolling up stops when the list is back at its top of 95.
								if (scrollY < 95) scrollY += 10;
							}
							else if ((consumeKey(KEY_DOWN, true) || consumeKey(KEY_8, true) || draggedUp)
									&& scrollCursor > screenHeight - 30) {
								// Scrolling down is allowed only while the last paint ran out of
								// room, meaning rows remain below the visible area.
								scrollY -= 10;
							}
							if (consumeKey(KEY_4, true) || consumeKey(KEY_LEFT, true)
									|| consumeKey(KEY_6, true) || consumeKey(KEY_RIGHT, true) || sideTapped) { 
								// rankingTab toggles between 0 and 1, and showRankingTab resets the
								// scroll to the top.
								showRankingTab(1 - rankingTab);
							}
							else if (consumeKey(KEY_RSK, true) || isButtonTapped(BUTTON_RIGHT, true)) {
								// Leaving the ranking frees its arrow images; paint reloads them
								// the next time the table is shown.
								menuArrowLeft = null;
								menuArrowUp = null;
								TextRenderer.unloadFont(3);
								subState = 0;
							}
							break;
						}
					}
				}
				break;
			case STATE_EXIT:
				// The loop ends after this pass, then settings and the ranking are saved before
				// the MIDlet finishes.
				running = false;
				break;
			case STATE_GAME:
				switch (subMode) {
				case 0:
					if (paused) {
						if (consumeKey(KEY_LSK, true) || consumeKey(KEY_FIRE, true) || consumeKey(KEY_5, true)
								|| isButtonTapped(BUTTON_LEFT, true)) {
							// Resuming selects the gameplay font again and drops the pause
							// animation; paint rebuilds it on the next pause.
							paused = false;
							TextRenderer.selectFont(3);
							animation = null;
						}
						else if (consumeKey(KEY_RSK, true) || isButtonTapped(BUTTON_RIGHT, true)) {
							paused = false;
							animation = null;
							changeState(STATE_MENU, true);
						}
					}
					else board.update();
					break;
				case 1:
					if (loadDone) {
						TextRenderer.unloadFont(2);
						TextRenderer.unloadFont(3);
						
						// -1 means the score beats no stored entry, so the player goes straight to
						// the game over screen with track 2.
						if ((rankSlot = findRankSlot(mode, finalScore)) == -1) {
							subMode = 2;
							SoundManager.schedule((byte) 2, false, 0);
							bottomImage = null;
						} 
						else {
							TextRenderer.selectFont(1);
							// The box height is the wrapped prompt height at 200 px, plus one line
							// for the name and 10 px of padding above and below.
							textBoxHeight = font.measureHeight(textBundle.getString(44), 200, 0);
							textBoxHeight += TextRenderer.fontHeight() + (10 << 1);
							happyImage = loadImage(Res.IMG_THREE_FRIENDS);
							TextRenderer.loadFont(0);
							lastFrameTime = frameTime;
							// The name starts empty with no caret, ready for multi-tap or touch
							// keyboard input.
							typedText = "";
							caretPos = -1;
							typedBuffer.setLength(0);
						}
						loadDone = false;				
					}
					else {
						int digit = -1;
						
						// Clears the single-space placeholder left in typedText before entry
						// began.
						if (typedText.equals(" ")) {
							typedText = "";
							typedBuffer.setLength(0);
						}
						
						// Confirm needs a non-empty name; it inserts the entry, saves the whole
						// ranking and shows the game over screen.
						if (!typedText.equals("") && (consumeKey(KEY_LSK, true) || isButtonTapped(BUTTON_LEFT, true))) {
							subMode = 2;
							SoundManager.schedule((byte) 2, false, 0);
							bottomImage = null;
							happyImage = null;
							TextRenderer.unloadFont(3);
							insertRank(mode, rankSlot, finalScore, typedText);
							loadRanking(true);
						}
						else if (!consumeKey(KEY_RSK, true) && !isButtonTapped(BUTTON_RIGHT, true) &&
								!consumeKey(KEY_CLEAR, true)) {
							if (consumeKey(KEY_1, true)) digit = 1;
							else if (consumeKey(KEY_2, true)) digit = 2;
							else if (consumeKey(KEY_3, true)) digit = 3;
							else if (consumeKey(KEY_4, true)) digit = 4;
							else if (consumeKey(KEY_5, true)) digit = 5;
							else if (consumeKey(KEY_6, true)) digit = 6;
							else if (consumeKey(KEY_7, true)) digit = 7;
							else if (consumeKey(KEY_8, true)) digit = 8;
							else if (consumeKey(KEY_9, true)) digit = 9;
						}
						else if (caretPos != -1) {
							// Keeps the caret within the six stored characters before deleting.
							if (caretPos > maxLength - 1) caretPos = (byte) (maxLength - 1);
							
							if (caretPos != -1) {
								--caretPos;
								typedBuffer.setLength(caretPos + 1);
								// lastKey 0 makes the next digit press start a new character
								// instead of cycling the deleted one.
								keyIndex = 0; lastKey = 0;
							}
							clearKeys();
						}
						
						if (digit != -1) {
							// Same key pressed again quickly cycles the letter
							if (digit == lastKey && 
									System.currentTimeMillis() - lastKeyTime <= 1500L) {
								++keyIndex;
								if (keyIndex >= keypadLetters[lastKey].length - 1) keyIndex = 0;
							} 
							else {
								// A new character moves the caret forward; at the sixth position
								// it stays on the last character and overwrites it.
								++caretPos;
								if (caretPos == maxLength) {
									--caretPos;
								} else if (typedBuffer.length() < caretPos + 1) typedBuffer.setLength(caretPos + 1);
								lastKey = (byte) digit;
								keyIndex = 0;
							}
							// Writes the chosen letter at the caret, covering both a new character
							// and a cycled one.
							typedBuffer.setCharAt(caretPos, keypadLetters[lastKey][keyIndex]);
							lastKeyTime = System.currentTimeMillis();
						}
						
						if (textInput != null) {
							// Taps are passed to the on-screen keyboard, which queues the
							// character it hit.
							if (consumeTap(true, false))
								textInput.handlePointer(pointerX, pointerY);

							if (textInput.hasPendingKey()) {
								char typedChar = textInput.takeKey().charAt(0);
								// The keyboard's '<' key acts as backspace, like the clear key.
								if (typedChar == '<') {
									if (caretPos != -1) {
										--caretPos;
										typedBuffer.setLength(caretPos + 1);
										keyIndex = 0; lastKey = 0;
									}
								} else {
									++caretPos;
									// keyIndex is reused here to hold the current buffer length.
									// With 6 characters already stored, the caret clamps to 5 and
									// nothing is written, so extra on-screen letters are dropped.
									// lastKey 0 makes the next digit start a new character.
									keyIndex = (byte) typedBuffer.length(); lastKey = 0;
									if (caretPos > maxLength - 1) caretPos = (byte) (maxLength - 1);
									if (keyIndex < maxLength) {
										typedBuffer.setLength(caretPos + 1);
										typedBuffer.setCharAt(caretPos, typedChar);
									}
								}
							}
						}				
						
						// Rebuilt every frame so paint and the confirm check see the current name.
						typedText = typedBuffer.toString();
					}
					break;
				case 2:
					// Any confirm or back key, or a tap, returns from the game over screen to the
					// menu.
					if (consumeKey(KEY_LSK, true) || consumeKey(KEY_RSK, true) ||
						consumeKey(KEY_FIRE, true) || consumeKey(KEY_5, true)
							|| consumeTap(true, false)) changeState(STATE_MENU, true);
					break;
				}
				break;
			}

			// Refresh canvas
			canvasFrame();
		}
		// Saves settings and the ranking before the MIDlet is told to finish.
		loadSettings(true);
		loadRanking(true);
		BoboLinkies_MIDlet.firexitMidlet.notifyDestroyed();

		}
		catch(Exception e) {}
	}
	
	/**
	 * Updates music and fonts, repaints and waits for the next frame slot.
	 */
	private void canvasFrame() {
		// Music and font animations advance once per frame, before the wait, so they keep the
		// game's pace.
		soundManager.update();
		repaint();
		TextRenderer.tickAnimations();

		// frameSteps counts whole 50 ms slots since the scheduled start: 120 ms late gives 2
		// slots. The cap of 5 moves nextFrameTime forward by at most 250 ms, so after a long stall
		// later frames skip the wait until the schedule catches up.
		if ((frameSteps = (int) (((frameStartTime = System.currentTimeMillis()) - nextFrameTime) / frameMs)) > 5)
			frameSteps = 5;
		// On time, the thread yields until a full 50 ms has passed since the scheduled start, then
		// counts one slot.
		if (frameSteps == 0) {
			frameSteps = 1;
			while (System.currentTimeMillis() - nextFrameTime < frameMs) {
				Thread.yield();
			}
		}
		try {
			// A short sleep every frame lets other threads, such as event handling, run.
			Thread.sleep(5L);
		} catch (InterruptedException e) {}
		// The schedule advances by the slots used, so a late frame does not push every later frame
		// back.
		nextFrameTime += frameSteps * frameMs;
	}

	//------------------------------ Screen UI drawing -----------------------------------

	/**
	 * Game graphics method. This method is the main pipeline where all the rendering starts.
	 * 
	 * @param g graphics context
	 */
	public final void paint(Graphics g) {
		try {
		// Full screen is set again on every paint, and the clip is reset to the whole screen
		// before each state draws.
		setFullScreenMode(true);
		g.setClip(0, 0, screenWidth, screenHeight);

		// State screen selection
		switch (state) {
		case STATE_LOADING:
			// Once the full loading screen has been drawn, later frames redraw only the bar area.
			if (!repaintNeeded) {
				g.setClip(18, 278, 204, 19);
			}
			int showLoading = 0;
			// Only loads into the title, menu or game draw the loading screen; the others leave
			// the previous frame showing.
			switch (nextState) {
			case STATE_SPLASH:
			case STATE_LANGUAGE:
			case STATE_SOUND:
				showLoading = 0;
				break;
			case STATE_TITLE:
				showLoading = 1;
				break;
			case STATE_MENU:
				showLoading = 1;
				break;
			case STATE_GAME:
				showLoading = 1;
				break;
			default:
				showLoading = 0;
				break;
			}
			if(showLoading != 0) {
				
			// Loading screen
			g.setColor(0xA200FF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawCircles(g, 0xA200FF, 0xCC00FF, 0, (260 >> 1) - (screenWidth >> 1), screenWidth, ringWidth);
			// The name entry image is shown when loaded; otherwise the loader image is loaded once
			// and reused.
			if (happyImage != null) drawImageMiddle(g, happyImage, 0, 0, screenWidth, 260);
			else {
				if(Loader.loadingImage == null) try {
					Loader.loadingImage = loadImage(Res.IMG_THREE_FRIENDS);
				} catch(Exception e) {}
				drawImageMiddle(g, Loader.loadingImage, 0, 0, screenWidth, 260);
			}
			// The loading caption is drawn only once font 1 is selected, and repaintNeeded stays
			// set until it has been drawn.
			if (TextRenderer.currentFont == 1) {
				font.drawText(g, textBundle.getString(10), screenWidth >> 1, 280
						- TextRenderer.fontHeight() - 5, 1);
				repaintNeeded = false;
			}

			// Loading bar
			g.setColor(0xFFFFFF);
			g.fillRect(18, 278, 204, 19);
			g.setColor(0xDB203A);
			g.setColor(0x4C1019);
			g.fillRect(20, 280, 200, 15);
			g.setColor(0xDB203A);
			// Bar width is step * 100 / 5 * 200 / 100: step 3 gives 60 * 200 / 100 = 120 px, and
			// step 5 fills all 200 px.
			g.setClip(20, 280, Loader.step * 100 / 5 * 200 / 100, 15);
			g.fillRect(20, 280, 200, 15);
			g.setColor(0xFC9197);
			g.fillRect(20, 282, 200, 6);
			g.setColor(0xFFFFFF);
			g.fillRect(20, 284, 200, 2);
			}
			break;

		case STATE_SPLASH:
			// The splash is drawn once after the state change and left on screen for the following
			// frames.
			if (repaintNeeded) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(splashImage, centerX - (splashImage.getWidth() >> 1), centerY
								- (splashImage.getHeight() >> 1), 0);
				repaintNeeded = false;
			}
			break;

		case STATE_LANGUAGE:
			if (menuList.menuId != -1) {
				// The item height is measured on the first paint, while the offset is still 0, so
				// run and paint place the list at the same height.
				if(menuList.scrollOffset == 0)
					menuList.measureItems(10, 0, 0);
				g.setColor(0xFFC91E);
				g.fillRect(0, 0, screenWidth, screenHeight);
				menuList.drawItems(g, centerX, centerY - (menuList.scrollOffset >> 1),
						1, 10, 1, 0, 0);
				drawButtons(g, textBundle.getString(11), null);
			}
			break;
		case STATE_SOUND:
			if (repaintNeeded) {
				g.setColor(0xA8D828);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawCircles(g, 0xA8D828, 0xB3E825, 0, centerY - centerX, screenWidth, ringWidth);
				// drawPopup returns false while the cloud image is still loading, so this screen
				// keeps repainting until the popup appears.
				boolean shown = drawPopup(g);
				drawButtons(g, textBundle.getString(13), textBundle.getString(14));
				repaintNeeded = !shown;
			}
			break;
		case STATE_TITLE:
			drawImageAt(g, backgroundImage, 0, 0, 0);
			drawImageHCentered(g, frameImage, 0, 5, screenWidth);
			// Touch devices get the tap prompt (string 18) and others the key prompt (string 17).
			if (hasPointer) {
				font.drawRateLimited(g, textBundle.getString(18), centerX,
						screenHeight - (TextRenderer.fontHeight() << 1) - 5, 1, screenWidth - 20, 0);
			} else {
				font.drawRateLimited(g, textBundle.getString(17), centerX,
						screenHeight - (TextRenderer.fontHeight() << 1) - 5, 1, screenWidth - 20, 0);
			}
			break;
		case STATE_MENU:
			if (menuList.menuId != -1) {
				if(menuList.scrollOffset == 0)
					menuList.measureItems(10, 0, 0);
				if (menuChoice == -1) {
					switch (subState) {
						case 0:
							drawBackground(g, true);
							menuList.drawItems(g, centerX, centerY - (menuList.scrollOffset >> 1),
									1, 10, 1, 0, 0);
							break;
						case 1:
						case 3:
							drawBackground(g, false);
							// The text screen panel is built here on first paint, swapping font 0
							// for font 2; the close path in run frees it and undoes the font swap.
							if (popup == null) {
								TextRenderer.unloadFont(0);
								TextRenderer.selectFont(2);
								popup = new TextPanel(font, centerX - (200 >> 1), centerY - (100 >> 1), 
										200, 100, 
										5, 1, true, false);
								popup.setBackgroundColor(0xFFC91E);
								popup.setBorderColor(0xF58020);
								popup.appendText(textBundle.getString(subState == 1 ? 45 : 46), false);
							}
							popup.paint(g);
							break;
						case 4:
							drawBackground(g, false);
							if (menuArrowLeft == null) menuArrowLeft = loadImage(Res.IMG_ARROW_MENU_LEFT);
							if (menuArrowUp == null) menuArrowUp = loadImage(Res.IMG_ARROW_MENU_UP);
							drawBackground(g, false);
							TextRenderer.selectFont(0);
							String title = rankingTab == 0 ? textBundle.getString(39) : textBundle.getString(40);
							// titleBottom is the y below the wrapped title, so the arrows sit
							// halfway down its height; transform 2 mirrors the left arrow into a
							// right one.
							int titleBottom = font.drawText(g, title, centerX, 20, 1, screenWidth - (30 << 1), 0);
							drawImageRegion(g, menuArrowLeft, 30 - menuArrowLeft.getWidth() + pulseOffset,
									20 + ((titleBottom - 20) >> 1) - (menuArrowLeft.getHeight() >> 1), 0, 0);
							drawImageRegion(g, menuArrowLeft, screenWidth - 30 - pulseOffset,
									20 + ((titleBottom - 20) >> 1) - (menuArrowLeft.getHeight() >> 1), 2, 0);
							// Rows start 5 px below scrollY; the arrow above the list shows only
							// when the list is scrolled down from 95.
							scrollCursor = scrollY + 5;
							if (scrollY < 95) drawImageRegion(g, menuArrowUp, centerX - (menuArrowUp.getWidth() >> 1),
									95 - menuArrowUp.getHeight() - pulseOffset, 0, 0);
							// Rows are clipped to the band from y 95 to 30 px above the bottom, so
							// scrolled rows disappear under the title.
							g.setClip(30, 95, screenWidth - (30 << 1), screenHeight - 30 - 95);
							// Drawing stops at the first row starting below the band, so
							// scrollCursor ends past the limit exactly when rows are left unshown.
							for(int slot = 0; slot < rankNames[rankingTab].length && scrollCursor <= screenHeight - 30; slot++) {
								TextRenderer.selectFont(0);
								font.drawText(g, rankNames[rankingTab][slot], centerX, scrollCursor, 1, 1);
								scrollCursor += TextRenderer.fontHeight();
								TextRenderer.selectFont(3);
								if (rankScores[rankingTab][slot] > 0) {
									if (rankingTab == 0) {
										font.drawText(g, "" + rankScores[rankingTab][slot], centerX, scrollCursor, 1);
									} else {
										// Time shown as minutes:seconds
										int minutes;
										// Rank scores for rankingTab 1 are shown as
										// minutes:seconds. For example, 125 gives 2:05 and 45
										// gives 0:45. Entries with score 0 or less show only the
										// name.
										int seconds = (minutes = rankScores[rankingTab][slot] / 60) > 0
												? rankScores[rankingTab][slot] % 60 : rankScores[rankingTab][slot];
										font.drawText(g, "" + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds),
												centerX, scrollCursor, 1);
									}
								}
								// Each entry takes a name line, a score line and 10 px of spacing.
								scrollCursor += TextRenderer.fontHeight() + 10;
							}
							g.setClip(0, 0, screenWidth, screenHeight);
							// Transform 3 rotates the up arrow 180 degrees, giving a down arrow
							// when rows remain below.
							if (scrollCursor > screenHeight - 30) drawImageRegion(g, menuArrowUp,
									centerX - (menuArrowUp.getWidth() >> 1), screenHeight - 30 + pulseOffset, 3, 0);
							break;
					}
				}
				else {
					drawBackground(g, false);
					drawPopup(g);
				}
				// Button labels follow the open popup first, then the sub screen, then the menu:
				// only the main list offers string 16 on the right.
				if (menuChoice == 0) 
					drawButtons(g, textBundle.getString(13), 
							textBundle.getString(14));
				else if (menuChoice == 2) 
					drawButtons(g, textBundle.getString(13), 
							textBundle.getString(15));
				else if (menuChoice == 1) 
					drawButtons(g, null, 
							textBundle.getString(15));
				else if (menuChoice == -1 && subState != 0) 
					drawButtons(g, null,
							textBundle.getString(15));
				else if (menuList.menuId != 1)
					drawButtons(g, textBundle.getString(11), 
							textBundle.getString(15));
				else if (menuChoice == -1 && subState == 0)
					drawButtons(g, textBundle.getString(11),
							textBundle.getString(16));
				// Called once per menu paint, so the pulse moves at the frame rate.
				updatePulse();
			}
			break;
		case STATE_GAME:
			switch (subMode) {
				case 0:
					if (board != null) {
						g.setColor(0x87D9ED);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawCircles(g, 0x4FBFDB, 0x87D9ED, 0, (screenHeight >> 1) - (screenWidth >> 1), 
								screenWidth, ringWidth);
						if (!paused) {
							// The board rectangle gets its own ring pattern by clipping to it and
							// redrawing the rings in the board colours.
							g.setClip(Board.getBoardX(), Board.getBoardY(), Board.getBoardWidth(), 
									Board.getBoardHeight());
							g.setColor(0x99BBF6);
							g.fillRect(0, 0, screenWidth, screenHeight);
							drawCircles(g, 0x77AAEE, 0x99BBF6, 0, (screenHeight >> 1) - (screenWidth >> 1), 
									screenWidth, ringWidth);
							g.setClip(0, 0, screenWidth, screenHeight);
						}
						drawImageHCentered(g, bottomImage, 0, screenHeight
								- bottomImage.getHeight(), screenWidth);
						if (!paused) {
							g.setColor(0xA5A4BA);
							g.drawRect(Board.getBoardX(), Board.getBoardY(), 
									Board.getBoardWidth(), Board.getBoardHeight());
						}
						if (!paused) {
							board.render(g);
						}
					}
					break;
				case 1:
					if (!loadDone) {
						g.setColor(0x87D9ED);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawCircles(g, 0x4FBFDB, 0x87D9ED, 0, (screenHeight >> 1) - (screenWidth >> 1), 
								screenWidth, ringWidth);
						// The name entry box reuses the board look: the same clipped ring redraw,
						// limited to a 200 px wide box at y 75.
						g.setClip(centerX - (200 >> 1), 75, 200, textBoxHeight);
						g.setColor(0x99BBF6);
						g.fillRect(0, 0, screenWidth, screenHeight);
						drawCircles(g, 0x77AAEE, 0x99BBF6, 0, (screenHeight >> 1) - (screenWidth >> 1), 
								screenWidth, ringWidth);
						g.setClip(0, 0, screenWidth, screenHeight);
						g.setColor(0xA5A4BA);
						g.drawRect(centerX - (200 >> 1), 75, 200, textBoxHeight);
						drawImageHCentered(g, bottomImage, 0, screenHeight
								- bottomImage.getHeight(), screenWidth);
						
						TextRenderer.selectFont(0);
						font.drawText(g, textBundle.getString(41), 
								centerX, 30, 1, 1);
						
						// Type your name!
						TextRenderer.selectFont(1);
						font.drawText(g, textBundle.getString(44), centerX, 
								85, 1, 200, 0);
						
						// The typed name is drawn directly below the wrapped prompt.
						int nameY = 85 + font.measureHeight(textBundle.getString(44), 200, 0);
						font.drawText(g, typedText, centerX, nameY, 1);
						
						if(hasPointer) {
							// The keyboard is created on the first entry paint and drawn from the
							// next; without touch the happy image takes its place.
							if(textInput == null)
								textInput = new VirtualKeyboard(font, 
									TextRenderer.fonts[TextRenderer.currentFont], 190, 20, 30, 3);
							else
								textInput.paint(g);
						}
						else {
							drawImageHCentered(g, happyImage, 0, 150, screenWidth);
						}						
						
						// Confirm is offered only for a non-empty name, and delete only while
						// there are characters.
						drawButtons(g, typedText.equals("") ? null : textBundle.getString(11), 
								typedText.length() > 0 ? textBundle.getString(12) : null);
					}
					break;
				case 2:
					// Loaded on first use; changeState drops it when the game state is left.
					if (gameOverImage == null) 
						gameOverImage = loadImage(Res.IMG_GAMEOVER);
					g.drawImage(gameOverImage, 0, screenHeight - gameOverImage.getHeight(), 0);
					break;
			}
			// The pause overlay is drawn after the sub mode screen, covering a 200 px band around
			// the centre.
			if (paused) {
				g.setColor(0x0080E3);
				g.fillRect(0, centerY - 100, screenWidth, 200);
				g.setClip(0, centerY - 100 + 8, screenWidth, 184);
				g.setColor(0xFFC91E);
				g.fillRect(0, centerY - 100, screenWidth, 200);
				drawCircles(g, 0xF58020, 0xFFC91E, centerX - 100, centerY - 100, 200, ringWidth);
				g.setClip(0, 0, screenWidth, screenHeight);
				TextRenderer.selectFont(2);
				if (hasPointer) {
					font.drawText(g, textBundle.getString(47), centerX, 80, 1);
				} else {
					font.drawText(g, textBundle.getString(38), centerX, 80, 1);
				}
				
				// The animation is built on the first paused frame and drawn from the next one;
				// run drops it when play resumes or the menu is chosen.
				if (animation == null) {
					(animation = new Sprite(Res.PATH_ID_IGM_RED, ImageNames.names[Res.PATH_ID_IGM_RED] + ".png", 
							ImageNames.names[Res.PATH_ID_IGM_RED] + ".anu", 80, 130, ImageNames.nameCount)).reset();
					animation.setFrame(0);
				} 
				else {
					animation.draw(g);
					animation.advance();
				}
				drawButtons(g, textBundle.getString(11), 
						textBundle.getString(16));
			}
			break;
		}
		} catch (Exception e) {}
	}

	/**
	 * Layout is fixed at 240x320, so size changes are ignored.
	 */
	protected final void sizeChanged(int width, int height) {}

	/**
	 * Pauses the game and stops the music.
	 */
	protected final void hideNotify() {
		// Only gameplay (not the name entry or game-over screen) pauses when the canvas is hidden.
		// Music stops in every state.
		if (state == STATE_GAME && subMode == 0) {
			if (!paused) {
				paused = true;
			}
		}
		// Music stops whenever the canvas is hidden, in every state.
		if(SoundManager.enabled)
			SoundManager.stop();
		hidden = true;
	}

	/**
	 * Resumes the menu music when returning to the foreground.
	 */
	protected final void showNotify() {
		if (SoundManager.enabled) {
			// Music resumes only in the title, menu and exit states; gameplay waits for the player
			// to leave the pause overlay.
			if(state > 3 && state < 7)
				SoundManager.schedule((byte) 0, true, 0);
		}
		hidden = false;
	}

	/**
	 * Changes the internal state to the requested value. This method handles possible changes between
	 * screens. For example, before requesting a new state, the canvas might need to discard the previous
	 * assets or dispose temporary data.
	 * 
	 * @param newState the state to load
	 * @param cleanAssets releases the assets of the current state
	 */
	private static void changeState(int newState, boolean cleanAssets) {
		// The old state is kept so its assets can be released below.
		prevState = state;
		// Every change goes through the loading state, and run switches to nextState when the
		// loader finishes.
		state = STATE_LOADING;
		nextState = newState;
		// A pending slider select must not carry over into the next screen.
		selectFlag = false;
		repaintNeeded = true;

		// Only the resources of the state being left are dropped; fonts and images the next state
		// needs are loaded by the loader.
		if (cleanAssets) {
			switch (prevState) {
			case STATE_SPLASH:
				splashImage = null;
				TextRenderer.unloadFont(1);
				break;
			case STATE_LANGUAGE:
				TextRenderer.unloadFont(0);
				break;
			case STATE_SOUND:
				TextRenderer.unloadFont(0);
				TextRenderer.unloadFont(2);
				cloudImage = null;
				break;
			case STATE_TITLE:
				backgroundImage = null;
				frameImage = null;
				break;
			case STATE_MENU:
				cloudImage = null;
				overlayImage = null;
				arrowLeftImage = null;
				arrowRightImage = null;

				// The menu cleanup expects sprites to have been built by initSprites.
				for (int index = 0; index < sprites.length; index++) {
					if (sprites[index] != null) sprites[index].release();
				}

				Sprite.clearPool();
				sprites = null;
				Bubble.imageLoaded = null;
				TextRenderer.unloadFont(0);
				menuList.selectedIndex = 0;
				menuList.firstIndex = menuList.selectedIndex;
				MenuPanel.arrowImage = null;
				menuList.itemLabels = null;
				SoundManager.stop();
				break;
			case STATE_GAME:
				TextRenderer.unloadFont(3);
				board.dispose();
				board = null;
				gameOverImage = null;
				SoundManager.stop();
				break;
			}
			// Collection is requested right away so the next state's loading has memory.
			System.gc();
		}

		// menuId -1 makes the next state's run code open its own menu on its first frame.
		menuList.menuId = -1;
		menuList.selectedIndex = -1;
		// Restarts frame pacing so time spent here and in loading does not count as lag.
		nextFrameTime = System.currentTimeMillis();
	}
	
	public static void stopPopup() {
		// Clears and drops the shared panel so the next user builds a new one.
		if(popup != null) popup.clear();
		popup = null;
		System.gc();
	}

	public static void vibrate(int duration) {
		// Does nothing when vibration is off, so callers need no check.
		if(!vibrateOn) return;
		
		BoboLinkies_MIDlet.midletDisplay.vibrate(duration);
	}
	
	private static void setMenuChoice(int choice) {
		if (popup != null) {
			popup.clear();
			popup = null;
		}
		// The popup panel is dropped first, so drawPopup builds a new one for this choice.
		menuChoice = choice;
		// Popups use font 2 in place of font 0. The popup itself is built later by drawPopup from
		// popupText.
		TextRenderer.unloadFont(0);
		TextRenderer.selectFont(2);
		switch (choice) {
		case 0:
			// Choices 0 to 2 return at once; only choice 3, the sound question, reaches the end of
			// the switch.
			popupText = textBundle.getString(32);
			return;
		case 1:
			popupText = textBundle.getString(33);
			return;
		case 2:
			popupText = "http://wap.publisher.example";
			return;
		case 3:
			popupText = textBundle.getString(34);
			break;
		}
	}
	
	private static boolean drawPopup(Graphics g) {
		// With no choice set, nothing is drawn and callers get false.
		if (menuChoice == -1) return false;

		TextRenderer.selectFont(2);
		// The cloud image is loaded on the first call, which then returns false, so the popup
		// appears on the following frame.
		if (cloudImage == null) {
			cloudImage = loadImage(Res.IMG_POPUP);
			return false;
		}
		if (popup == null && popupText != null) {
			popupWidth = 200;
			// Example: text 50 px tall gives textHeight 60, and a 100 px cloud gives popupHeight
			// 110; only text taller than that sets the height to textHeight + 10. The panel is
			// centred on textHeight and inset 5 px.
			int textHeight = font.measureHeight(popupText, popupWidth - 10, 0) + 10;
			popupHeight = cloudImage.getHeight() + 10;
			// The popup is at least as tall as the cloud image plus 10 px. Text is wrapped to 190
			// px (popupWidth minus 10).
			if (textHeight > popupHeight) popupHeight = textHeight + 10;
			(popup = new TextPanel(font, centerX - (popupWidth >> 1) + (10 >> 1), 
					centerY - (textHeight >> 1) + (10 >> 1), popupWidth - 10, 
					textHeight, 0, 1, false, false)).appendText(popupText, false);
			// popupText is used up once the popup is built, so it is never created twice.
			popupText = null;
		}
		// Also covers a popupText of null after the panel was cleared, in which case nothing is
		// drawn.
		if (popup == null) return false;
		// The cloud is drawn first as the popup background, centred on the screen, and the panel
		// text goes on top.
		drawImageAt(g, cloudImage, centerX - (cloudImage.getWidth() >> 1),
				centerY - ((cloudImage.getHeight() + 10) >> 1), 0);
		popup.paint(g);
		return true;
	}
	
	private void reloadMenu() {
		// The highlighted position becomes the language, the strings are reloaded, menu labels are
		// rebuilt in the new language, and the choice is saved.
		languageIndex = menuList.selectedIndex;
		textBundle = new StringTable("/" + languageCode() + "_main.txt");
		menuList.buildLabels();
		loadSettings(true);
	}
	
	public static void resetMenu() {
		menuChoice = -1;
		popupHeight = -1;
		popupText = null;
		// Outside the menu the cloud image is dropped; in the menu it is kept because
		// drawBackground draws it every frame, and font 0 replaces the popup font.
		if (state != STATE_MENU) cloudImage = null;
		else {
			TextRenderer.unloadFont(2);
			TextRenderer.loadFont(0);
		}
		if(popup != null)
			popup.clear();
		popup = null;
		System.gc();
	}
	
	private static void drawButtons(Graphics g, String leftLabel, String rightLabel) {
		// Buttons always use font 1, and the caller's font is restored at the end.
		int previousFont = TextRenderer.currentFont;
		TextRenderer.selectFont(1);
		int buttonHeight = TextRenderer.fontHeight() + 4;
		
		// Left button
		if (leftLabel != null) {
			// Widths are cached per side and re-measured only when the label text changes.
			if (!leftLabel.equals(labelText1)) {
				labelText1 = leftLabel;
				labelWidth1 = font.measureWidth(leftLabel);
			}
			
			// A label narrower than 30 px still gets a 30 px button; 4 px is added, so a 20 px
			// label gives 34 px.
			int width = labelWidth1 < 30 ? 30 : labelWidth1;
			width += 4;
			
			// Each button is a set of concentric circles with 4 px rings, as wide as the label
			// area and starting one font line plus 4 px above the bottom.
			drawCircles(g, 0x549431, 0x99CC33, 4, screenHeight - buttonHeight, width, 4);
			font.drawText(g, leftLabel, 4 + (width >> 1), screenHeight - TextRenderer.fontHeight(), 1);
		}
		
		// Right button
		if (rightLabel != null) {
			if (!rightLabel.equals(labelText2)) {
				labelText2 = rightLabel;
				labelWidth2 = font.measureWidth(rightLabel);
			}
			
			int width = labelWidth2 < 30 ? 30 : labelWidth2;
			width += 4;

			drawCircles(g, 0x8C1214, 0xE82514, screenWidth - 4 - width, screenHeight - buttonHeight, width, 4);
			font.drawText(g, rightLabel, screenWidth - 4 - (width >> 1), screenHeight - TextRenderer.fontHeight(), 1);
		}
		
		// Restore the initial font
		if (previousFont != TextRenderer.currentFont) TextRenderer.selectFont(previousFont);
	}
	
	/**
	 * Handles the slider and menu items selection with up/down drags.
	 */
	private static void handleSlider(int items, int top, int height) {
		// The list area spans x 61..299 and y top..top + height. The row is (pointerY - top) /
		// (height / items): a 100 px list of 5 items has 20 px rows, so a touch 45 px below the
		// top picks row 2.
		if (isTapIn(60, top, 300, top + height, false, true)) {
			if ((sliderIndex = (pointerY - top) / (height / items)) != menuList.selectedIndex
					&& sliderIndex >= 0 && sliderIndex < menuList.itemIds.length) {
				// The list scrolls only when it shows fewer items (itemCount) than it holds;
				// firstIndex then follows the selection as it moves.
				boolean scrolls = false;
				if (menuList.itemCount < menuList.itemIds.length) scrolls = true;
				// The selection moves one item at a time toward the touched row, as key presses
				// would, with wrap around at both ends.
				while (sliderIndex < menuList.selectedIndex) {
					if (scrolls && menuList.firstIndex > 0 && menuList.selectedIndex == menuList.firstIndex)
						menuList.firstIndex--;
					menuList.selectedIndex--;
					if (menuList.selectedIndex < 0) {
						menuList.selectedIndex = menuList.itemIds.length - 1;
						
						if (scrolls) menuList.firstIndex = menuList.itemIds.length - menuList.itemCount;
						else menuList.firstIndex = 0;
					}
				}
				while (sliderIndex > menuList.selectedIndex) {
					menuList.selectedIndex++;
					if (scrolls && menuList.selectedIndex >= menuList.itemCount && menuList.firstIndex + menuList.itemCount < menuList.itemIds.length)
						menuList.firstIndex++;
					
					if (menuList.selectedIndex >= menuList.itemIds.length) {
						menuList.selectedIndex = 0;
						menuList.firstIndex = menuList.selectedIndex;
					}
				}
				// Moving to a new row restarts the hold count, so only the last row touched is
				// timed.
				sliderHold = 0;
			}
			// Counts frames while the finger stays on the list.
			sliderHold++;
			sliderPressed = true;
			return;
		}
		// When the touch ends, a hold under 15 frames (750 ms at 20 fps) selects the item through
		// selectFlag; longer holds only move the highlight.
		if (!consumeTap(false, true)) {
			// A short press on the list selects the item
			if (sliderPressed) {
				sliderPressed = false;
				if (sliderHold < 15) {
					selectFlag = true;
				}
			}
			sliderPressed = false;
			sliderHold = 0;
		}
	}

	private static void openWebsite() {
		// The exit state is set only if the platform request does not throw; otherwise the menu
		// stays as it is.
		try {
			BoboLinkies_MIDlet.firexitMidlet.
					platformRequest("http://wap.publisher.example");
			changeState(STATE_EXIT, true);
		} catch (Exception e) {}
	}
	
	public static void initSprites() {
		// Generate the initial random sprites
		sprites = new Bubble[3];
		Bubble.imageLoaded = new int[8];
		
		for (int index = 0; index < sprites.length; index++) {
			boolean falling = index == 1;
			int kind;
			
			// The middle sprite uses one of the falling kinds, the others not
			while (true) {
				// Draws again until the kind fits the slot: kinds 3, 5 and 6 go only to index 1,
				// any other kind to indexes 0 and 2.
				int candidate = RandomUtil.randomInRange(0, 7);
				if (falling && (candidate == 6 || candidate == 5 || candidate == 3)) {
					kind = candidate;
					break;
				}
				if (!falling && candidate != 6 && candidate != 5 && candidate != 3) {
					kind = candidate;
					break;
				}
			}
			// Each bubble starts at its spawn x from LevelData and y 280, near the bottom of the
			// screen.
			sprites[index] = new Bubble(kind, LevelData.spawnPositions[index], 280);
			sprites[index].loadImage();
			
			// Kinds 3, 5 and 6 start in state 7, the rest in state 0.
			if (kind != 6 && kind != 5 && kind != 3)
				sprites[index].setState(0);
			else sprites[index].setState(7);
		}
	}
	
	private static void drawBackground(Graphics g, boolean withOverlay) {
		// Draws background, rings, bottom image, optional overlay, the cloud half above the top
		// edge, the wobbling arrows, then the bubbles, so later layers cover earlier ones.
		g.setColor(0x45A9DF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		drawCircles(g, 0x228ECE, 0x45A9DF, 0, (screenHeight >> 1) - (screenWidth >> 1), screenWidth, ringWidth);
		
		// Menu overlay
		drawImageHCentered(g, bottomImage, 0, screenHeight - bottomImage.getHeight(), screenWidth);
		if(withOverlay) drawImageMiddle(g, overlayImage, 0, 0, screenWidth, screenHeight);
		
		// Cloud
		drawImageHCentered(g, cloudImage, 0, -(cloudImage.getHeight() >> 1), screenWidth);
		
		// Position of left and right arrows (x,y)
		drawImageAt(g, arrowLeftImage, -10 + wobbleX, 10 - wobbleY, 0);
		drawImageAt(g, arrowRightImage, screenWidth - arrowRightImage.getWidth() + 10 - wobbleX, 10 + wobbleY, 0);
		
		// Calculate wobble arrows movements
		if(wobbleTick < 2) wobbleTick++;
		else {
			wobbleTick = 0;
			if(wobbleDirX) { if(wobbleX < wobbleRange) wobbleX++; else wobbleDirX = false; }
			else {if(wobbleX > -wobbleRange) wobbleX--; else wobbleDirX = true;}
			if(wobbleDirY) {if(wobbleY < wobbleRangeY) wobbleY++; else wobbleDirY = false;}
			else {if(wobbleY > -wobbleRangeY) wobbleY--; else wobbleDirY = true;}
		}
		
		// Decorative bubbles
		for (int index = 0; index < sprites.length; index++) {
			// Bubbles move on every draw call, so their speed follows the paint rate.
			if (sprites[index] != null) {
				sprites[index].move();
				sprites[index].paint(g);
			}
		}
	}
	
	/**
	 * Returns a string from the string table.
	 * 
	 * @param index string index
	 * @return String
	 */
	public static String getText(int index) {
		// Thin access to the current language's string table for other classes.
		return textBundle.getString(index);
	}
	
	public static void drawImageRegion(Graphics g, Image image, int x, int y, int transform, int anchor) {
		// A missing image is shown as a 20 px red square at the target point instead of throwing.
		if (image == null) { drawPlaceholder(g, x, y); return; }
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}
	
	public static void drawImageAt(Graphics g, Image image, int x, int y, int anchor) {
		if (image == null) { drawPlaceholder(g, x, y); return; }
		// The anchor argument is not passed on; images are always placed by their top left corner.
		drawImageRegion(g, image, x, y, 0, 0);
	}
	
	private static void drawImageMiddle(Graphics g, Image image, int x, int y, int width, int height) {
		// Centres the image in a box at the origin of the given size; x and y do not shift it.
		if (image == null) { drawPlaceholder(g, 0, 0); return; }
		drawImageAt(g, image, (width >> 1) - (image.getWidth() >> 1), 
				(height >> 1) - (image.getHeight() >> 1),
				0);
	}
	
	private static void drawImageHCentered(Graphics g, Image image, int x, int y, int width) {
		if (image == null) { drawPlaceholder(g, 0, y); return; }
		// Centres horizontally across the given width and keeps y; the x argument does not shift
		// it.
		drawImageAt(g, image, (width >> 1) - (image.getWidth() >> 1), y, 0);
	}
	
	private static void drawPlaceholder(Graphics graphics, int x, int y) {
		graphics.setColor(0xFF0000);
		graphics.fillRect(x, y, 20, 20);
	}
	
	public static void drawCircles(Graphics g, int color1, int color2, int x, int y, int size, int step) {
		// Example: size 240 and step 15 give discs of 240, 210, 180, 150, 120 and 90 px, each
		// inset 15 px, stopping once the diameter is at most a quarter of size (60).
		int offset = 0;
		int diameter = size;
		int color = color1;
		while (diameter > (size >> 1) >> 1) {
			g.setColor(color);
			g.fillArc(x + offset, y + offset, diameter, diameter, 0, 360);
			diameter -= step << 1;
			offset += step;
			// Colours alternate, so equal step and disc width shrinkage give rings of even
			// thickness.
			color = color == color1 ? color2 : color1;
		}
	}
	
	public static void drawBlink(Graphics g, int x, int y, int width, int height, int[] colors) {
		// Every 100 ms the starting colour moves on by one, and the reference time is reset.
		if(frameTime - lastFrameTime > 100L) {
			lastFrameTime = System.currentTimeMillis();
			blinkIndex++;
			if(blinkIndex >= colors.length) blinkIndex = 0;
		}
		// Draw the aura effect
		for(int ring = 0; ring < colors.length; ring++) {
			blinkIndex++;
			if (blinkIndex >= colors.length) blinkIndex = 0;
			if(colors[blinkIndex] != -1) {
				g.setColor(colors[blinkIndex]);
				g.drawRect(x + ring, y + ring,
						width - (ring << 1), height - (ring << 1));
			}
		}
	}
	
	public static void updatePulse() {
		// Triangle wave between -3 and 3: at each limit one call only flips the direction, so the
		// value holds for two calls.
		if(pulseDir) {
			if(pulseOffset < pulseRange) pulseOffset++;
			else pulseDir = false;
		} else if(pulseOffset > -pulseRange) pulseOffset--;
		else pulseDir = true;
	}
	
	public static Image loadImage(String path) {
		try {
			// A failed load gives null, which the draw helpers show as a red placeholder.
			return Image.createImage(path);
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static boolean loadSettings(boolean save) {
		RecordStore store = null;
		RecordEnumeration records = null;
		try {
			byte[] data = new byte[2];
			// Settings use one two-byte record: the language position, then 1 or 0 for vibration.
			store = RecordStore.openRecordStore("BOBO_Config", true);
			records = store.enumerateRecords(null, null, false);
			
			if(save) {
				data[0] = (byte) (languageIndex);
				data[1] = (byte) (vibrateOn ? 1 : 0);
				// Saving overwrites the first record found, or adds one when the store is empty.
				if (records.hasNextElement()) store.setRecord(records.nextRecordId(), data, 0, data.length);
				else store.addRecord(data, 0, data.length);
			}  else {
				try {
					// An empty store makes nextRecordId throw, which lands in the recovery path
					// below.
					byte[] record = store.getRecord(records.nextRecordId());
					languageIndex = record[0];
					vibrateOn = record[1] != 0;
				} catch (Exception e) {
					// Missing or broken settings: store the current ones
					records.reset();
					if (records != null) {
						records.destroy();
						records = null;
					}
					if (store != null) {
						try {
							store.closeRecordStore();
						} catch (RecordStoreException e2) {}
						store = null;
					}
					// Recovery writes the current values and returns false, so the next load finds
					// a valid record.
					loadSettings(true);
					return false;
				}
			}
		} catch (RecordStoreException e) {return false;}
		  finally { 
			 if (records != null) records.destroy();
			 if (store != null) try { store.closeRecordStore(); } catch (RecordStoreException e) {}
			 System.gc();
		}
		return true;
	}
	
	private boolean loadRanking(boolean save) {
		RecordStore store = null;
		RecordEnumeration records = null;
		try {
			// The first call builds two empty tables, with names "---" and scores 0, before
			// reading or writing.
			if (rankNames == null) {
				rankScores = new int[2][5];
				rankNames = new String[2][5];
				
				for(int slot = 0; slot < rankNames[0].length; slot++) rankNames[0][slot] = "---";
				for(int slot = 0; slot < rankNames[1].length; slot++) rankNames[1][slot] = "---";
				
				showRankingTab(0);
			}
			store = RecordStore.openRecordStore("BOBO_ranking", true);
			records = store.enumerateRecords(null, null, false);
			if(save) {
				records.reset();
				
				int total = records.numRecords();
				// A save first deletes every record, then adds ten: mode 0 slots 0..4, then mode 1
				// slots 0..4.
				for(int index = 0; index < total; index++) store.deleteRecord(records.nextRecordId());
				for(int rankMode = 0; rankMode < 2; rankMode++) {
					for(int slot = 0; slot < 5; slot++) {
						int score = rankScores[rankMode][slot];
						// Scores are saved as two big-endian bytes, so 300 becomes 0x01 0x2C; only
						// the low 16 bits survive, so 70000 reads back as 4464.
						byte[] scoreBytes = { (byte) (score >> 8 & 0xFF), (byte) score };
	
						byte[] nameBytes;
						// Each record is the name's bytes followed by the two score bytes, so
						// reading takes all but the last two bytes as the name.
						byte[] record = new byte[(nameBytes = rankNames[rankMode][slot].getBytes()).length + scoreBytes.length];
	
						int pos;
						for(pos = 0; pos < nameBytes.length; pos++) record[pos] = nameBytes[pos]; 
						record[pos] = scoreBytes[0];
						record[pos + 1] = scoreBytes[1];
						store.addRecord(record, 0, record.length);
					}
				}
			}
			else {
				// Each slot is read by record id: the save adds its 10 records last, mode 0 slots
				// 0..4 then mode 1 slots 0..4, so they hold the 10 ids below getNextRecordID.
				for(int rankMode = 2 - 1; rankMode >= 0; rankMode--)	{
					for (int slot = 5 - 1; slot >= 0; slot--) {
						try {
							byte[] record;
							// Example: after a save whose next id is 21, the records are 11..20,
							// and mode 1 slot 4 reads id 21 - 10 + 5 + 4 = 20.
							byte[] nameBytes = new byte[(record = store.getRecord(store.getNextRecordID() - 10 + rankMode * 5 + slot)).length - 2];
							byte[] scoreBytes = new byte[2];
	
							int pos;
							for(pos = 0; pos < nameBytes.length; pos++) {
								nameBytes[pos] = record[pos];
							}
							
							scoreBytes[0] = record[pos]; scoreBytes[1] = record[pos + 1];
	
							// Decoded as a whole, the inverse of the getBytes that saved it.
							rankNames[rankMode][slot] = new String(nameBytes);
							// Rebuilds the unsigned 16-bit score from the two bytes.
							rankScores[rankMode][slot] = ((scoreBytes[0] & 0xFF) << 8) + (scoreBytes[1] & 0xFF);
						} catch (Exception e) {
							// Missing or broken ranking: store the current one
							loadRanking(true);
							records.reset();
							if (records != null) {
								records.destroy();
								records = null;
							}
							if (store != null) {
								try {
									store.closeRecordStore();
								} catch (RecordStoreException e2) {}
								store = null;
							}
							
							return false;
						}
					}
				}
			}
		} catch (RecordStoreException e) {return false;}
		  finally { 
			if (records != null) records.destroy();
			if (store != null) try { store.closeRecordStore(); } catch (RecordStoreException e) {}
			System.gc();	
		}
		return true;
	}
	
	private void showRankingTab(int index) {
		// Switching tabs always shows the list from its top.
		this.rankingTab = index;
		this.scrollY = 95;
	}
	
	private int findRankSlot(int mode, int score) {
		if(rankScores == null) loadRanking(false);
		// Returns the first slot whose score is strictly lower, so ties rank below older entries:
		// with [500, 400, 300, 0, 0], 400 takes slot 2 and 0 returns -1.
		for (int slot = 0; slot < rankScores[mode].length; slot++)
			if (score > rankScores[mode][slot]) return slot;
		return -1;
	}
	
	private static void insertRank(int mode, int slot, int score, String name) {
		// Shifts entries below the slot down by one, dropping slot 4, then writes the new entry
		// into the freed slot.
		for (int index = 4; index > slot; --index) {
			rankScores[mode][index] = rankScores[mode][index - 1];
			rankNames[mode][index] = rankNames[mode][index - 1];
		}

		rankScores[mode][slot] = score;
		rankNames[mode][slot] = name;
	}
}
