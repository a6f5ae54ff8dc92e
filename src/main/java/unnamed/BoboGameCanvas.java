/*
 * Runs a full-screen MIDP game as a state machine on one thread: run() loops update, repaint,
 * serviceRepaints and a frame-rate sleep, and both the update pass and paint() switch on
 * currentState. Every state change goes through enterState, which parks the machine in
 * STATE_SPLASH until Loader reports the target ready, then updateSplash switches to it. Key events
 * only OR bit masks into shared static fields, and each update polls and clears them, with either
 * a repeat filter or a chord-aware variant. Settings and two five-entry ranking boards persist in
 * record stores, read once while loading and written on change and on exit. Name entry for a new
 * ranking score uses multi-tap letters from the digit keys.
 */
package unnamed;

import Main.BoboLinkies_MIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The thread that start() creates runs the loop in run(); almost all state is static, so the
 * update, draw and input helpers share it directly rather than pass it around.
 */
public final class BoboGameCanvas
extends Canvas 
implements Runnable {

	//Nombre estático para el identificador "record store"
	public static final String RECORD_NAME = "BOBO_Config";
	/**
	 * The ranking store holds one record per ranking entry, 2 boards x 5 entries = 10 records,
	 * each the name's bytes followed by a two-byte score.
	 */
	public static final String RANKING_RECORD_NAME = "BOBO_ranking";

	/**
	 * Target frame period in milliseconds; limitFrameRate sleeps off whatever part of it an
	 * iteration did not use, so the loop runs at most about 11 frames per second.
	 */
	public static final int GAME_FRAME_RATE = 90; //ms per frame

	/**
	 * Sentinel -1: keyToIndex returns it for a non-digit mask, and updateScene compares
	 * findRankSlot's -1 "no rank" result against it.
	 */
	public static final int NULL_WORD_LENGTH = -1;

	/**
	 * updateLoading measures from lastKeyTime: it reads the stored data after a quarter of this
	 * (250 ms) and leaves the loading state after the full 1000 ms.
	 */
	public static int STATE_DELAY = 1000; //ms

	public long lastFrameTime = 0L;
	/**
	 * Fixed in the constructor to 176 x 220; every layout constant below is based on these values,
	 * not on the canvas size the device reports.
	 */
	public static int SCREEN_WIDTH;
	public static int SCREEN_HEIGHT;
	public static int CENTER_X;
	public static int CENTER_Y;

	/**
	 * STATES
	 */
	public static final int STATE_SPLASH = 0; //loading screen shown between states
	/**
	 * run() and paint() dispatch on these values in pairs: STATE_OPTIONS runs updateRanking with
	 * drawCredits, and STATE_CREDITS runs updateCredits with drawNameEntry, which is the menu hub.
	 */
	public static final int STATE_LOAD = 1;
	public static final int STATE_MENU = 2;
	public static final int STATE_WARNING = 3;
	public static final int STATE_OPTIONS= 4;
	public static final int STATE_CREDITS = 5;
	public static final int STATE_QUIT = 6;
	public static final int STATE_GAME = 7;

	/**
	 * enterState writes all three: previousState keeps the state being left, currentState becomes
	 * STATE_SPLASH, and nextState holds the target until updateSplash copies it into currentState.
	 */
	public static int previousState;
	public static int currentState;
	public static int nextState;

	/**
	 * Sub-states of STATE_CREDITS: the menu, the two text dialogs (credits and score) and the
	 * ranking view reached with SUB_STATE_CONTINUE.
	 */
	public static final int SUB_STATE_DEFAULT = 0;
	public static final int SUB_STATE_CREDITS_DIALOG = 1;
	public static final int SUB_STATE_SCORE = 3;
	public static final int SUB_STATE_CONTINUE = 4;

	/**
	 * selectedIndex -1 means no menu is loaded; enterState sets it, and the next update calls
	 * addInput with a menu number, after which the draw methods fill it through setMenu.
	 */
	public static MenuView menuSelector = new MenuView();

	public static int subState;

	/**
	 * drawBottomLabels caches the label text with its measured width so a label is measured again
	 * only when its text changes.
	 */
	public static String firstText = ""; //to know the size of the text
	public static int firstTextWidth;
	public static String bodyText = ""; //to know the size of the text
	public static int bodyTextWidth;

	public static final int NULL_DIALOG_TYPE = -1;
	public static final int DIALOG_TYPE_INTERNET = 0;
	public static final int DIALOG_TYPE_EXIT = 1;
	public static final int DIALOG_TYPE_NIB = 2;
	public static final int DIALOG_TYPE_HELP = 3;

	public static long lastInputTime;

	//variables related to dialogs
	public static int dialogType = NULL_DIALOG_TYPE;
	public static int dialogHeight = -1;
	public static int dialogWidth = -1;
	public static String dialogText = null;
	public static Dialog dialog;

	/**
	 * Set on the warning screen: left soft key turns it on, right soft key turns it off.
	 */
	public static boolean soundEnabled;
	public static SoundPlayer soundPlayer;
	/**
	 * Set when sound is chosen on the warning screen; the first updateRanking frame plays sound 0
	 * once and clears it.
	 */
	public static boolean gameOverPending = false;

	public static boolean vibrationEnabled; // True= enable vibrate ; false= disabled vibrate
	/**
	 * languageMap turns a language menu position into a LANG_ constant; languageIndex indexes
	 * languageMap and is -1 until a language is chosen or read from the settings record.
	 */
	public static int[] languageMap;
	public static int languageIndex; // Current language selected

	public static TextTable textTable;

	public static final int ALIGN_CENTER = 1;

	public static Painter fontRenderer = new Painter(1);

	public static Image introImage;
	public static Image creditsImage;
	public static Image creditsOverlay;
	public static Image balloonImage;
	public static Image rankingImage;
	public static Image menuArrowLeft;
	public static Image menuArrowUp;
	public static Image sideArrowLeft;
	public static Image sideArrowRight;
	public static Image backgroundOverlay;
	public static Image footerImage;
	public static Image gameOverImage;
	private static Sprite mascotSprite;

	/**
	 * Also the ring step of every background drawn with drawConcentricArcs.
	 */
	public static int lineSpacing = 11;
	/**
	 * The static screens (splash, intro, warning) draw their full content only while this is true;
	 * enterState sets it for each new state.
	 */
	public static boolean needsRedraw;

	public static Keypad keypad;

	//game scores
	public static final int SCORE_BOARDS_COUNT = 2;
	public static final int SCORES_PER_BOARD = 5;

	public static final int SUB_STATE_GAME_DEFAULT = 0;
	public static final int SUB_STATE_ENTERING_NAME = 1;
	public static final int SUB_STATE_GAME_OVER = 2;

	/**
	 * Board index for the current run and for the ranking: SLOT_GAME is 0 and SLOT_TIME is 1,
	 * picked by selectSlot.
	 */
	public static int selectedSlot;
	public static final int SLOT_GAME = 0;
	public static final int SLOT_TIME = 1;

	/**
	 * Takes the SUB_STATE_GAME_ values; updateScene and drawScene both switch on it.
	 */
	public static int sceneMode;

	/**
	 * The run's result: findRankSlot compares it with the board and insertScore stores it.
	 */
	public static int wordLength;

	/**
	 * Height of the name-entry box, worked out once when name entry begins; resultIndex is the
	 * ranking position the new score will take.
	 */
	public static int inputBoxHeight;
	public static int resultIndex;
	/**
	 * True until updateScene has run the one-time name-entry setup; drawScene skips drawing that
	 * mode while it is set, because inputBoxHeight and playerName are not ready yet.
	 */
	public static boolean inputPending;

	public static final String CURSOR_SYMBOL = "-";

	public static int maxNameLength = 6;
	public static String playerName;

	/**
	 * Digit key of the letter still open for multi-tap, or INACTIVE_KEY once it is committed;
	 * keyRepeatIndex is the position reached in that key's row of keypadLetters.
	 */
	public static int lastKeyCode;
	public static final int INACTIVE_KEY = -1;
	public static int keyRepeatIndex;

	/**
	 * One row per digit key 0 to 9, in tap order: tapping 2 three times quickly gives 'C' and a
	 * fourth tap gives '2'. Row 0 holds punctuation, row 1 a space and '1', and row 6 adds a
	 * letter after '6'.
	 */
	public static char[][] keypadLetters = {{'.',',','?','!','*','+','-'},{' ','1'},{'A','B','C','2'},{'D','E','F','3'},
		{'G','H','I','4'},{'J','K','L','5'},{'M','N','O','6','\u00d1'},{'P','Q','R','S','7'},{'T','U','V','8'},
		{'W','X','Y','Z','9'}};

	/**
	 * When set, the game scene shows the panel with the mascot sprite in place of the keypad, and
	 * update keys only close it.
	 */
	public static boolean showExtraPanel = false;
	private static final int EXTRA_PANEL_DEFAULT_HEIGHT = 150;

	/**
	 * menuPosition is the ranking board on show (0 or 1); menuOffsetY is the list's top y,
	 * scrolled in steps of 10 and never above 85.
	 */
	private int menuPosition;

	private int menuOffsetY;

	/**
	 * The y reached after the last list entry drawn; updateRankingInput allows scrolling down only
	 * while this is past the visible area.
	 */
	private int menuListBottom;

	/**
	 * Indexed [board][entry]; entry 0 is the highest, because findRankSlot and insertScore keep
	 * each board in descending score order.
	 */
	public static int[][] rankingScores;
	public static String[][] rankingNames;

	public static AnimatedActor[] balloons;
	public static final byte BALLOON_COUNT = 3;

	public static final int LANG_ENGLISH = 0;
	public static final int LANG_GERMAN = 1;
	public static final int LANG_SPANISH = 2;
	public static final int LANG_FRENCH = 3;
	public static final int LANG_ITALIAN = 4;
	public static final int LANG_PORTUGUESE = 5;
	public static final int LANG_POLISH = 6;
	public static final int LANG_RUSSIAN = 7;
	/**
	 * Length of languageMap; initLanguages fills its seven slots with LANG_ENGLISH through
	 * LANG_POLISH.
	 */
	public static final int LANGUAGE_COUNT = 7;

	/**
	 * Refreshed at the top of each loop iteration and again in limitFrameRate; the updates and
	 * draws compare times against it instead of reading the clock.
	 */
	public static long currentTime; //time now to reference in operations 

	/**
	 * Reference time for the loading delays, for the multi-tap timeout in name entry, and for the
	 * colour step in drawColorCycleRect, which also writes it.
	 */
	public static long lastKeyTime;	//record the last time any key was pressed. useful in many situations 

	public static int[] colorCycle = {0x1e00ff, 0x9000ff, 0xcc00ff};

	private static int animFrame = 0;	

	/**
	 * updateWobble moves wobbleX between -6 and 6 and wobbleY between -2 and 2, one step on every
	 * third call, and the side arrows in drawBalloonScene are offset by them.
	 */
	public static int wobbleX = 0; //current x position
	public static int wobbleRangeX = 6;

	public static int wobbleY =0; //current y position
	public static int wobbleRangeY = 2;

	private static boolean wobbleXUp = true;
	private static boolean wobbleYUp = true;
	private static int wobbleTicks = 0;


	/**
	 * updateWobbleX moves swingX one step on every call between -3 and 3; the ranking arrows are
	 * offset by it.
	 */
	public static int swingX = 0;	
	public static int swingRange = 3;
	private static boolean swingUp = true;	


	/**
	 * INPUT CODE BLOCK
	 */
	public static int heldKeys = 0;//currently held keys

	/**
	 * pollKeysDebounced drops a mask equal to the one from the previous poll when less than 800 ms
	 * have passed; pollChordKeys uses the 400 ms chord window.
	 */
	public static final int KEY_REPEAT_TIME = 800;
	public static final int KEY_CHORD_TIME = 400;

	public static int releaseMask = 0;
	public static int pressedKeys = 0;
	public static int chordKeys = 0;

	private static int repeatKeys = 0;
	public static long repeatTime = 0L;

	public static long chordTime = 0L;

	/**
	 * True until updateLoading has read the settings and ranking records; reading them once avoids
	 * reloading on every loading frame.
	 */
	public static boolean introPending;

	/**
	 * Only full-screen mode and the fixed screen metrics are set up here; resources, languages and
	 * sound are created by initialize() on the loop thread.
	 */
	public BoboGameCanvas() {
		//Full screen mode: yes
		setFullScreenMode(true);

		SCREEN_WIDTH = 176;
		SCREEN_HEIGHT = 220;
		// 176 >> 1 = 88 and 220 >> 1 = 110.
		CENTER_X = SCREEN_WIDTH >> 1; //center coordinate of screen width
		CENTER_Y = SCREEN_HEIGHT >> 1;//center coordinate of the screen height
	}



	private static int absValue(int i) {
		return (i>=0) ? i : -i;
	}

	/**
	 * Pick a random number in a range
	 * @param min
	 * @param max
	 * @return A random number between min and max
	 */
	public static int randomRange(int min, int max) {
		// Only delegates; range bounds follow MathUtil.randomRange.
		return MathUtil.randomRange(min, max);
	}

	/**
	 * An arithmetic shift, so negative values round down: halve(-5) is -3.
	 */
	private static int halve(int v) {
		return v >> 1;
	}

	private static int doubled(int v) {
		return v << 1;
	}	

	/**
	 * 
	 * Start main execution
	 */
	public final void start(){
		(new Thread(this)).start();
	}

	/**
	 * Create initial resources and setup
	 */
	private void initialize() {
		// Entering STATE_LOAD through enterState makes the first frames run the splash step with
		// nextState LOAD, so Loader prepares the intro image first. languageIndex -1 marks no
		// language yet, and introPending asks updateLoading to read the stored records once.
		enterState(STATE_LOAD, false);
		languageIndex = -1;
		introPending = true;
		initLanguages();
		soundPlayer = new SoundPlayer();
	}

	/**
	 * Positions 0 to 6 of the language menu map one-to-one onto the LANG_ constants they are set
	 * to.
	 */
	private static void initLanguages() {
		languageMap = new int[LANGUAGE_COUNT];

		//For now all languages enabled

		languageMap[0] = LANG_ENGLISH;
		languageMap[1] = LANG_GERMAN;
		languageMap[2] = LANG_SPANISH;
		languageMap[3] = LANG_FRENCH;
		languageMap[4] = LANG_ITALIAN;
		languageMap[5] = LANG_PORTUGUESE;
		languageMap[6] = LANG_POLISH;
	}

	/**
	 * Return current language plain ASCII code. Examples: EN, ES..
	 * @return current language plain ASCII code.
	 */
	private static String languageCode() {
		// Gives the two-letter prefix of the "/XX_main.txt" text file. languageIndex must already
		// be a valid index into languageMap, and a value with no case gives an empty string.
		String string =("");
		switch (languageMap[languageIndex]) {
		case LANG_ENGLISH:
			string+="EN";
			break;
		case LANG_SPANISH:
			string+="ES";
			break;
		case LANG_RUSSIAN:
			string+="RU";
			break;
		case LANG_POLISH:
			string+="PO";
			break;
		case LANG_GERMAN:
			string+="DE";
			break;
		case LANG_FRENCH:
			string+="FR";
			break;
		case LANG_ITALIAN:
			string+="IT";
			break;
		case LANG_PORTUGUESE:
			string+="PT";
			break;	
		}
		return string;
	}//languageCode()

	/**
	 * MIDP event fired when a key is pressed
	 * 
	 * @param keyCode
	 */
	public final void keyPressed(int keyCode) {
		// Keys with no mapping give mask 0 and leave heldKeys as it was; updateKeysPressed then
		// decides whether this press extends a chord.
		heldKeys |= keyToMask(keyCode, true);
		updateKeysPressed();
	}

	/**
	 * MIDP event fired when a key is released
	 * 
	 * @param keyCode
	 */
	public final void keyReleased(int keyCode) {
		// The release mask goes to updateKeysReleased, which may turn a pending chord back into
		// pressedKeys.
		releaseMask &= keyToMask(keyCode, true);
		updateKeysReleased(keyToMask(keyCode, true));
	}

	/**
	 * Limit the number of updates depending on our needs
	 */
	private void limitFrameRate() {
		// Sleeps the rest of the frame period: previous frame at 1000 ms and now 1030 ms gives a
		// 60 ms sleep. lastFrameTime takes the time read before the sleep, and the first frame
		// never sleeps since lastFrameTime starts at 0.
		try {
			currentTime = System.currentTimeMillis();

			if (lastFrameTime>0 &&  currentTime < lastFrameTime + GAME_FRAME_RATE) {
				Thread.sleep((int)(GAME_FRAME_RATE - (currentTime - lastFrameTime)));
			}
			lastFrameTime = currentTime;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	/**
	 * Main thread loop
	 */
	public final void run(){
		// Resources are created here on the loop thread, not in the constructor, so the first
		// iteration already sees an entered state.
		initialize(); 

		boolean alive = true;

		while (alive) {
			currentTime = System.currentTimeMillis();

			switch (currentState) {
			case STATE_SPLASH:
				updateSplash();
				break;
			case STATE_LOAD:
				updateLoading();
				break;
			case STATE_MENU:
				updateMenu();
				break;
			case STATE_WARNING:
				updateDialogState();
				break;
			case STATE_OPTIONS:
				updateRanking();
				break;
			case STATE_CREDITS:
				updateCredits();
				break;
			case STATE_QUIT:
				// Ending the loop here skips Painter and SoundPlayer updates and the final
				// repaint, and goes straight to the save on exit.
				alive = false;
				break;
			case STATE_GAME:
				updateScene();
				break;
			} //switch

			Painter.update();

			SoundPlayer.update();

			//Repaint screen
			repaint();

			// Waits until the pending paint has finished, so each paint sees the state of one
			// completed update before the next update starts.
			serviceRepaints(); //fuerza el ciclo de pintado
			limitFrameRate();
		}//while cicle
		// Settings and ranking are written before the MIDlet is told it is destroyed, so the
		// choices of the last session persist.
		saveSettings(true);
		syncRanking(true);
		BoboLinkies_MIDlet.firexitMidlet.notifyDestroyed();
	}//run

	/**
	 * Canvas paint event
	 * 
	 * @param graphics
	 */
	public final void paint(Graphics graphics){
		// Resets the clip every frame, since draws such as drawSplash and drawExtraPanel narrow
		// it.
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		switch (currentState) {
		case STATE_SPLASH:
			drawSplash(graphics);
			break;
		case STATE_LOAD:
			drawIntroImage(graphics);
			break;
		case STATE_MENU:
			drawMenuScene(graphics);
			break;
		case STATE_WARNING:
			drawAnnouncement(graphics);
			break;
		case STATE_OPTIONS:
			drawCredits(graphics);
			break;
		case STATE_CREDITS:
			drawNameEntry(graphics);
			break;
		case STATE_GAME:
			drawScene(graphics);
			if (showExtraPanel) {
				drawExtraPanel(graphics);
			}
			break;
		}//switch

	}//paint

	/**
	 * Jump to another state, passing through the loading state first
	 * 
	 * @param state	The new section
	 * @param reset	If resources should be reloaded
	 */
	private static void enterState(int state, boolean reset) {
		// The menu selection is cleared so the next state's update reloads its menu through
		// addInput; reset also makes Loader start its work again.
		previousState = currentState;
		currentState = STATE_SPLASH;
		nextState = state;
		needsRedraw = true;
		if (reset) {
			Loader.reset();
		}
		//Reset menu
		menuSelector.selectedIndex = -1;
		menuSelector.selectedItem = -1;
	}

	/**
	 * Free memory resources
	 */
	public static void freeBackground() {
		// Closes and drops the open Dialog and asks for a garbage collection.
		if (dialog != null ) {
			dialog.close();			
		}
		dialog = null;
		System.gc();
	}

	/**
	 * Start device vibration
	 * 
	 * @param duration	Vibration duration in milliseconds
	 */
	public static void vibrate(int duration) {
		// The setting is checked here so callers can vibrate without testing it themselves.
		if (!vibrationEnabled) {
			return;
		} 
		BoboLinkies_MIDlet.midletDisplay.vibrate(duration);
	}

	/**
	 * Set to show a dialog
	 * 
	 * @param type		Dialog type.
	 */
	private static void setDialogType(int type) {
		// Any open Dialog is closed so drawBubble builds a new one from the new dialogText. The
		// palette and font are set before the text is chosen, because drawBubble measures the text
		// with whatever font is active.
		if (dialog != null) {
			dialog.close();
			dialog = null;
		}

		dialogType = type;

		Painter.setPalette(0);
		Painter.setFont(2);

		switch (type) {
		case DIALOG_TYPE_INTERNET:
			dialogText = textTable.getString(29);
			return;
		case DIALOG_TYPE_EXIT:
			dialogText = textTable.getString(30);
			return;			
		case DIALOG_TYPE_NIB:

			String nibURL = "http://wap.publisher.example";
			String nibStr = nibURL.substring("http://".length(), nibURL.length());
			dialogText = nibStr;
			return;
		case DIALOG_TYPE_HELP:
			dialogText = textTable.getString(31);
			break;

		}
	}

	/**
	 * Paint current dialog and return if there's a dialog is shown
	 * 
	 * @param graphics
	 * @return True if the dialog is visible
	 */
	private static boolean drawBubble(Graphics graphics) {
		// Builds the balloon dialog lazily over its first frames: a missing balloon image is
		// loaded and the method returns false, and the next frame creates the Dialog. The text
		// area is 190 wide; the Dialog height is the wrapped text height plus 10, and dialogHeight
		// is the larger of image height + 10 and that height + 10. For a 40 px wrapped text,
		// textHeight is 50 and the Dialog sits at x = 88 - 100 + 5 = -7, y = 110 - 25 + 5 = 90.
		if (dialogType == NULL_DIALOG_TYPE) {
			return false;
		}
		Painter.setFont(2);

		if (balloonImage == null) {
			balloonImage = loadImage("/nubeNaranja.png");
			return false;
		}

		//Create dialog
		if (dialog == null && dialogText != null ) {
			int MIN_WIDTH = 200;
			int MIN_HEIGHT = 10;
			dialogWidth = MIN_WIDTH;
			int textHeight = fontRenderer.measureWrapped(dialogText, dialogWidth - MIN_HEIGHT, 0) + MIN_HEIGHT;
			dialogHeight = balloonImage.getHeight() + MIN_HEIGHT;
			if (textHeight > dialogHeight) {
				dialogHeight = textHeight + MIN_HEIGHT;
			}

			dialog = new Dialog(fontRenderer, CENTER_X - halve(dialogWidth) + halve(MIN_HEIGHT), CENTER_Y - halve(textHeight) + halve(MIN_HEIGHT), dialogWidth - MIN_HEIGHT, textHeight, 0, 1, false, false);
			dialog.setText(dialogText, false);
			dialogText = null;
		}

		if (dialog == null) {
			return false;
		}
		// The balloon image is centred with a 10 px upward shift: y = 110 - (height + 10) / 2.
		drawImage(graphics, balloonImage, CENTER_X-halve(balloonImage.getWidth()), CENTER_Y-halve(balloonImage.getHeight()+10), 0);
		dialog.paint(graphics);

		return true;
	}//drawBubble

	/**
	 * Process dialog input
	 * 
	 * @param keys
	 */
	private static void handleDialogKey(int keys) {
		// The dialog is built on the first frame that paints it, so it may not exist yet.
		if (dialogType == NULL_DIALOG_TYPE || dialog == null) {
			return;
		}

		if ((keys & 0x1002) > 0) {
			dialog.handleKey(1);
		}
		else if ((keys & 0x2080) > 0) {
			dialog.handleKey(0);
		}
	}//handleDialogKey

	/**
	 * In STATE_CREDITS the balloon image stays loaded because drawBalloonScene reads its height
	 * every frame there; in other states it is dropped along with the Dialog.
	 */
	public static void clearDialog() {
		dialogType = NULL_DIALOG_TYPE;
		dialogHeight = -1;
		dialogText = null;
		if (currentState != STATE_CREDITS) {
			balloonImage = null;
		}
		else { //keep the balloonImage in this state
			Painter.setPalette(2);
			Painter.setFontStyle(0);
		}

		if (dialog != null) {
			dialog.close();
		}
		dialog = null;
		System.gc();
	}

	/**
	 * Draws soft-key labels in the bottom corners, left in green and right in red, for each
	 * non-null text. A label's width is max(text width, 30) + 4, so a 20 px text gives 34. The
	 * caller's font is restored afterwards, because the labels always use font 1.
	 */
	private static void drawBottomLabels(Graphics gfx,String first, String second) {
		final int MIN_WIDTH = 30;
		final int ARC_SIZE = 4;
		// - SET BOTTOM BUTTON BARS --------------------/
		int prevFontType= Painter.currentFont;		

		// -- Define buttons colors
		final int leftButton = 0x549431;
		final int rightButton = 0x8c1214;
		final int leftButton_LIGHT = 0x99cc33;
		final int rightButton_LIGHT = 0xe82514; 
		//-- end

		Painter.setFont(1);
		int buttonHeight = Painter.lineHeight() + ARC_SIZE;

		if (first != null) {
			if (!first.equals(firstText)) {
				firstText = first;
				firstTextWidth = fontRenderer.measureText(first);
			}
			//Draw left bottom bar
			//Use a minimum width for the button//
			int width= firstTextWidth < MIN_WIDTH ? MIN_WIDTH : firstTextWidth;		
			width += ARC_SIZE;
			// Concentric discs of diameter 34 with a 4 px step give four rings (34, 26, 18, 10),
			// which form the rounded button shape.
			drawConcentricArcs(gfx, leftButton, leftButton_LIGHT, ARC_SIZE, SCREEN_HEIGHT - buttonHeight, width, ARC_SIZE);

			//Draw text
			fontRenderer.drawText(gfx, first, ARC_SIZE+halve(width), SCREEN_HEIGHT -(0+Painter.lineHeight()), ALIGN_CENTER);
		}

		if (second != null) {
			if (!second.equals(bodyText)) {
				bodyText = second;
				bodyTextWidth = fontRenderer.measureText(second);
			}

			//Draw right bottom bar
			//Use a minimum width for the button//
			int width= bodyTextWidth < MIN_WIDTH ? MIN_WIDTH : bodyTextWidth;
			width += ARC_SIZE;	
			drawConcentricArcs(gfx, rightButton, rightButton_LIGHT, SCREEN_WIDTH - ARC_SIZE - width, SCREEN_HEIGHT - buttonHeight, width, ARC_SIZE);

			//Draw text
			fontRenderer.drawText(gfx, second, SCREEN_WIDTH - ARC_SIZE - halve(width), SCREEN_HEIGHT -(0+Painter.lineHeight()), ALIGN_CENTER); 
		}

		if (prevFontType != Painter.currentFont) {
			Painter.setFont(prevFontType);
		}		
	}//drawBottomLabels

	private void updateSplash() {
		// Loader does one step of work per frame, so the loading bar can be repainted between
		// steps.
		boolean loaded = Loader.advance(nextState);

		// Keys pressed during loading are polled and handed to the release logic, so they do not
		// carry into the next state.
		updateKeysReleased(pollKeysDebounced());

		if (loaded) {
			currentState = nextState;
		}
	}//updateSplash

	/**
	 * After the first full draw, needsRedraw is false and the clip is limited to the bar box (18,
	 * 178, 140, 19), so only the progress bar repaints. needsRedraw is cleared only once the
	 * caption has been drawn with font 1, and the bar's lit width is progress * 136 / 100, so 50 %
	 * gives 68 px.
	 */
	private static void drawSplash(Graphics graphics) {
		if (!needsRedraw)
		{
			graphics.setClip(18, 178, 140, 19);			
		}

		if (Loader.isReady(nextState)) {
			//Draw background		
			graphics.setColor(0xa200ff);
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			final int BOTTOM_COLOR = 0xa200ff;
			final int TOP_COLOR = 0xcc00ff;

			// y = 80 - 88 = -8, which centres the 176 px rings on the 160 px picture area.
			drawConcentricArcs(graphics, BOTTOM_COLOR, TOP_COLOR, 0, halve(160)-halve(SCREEN_WIDTH), SCREEN_WIDTH, lineSpacing); 

			if (rankingImage != null) {
				drawImageCentered(graphics, rankingImage, 0, 0, SCREEN_WIDTH, 160);
			}
			else {
				// A failed image load is ignored so the progress bar can still be shown;
				// drawImageCentered then draws its placeholder.
				if (Loader.loadingImage == null) {
					try {
						Loader.loadingImage = loadImage("/happyFriends.png");
					} catch (Exception e) { }	//so that we can start the progress bar now...
				}
				drawImageCentered(graphics, Loader.loadingImage, 0, 0, SCREEN_WIDTH, 160);
			}

			if (Painter.currentFont == 1)
			{
				fontRenderer.drawText(graphics, textTable.getString(8), SCREEN_WIDTH>>1, 180-Painter.lineHeight()-5, ALIGN_CENTER);
				needsRedraw = false;
			}

			//White base
			graphics.setColor(0xffffff);
			graphics.fillRect(18, 178, 140, 19);

			//Dark bar
			graphics.setColor(0xdb203a);
			graphics.setColor(0x4c1019);
			graphics.fillRect(20, 180, 136, 15);
			graphics.setColor(0xdb203a);

			//Clip to progress, draw progress bar
			graphics.setClip(20, 180, Loader.progress()*136/100, 15);
			graphics.fillRect(20, 180, 136, 15);

			//Light subbar
			graphics.setColor(0xfc9197);
			graphics.fillRect(20, 182, 136, 6);

			//White highlight
			graphics.setColor(0xffffff);
			graphics.fillRect(20, 184, 136, 2);
		}
	}



	/**
	 * Once currentTime is at least 250 ms past lastKeyTime, the settings and ranking are read a
	 * single time, and saveSettings(false) may restore languageIndex. After the full 1000 ms, with
	 * no stored language and several available, it picks position 0 and opens the language menu in
	 * STATE_MENU; with a stored language it loads that text file and goes to STATE_WARNING.
	 */
	private void updateLoading() {
		//load settings and ranking once
		if (introPending) {
			if (currentTime - lastKeyTime >= STATE_DELAY >> 2) {
				saveSettings(false);
				syncRanking(false);
				introPending = false;
			}
		}

		if (currentTime - lastKeyTime >= STATE_DELAY) {
			
				if (languageIndex ==  -1 && languageMap.length>1) {
					//Show the language menu
					languageIndex=0; 		
					String langFile = "/"+languageCode()+"_main.txt";
					textTable = new TextTable(langFile);
					enterState(STATE_MENU, true);
				}else {
					if (languageIndex ==  -1)
					{
						languageIndex=0;
					}
					String langFile = "/"+languageCode()+"_main.txt";
					textTable = new TextTable(langFile);
					enterState(STATE_WARNING, true);
				}
		}	
	}//updateLoading

	/**
	 * Drawn only once per entry into the state, since needsRedraw is cleared at the end.
	 */
	private static void drawIntroImage(Graphics graphics) {
		if (!needsRedraw) {
			return;
		}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		drawImageCentered(graphics, introImage, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		needsRedraw = false;
	}//drawIntroImage

	/**
	 * Scroll keys go to the Dialog and any other keys go to the chord release logic. The right
	 * soft key (0x10000) closes the Dialog and returns to the menu sub-state with palette 2 and
	 * font 0 restored.
	 */
	private static void handleDialogKeys(int keys) {
		// drawMessageDialog builds the dialog on its first paint, so it may not exist yet.
		if (dialog == null) {
			return;
		}
		if ((keys & 0x1002) > 0) {
			dialog.handleKey(1);
		}
		else if ((keys & 0x2080) > 0) {
			dialog.handleKey(0);
		}
		else {
			updateKeysReleased(keys);
		}

		if ((keys & 0x10000) > 0) {
			dialog.close();
			dialog = null;
			subState = SUB_STATE_DEFAULT;
			Painter.setPalette(2);
			Painter.setFont(0);
		}		
	}//handleDialogKeys

	/**
	 * A centred 156 x 130 Dialog (x = 10, y = 45) is built on the first frame of the sub-state,
	 * showing text 42 for the credits sub-state and text 43 for the score sub-state.
	 */
	private static void drawMessageDialog(Graphics graphics) {
		if (dialog == null) {
			Painter.setPalette(0);
			Painter.setFont(2);
			final int WIDTH = 156;
			final int HEIGHT = 130;			
			dialog = new Dialog(fontRenderer, CENTER_X-halve(WIDTH), CENTER_Y-halve(HEIGHT), WIDTH, HEIGHT, 5, 1, true, false);
			dialog.setFillColor(0xffc91e);
			dialog.borderColor = 0xf58020;
			dialog.setText(getText(subState == SUB_STATE_CREDITS_DIALOG ? 42 : 43), false);
		}		
		dialog.paint(graphics);
	}//drawMessageDialog

	private void updateMenu() {
		// The first frame only loads language menu 0 and returns, so the draw has a loaded menu
		// before any key is handled.
		if (menuSelector.selectedIndex == -1) {
			menuSelector.addInput(0); //language menu
			return;
		}
		final int keys = pollKeysDebounced();		

		if ((keys & 0x1002) > 0) {
			menuSelector.moveSelection(0);
		}
		else if ((keys & 0x2080) > 0) {
			menuSelector.moveSelection(1);
		}		
		else if ((keys & 0xc010) > 0) {
			startSelectedGame();
			enterState(STATE_WARNING, true);
		}
	}//updateMenu

	/**
	 * Sets the language from the highlighted menu item, reloads the text table for it and saves
	 * the settings, so the choice survives a restart.
	 */
	private void startSelectedGame() {

		languageIndex = menuSelector.selectedItem;

		String langFile = "/"+languageCode()+"_main.txt";
		textTable = new TextTable(langFile);
		menuSelector.reset();

		saveSettings(true);
	}

	private static void drawMenuScene(Graphics graphics) {
		if (menuSelector.selectedIndex == -1) {
			return;
		}
		// setMenu runs once, the first time the menu is drawn with no visible entries.
		if (menuSelector.visibleCount == 0 ) {
			menuSelector.setMenu(10, 0, 0);
		}
		graphics.setColor(0xffc91e);
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);		
		menuSelector.drawMenu(graphics, CENTER_X, CENTER_Y - halve(menuSelector.visibleCount), 1, 10, ALIGN_CENTER, 0, 0);
	}//drawMenuScene

	private void updateDialogState() {
		final int keys = pollKeysDebounced();		

		// The help dialog is created on the first frame; from the next frame on keys scroll it.
		if (dialogType == NULL_DIALOG_TYPE) { //dialog not created, create it
			setDialogType(DIALOG_TYPE_HELP);
		}
		else {
			handleDialogKey(keys);
		}

		// The left soft key turns sound on and schedules the single sound played in STATE_OPTIONS;
		// the right soft key turns sound off. Both leave for STATE_OPTIONS.
		if ((keys & 0x8000) > 0) {
			soundEnabled = true;
			enterState(STATE_OPTIONS, true);		
			gameOverPending = true;
		}
		else if ((keys & 0x10000) > 0) {
			soundEnabled = false;
			enterState(STATE_OPTIONS, true);		
		}
	}//updateDialogState

	/**
	 * needsRedraw stays true until drawBubble reports a visible Dialog, so the screen keeps
	 * repainting across the frames that load the balloon and build the Dialog, then stops
	 * repainting.
	 */
	private void drawAnnouncement(Graphics graphics) {

        if (!needsRedraw) {
            return;
        }
        graphics.setColor(0xa8d828);
        graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        final int BOTTOM_COLOR = 0xa8d828;
        final int TOP_COLOR = 0xb3e825;

        // CENTER_Y - CENTER_X = 22 centres the 176 px rings vertically on the screen.
        drawConcentricArcs(graphics, BOTTOM_COLOR, TOP_COLOR, 0, CENTER_Y-CENTER_X, SCREEN_WIDTH, lineSpacing);

        boolean hasDialog = drawBubble(graphics);

        drawBottomLabels(graphics, textTable.getString(11), textTable.getString(12));
        needsRedraw = !hasDialog;
    }//drawAnnouncement

	private static void updateRanking() {
		final int keys = pollKeysDebounced();		

		if (gameOverPending) {		
			soundPlayer.play((byte) 0, false); 
			gameOverPending = false; //Just one
		}	

		// Only fire or 5 (0x4010) moves on, to the menu hub in STATE_CREDITS.
		if ((keys & 0x4010) > 0) {
			enterState(STATE_CREDITS, true);
		}
	}//updateRanking

	/**
	 * Paint for STATE_OPTIONS: full-screen image, centred overlay, and text 15 wrapped to 156 px
	 * starting two lines plus 5 px above the bottom.
	 */
	private static void drawCredits(Graphics gfx) {
		drawImage(gfx, creditsImage,0,0, 0);
		drawImageCenteredX(gfx, creditsOverlay, 0, 5, SCREEN_WIDTH); 
		fontRenderer.drawWrappedText(gfx, getText(15), CENTER_X, SCREEN_HEIGHT-doubled(Painter.lineHeight())-5, ALIGN_CENTER, (SCREEN_WIDTH-20), 0);
	}

	/**
	 * Update for the menu hub. Its first frame loads main menu 1 and returns. It reads keys with
	 * pollChordKeys rather than the debounced poll. An open balloon dialog takes all input;
	 * otherwise the sub-state decides. Menu 0 is languages, 1 the main menu, 2 game types, 3
	 * options and 4 the about menu, each handled by its own method below.
	 */
	private void updateCredits() {
		if (menuSelector.selectedIndex == -1) {
			menuSelector.addInput(1); //main menu
			//to evade update/paint
			return;
		}

		soundPlayer.play((byte) 0, true); 

		final int keys = pollChordKeys();

		if (dialogType != NULL_DIALOG_TYPE) {
			updateKeysReleased(keys);
			handleDialogInput(keys);			
			return;				
		}

		switch(subState) {
		case SUB_STATE_DEFAULT:
			updateKeysReleased(keys);
			if ((keys & 0x1002) > 0) {
				menuSelector.moveSelection(0);
			}
			else if ((keys & 0x2080) > 0) {
				menuSelector.moveSelection(1);
			}		
			else if ((keys & 0xc010) > 0) {
				switch (menuSelector.selectedIndex) {
				case 0: //language menu
					startSelectedGame();
					// After a language change the main menu is loaded again, so its entries use
					// the new text table.
					menuSelector.addInput(1); 
					break;
				case 1: //main menu
					handleMainMenuChoice();
					break;
				case 2:
					selectSlot();
					break;
				case 3:
					handleOptionsMenu();
					break;
				case 4:
					handleAboutMenu();
					break;
				}
			}
			else if ((keys & 0x10000) > 0) {
				handleBackMenu();
			}
			break;		
		case SUB_STATE_CREDITS_DIALOG:
		case SUB_STATE_SCORE:
			handleDialogKeys(keys);
			break;
		case SUB_STATE_CONTINUE:
			updateRankingInput(keys);
			break;
		}//switch
	}//updateCredits

	/**
	 * Scroll keys go to the Dialog. Confirm quits for the internet dialog and opens the web page
	 * for the other link dialog. Back closes either of those, while for the exit dialog it also
	 * reopens menu 4, the menu it came from.
	 */
	private void handleDialogInput(int keys) {
		if ((keys & 0x1002) > 0) {
			dialog.handleKey(1);
		}
		else if ((keys & 0x2080) > 0) {
			dialog.handleKey(0);
		}
		else if ((keys & 0xc010) > 0) {
			switch (dialogType) {
			case DIALOG_TYPE_INTERNET:
				enterState(STATE_QUIT, true);
				break;
			case DIALOG_TYPE_NIB:
				openWebsite();
				break;	
			}
		}
		else if ((keys & 0x10000) > 0) {
			switch (dialogType) {
			case DIALOG_TYPE_INTERNET:
			case DIALOG_TYPE_NIB:
				clearDialog();
				break;	
			case DIALOG_TYPE_EXIT:
				menuSelector.addInput(4);
				clearDialog();
				break;
			}
		}//else if		
	}//handleDialogInput

	private void handleMainMenuChoice() {
		// Maps main-menu item ids: 10, 11 and 12 open menus 2, 3 and 4; 13 opens the link dialog;
		// 14 opens the dialog whose confirm quits the game.
		switch (menuSelector.items[menuSelector.selectedItem]) {
		case 10:
			menuSelector.addInput(2);
			break;
		case 11:
			menuSelector.addInput(3);
			break;
		case 12:
			menuSelector.addInput(4);
			break;
		case 13:
			setDialogType(DIALOG_TYPE_NIB);
			break;
		case 14:
			setDialogType(DIALOG_TYPE_INTERNET);
			break;
		}						
	}//handleMainMenuChoice

	/**
	 * Turning sound off stops every sound at once; turning it on plays sound 0 only when playSound
	 * is set.
	 */
	private static void toggleSound(boolean playSound) {
		if (soundEnabled) {
			soundEnabled = false;
			SoundPlayer.stopAll();
		}
		else {
			soundEnabled = true;	
			if (playSound) {
				soundPlayer.play((byte) 0, true);
			}
		}
		menuSelector.reset();
	}

	private static void toggleVibration() {
		// A 200 ms vibration right after enabling confirms the setting; vibrate() does nothing
		// while it is off.
		vibrationEnabled = !vibrationEnabled;	
		if (vibrationEnabled) {
			vibrate(200);
		}			
		menuSelector.reset();
	}

	private void handleOptionsMenu() {			
		// Items 25 and 26 toggle sound and vibration, and 27 opens the language menu.
		switch (menuSelector.items[menuSelector.selectedItem]) {
		case 25:
			toggleSound(true);
			break;
		case 26:
			toggleVibration();
			break;
		case 27:
			menuSelector.addInput(0);
			break;
		}			
	}//handleOptionsMenu

	/**
	 * Back from menus 0, 2, 3 and 4 returns to main menu 1; back on the main menu opens the dialog
	 * whose confirm quits.
	 */
	private void handleBackMenu() {
		//Ir atras;
		switch (menuSelector.selectedIndex) {
		case 0:
		case 2:
		case 3:
		case 4:
			menuSelector.addInput(1); 
			break;
		case 1:		
			setDialogType(DIALOG_TYPE_INTERNET);
			break;
		}		
	}

	private static void selectSlot() {
		// Item 20 starts a game on the time board (SLOT_TIME) and item 21 on SLOT_GAME, and the
		// chosen board is where the result is ranked later.
		switch (menuSelector.items[menuSelector.selectedItem]) {
		case 20:
			selectedSlot = SLOT_TIME;
			enterState(STATE_GAME, true);
			break;
		case 21:
			selectedSlot = SLOT_GAME;
			enterState(STATE_GAME, true);
			break;
		}				
	}

	/**
	 * Quits once the platform request has been made; if it throws, the exception is ignored and
	 * the menu stays as it was.
	 */
	private static void openWebsite() {
		try{
			BoboLinkies_MIDlet.firexitMidlet.platformRequest("http://wap.publisher.example");
			enterState(STATE_QUIT, true);
		}catch(Exception e) {
		}
	}

	private void handleAboutMenu() {
		// Item 30 opens the ranking view at board 0, items 31 and 32 open the credits and score
		// text dialogs, and 33 opens the exit dialog.
		switch (menuSelector.items[menuSelector.selectedItem]) {
		case 30:
			resetMenu(0);
			subState = SUB_STATE_CONTINUE;
			break;
		case 31:
			subState = SUB_STATE_CREDITS_DIALOG;
			break;
		case 32:
			subState = SUB_STATE_SCORE;
			break;
		case 33:	
			setDialogType(DIALOG_TYPE_EXIT);
			break;				
		}			
	}

	/**
	 * Paint for STATE_CREDITS: the balloon scene behind the menu, a text dialog, the ranking list
	 * or a balloon dialog, chosen by dialogType and subState.
	 */
	private void drawNameEntry(Graphics graphics) {
		if (menuSelector.selectedIndex == -1) {
			return;
		}
		if (menuSelector.visibleCount == 0 ) {
			menuSelector.setMenu(10, 0, 0);
		}

		if (dialogType == NULL_DIALOG_TYPE) {
			switch (subState) {
			case SUB_STATE_DEFAULT:
				drawBalloonScene(graphics, true);
				menuSelector.drawMenu(graphics, CENTER_X, CENTER_Y-halve(menuSelector.visibleCount), 1, 10, ALIGN_CENTER, 0, 0);
				break;
			case SUB_STATE_CREDITS_DIALOG:			
			case SUB_STATE_SCORE:
				drawBalloonScene(graphics, false);
				drawMessageDialog(graphics);
				break;
			case SUB_STATE_CONTINUE:
				drawBalloonScene(graphics, false);
				drawRankingList(graphics);
				break;
			}
		}
		else { 
			drawBalloonScene(graphics, false);
			drawBubble(graphics);
		}
		
		 // Label choice: the quit dialog shows texts 11 and 12, the link dialog texts 11 and 13,
		 // any menu other than the main one shows 13 on the right, and the main menu with no
		 // dialog shows 14 on the right.
		 if (dialogType == DIALOG_TYPE_INTERNET) {
             drawBottomLabels(graphics, textTable.getString(11), textTable.getString(12));
         }
		 else if (dialogType == DIALOG_TYPE_NIB) {
			 	drawBottomLabels(graphics, textTable.getString(11), textTable.getString(13));
	        }
	        else if (menuSelector.selectedIndex != 1) {
	            drawBottomLabels(graphics, null, textTable.getString(13));
	        }    
	        else if (dialogType == NULL_DIALOG_TYPE) {
	            drawBottomLabels(graphics, null, textTable.getString(14));
	        }

        // swingX moves once per paint here, which moves the ranking arrows.
        updateWobbleX();
    }//drawNameEntry

	
	/**
	 * Builds three balloon actors: the middle one (x == 1) gets one of the kinds 3, 5 or 6 and
	 * starts in state 7, and the other two get any other kind and start in state 0. The unlock
	 * flags are allocated fresh each time.
	 */
	public static void createBalloons() {
		balloons = new AnimatedActor[BALLOON_COUNT];
		
		AnimatedActor.unlockFlags = new int[8];
		int id;

		for (int x = 0; x < balloons.length; x++) {
			boolean specialBalloon = x==1;
			id = pickBalloonKind(specialBalloon);
			balloons[x] = new AnimatedActor(id, ActorData.actorFiles[x], 190);
			balloons[x].activate();
			//Initial state

			if (id != 6 && id != 5 && id != 3) {
				balloons[x].setState(0);
			}
			else { //special kinds
				balloons[x].setState(7);
			}
		}
	}

	/**
	 * Redraws until the value falls in the wanted group: kinds 3, 5 and 6 when specialBalloon is
	 * set, any other kind when it is not.
	 */
	private static int pickBalloonKind(boolean specialBalloon) {
		int id = 0;

		do { //Pick a random kind
			id = randomRange(0,7);			
			if (specialBalloon) {//Only special kinds
				if (id == 6 || id == 5 || id == 3) {
					break;
				}
			}
			else if (id != 6 && id != 5 && id != 3) {
				break;
			}			
		}while (true);
		return id;
	}//pickBalloonKind

	/**
	 * Leave the scene and free resources
	 */
	public static void releaseBalloons() {
		for (int x = 0; x < balloons.length; x++) {
			balloons[x].releaseSprite();
		}
		Sprite.releaseAll();
		balloons = null;
		AnimatedActor.unlockFlags = null;
	}//releaseBalloons

	/**
	 * Layers the background rings, footer, optional overlay, the balloon image half above the top
	 * edge and the wobbling side arrows, then ticks and paints each actor. Wobble and actor
	 * animation advance once per paint of this scene.
	 */
	private static void drawBalloonScene(Graphics graphics, boolean backgroundActive) {
		final int DARK_COLOR = 0x228ece;
		final int LIGHT_COLOR = 0x45a9df;

		// Fill the background
		graphics.setColor(LIGHT_COLOR); 
		graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		drawConcentricArcs(graphics, DARK_COLOR, LIGHT_COLOR, 0, halve(SCREEN_HEIGHT)-halve(SCREEN_WIDTH), SCREEN_WIDTH, lineSpacing);
		drawImageCenteredX(graphics,footerImage, 0, SCREEN_HEIGHT-footerImage.getHeight(), SCREEN_WIDTH);

		//Paint background overlay
		if (backgroundActive) {
			drawImageCentered(graphics, backgroundOverlay, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}

		drawImageCenteredX(graphics, balloonImage, 0, -halve(balloonImage.getHeight()), SCREEN_WIDTH);
		drawImage(graphics, sideArrowLeft, -10+wobbleX, 10-wobbleY, 0);
		drawImage(graphics, sideArrowRight, SCREEN_WIDTH-sideArrowRight.getWidth()+10-wobbleX, 10+wobbleY, 0);

		updateWobble();

		for (int x = 0; x < balloons.length; x++) {
			if (balloons[x] != null) {
				balloons[x].tick();
				balloons[x].paint(graphics);
			}
		}

	}//drawBalloonScene

	/**
	 * Game-scene update. In the default mode keys go to the keypad, or only close the extra panel
	 * while it is shown. In name entry the first pass checks whether the score ranks and sets up
	 * the input, and later passes handle multi-tap typing, saving and deleting. In the game-over
	 * mode any key returns to the menu hub.
	 */
	private void updateScene() {	
		final int keys = pollKeysDebounced();

		switch (sceneMode) {
		case SUB_STATE_GAME_DEFAULT:			

			// While the panel is shown, fire or 5 closes it and stays in the game, the right soft
			// key closes it and returns to the menu hub, and any other key is dropped instead of
			// reaching the keypad.
			if (showExtraPanel){
				if ((keys & 0x4010) > 0) {
					showExtraPanel = false;
					Painter.setFont(3);
					mascotSprite = null;
				}
				else if ((keys & 0x10000) > 0) {			
					//Back and close
					showExtraPanel = false;
					mascotSprite = null;
					enterState(STATE_CREDITS, true);
				}
				else {
					break;
				}		
			}
			else {
				handleKeypadKey(keys);	
			}   
			break;   
		case SUB_STATE_ENTERING_NAME:   
			if (inputPending) {
				Painter.setPalette(2);
				Painter.setPalette(3);
				// A result of -1 means the score does not beat any entry, so the scene skips name
				// entry and goes straight to game over.
				resultIndex = findRankSlot(selectedSlot, wordLength); //check if the score enters the ranking				

				if (resultIndex == NULL_WORD_LENGTH) {			
					sceneMode = SUB_STATE_GAME_OVER; //Leave						
					soundPlayer.play((byte) 2, false);
					footerImage = null;
				}
				else {
					Painter.setFont(1);
					//Calculate input box dimensions			
					inputBoxHeight = fontRenderer.measureWrapped(getText(41), 146, 0);		
					inputBoxHeight += Painter.lineHeight();
					inputBoxHeight += doubled(8);
					rankingImage = loadImage("/happyFriends.png");

					Painter.setFontStyle(0);
					playerName = "";
					lastKeyCode = INACTIVE_KEY;
					keyRepeatIndex = 0;
					lastKeyTime = currentTime;				
				}
				inputPending = false;
				return;
			}

			// keyToIndex needs a mask with exactly one digit key, so two keys caught in the same
			// poll type nothing.
			int key = keyToIndex(keys); // 0..9
			if (key != NULL_WORD_LENGTH) {	
				selectKeypadLetter(key);	
			}
			else if (currentTime - lastKeyTime > 1500L && lastKeyCode !=  INACTIVE_KEY) {
				keyRepeatIndex = 0;
				lastKeyCode = INACTIVE_KEY;
			}				
			// The left soft key saves only a non-empty name: the score is inserted at resultIndex
			// and the ranking store is written at once.
			if(!playerName.equals("") && (keys & 0x8000) > 0) {
				sceneMode = SUB_STATE_GAME_OVER; //Leave				
				soundPlayer.play((byte) 2, false);
				footerImage = null;
				rankingImage = null;
				Painter.setPalette(3);
				insertScore(selectedSlot, resultIndex, wordLength, playerName);
				syncRanking(true);
				break;
			}				

			// The right soft key deletes the last letter and closes any open multi-tap letter.
			if ((keys & 0x10000) > 0 && playerName.length() > 0) {
				playerName = playerName.substring(0, playerName.length()-1); //delete the last char												
				lastKeyCode = INACTIVE_KEY;
				keyRepeatIndex = 0;
				lastKeyTime = currentTime;
			}
			break;
		case SUB_STATE_GAME_OVER:
			// Any key mask other than 0 returns to the menu hub.
			if (keys > 0) {			
				enterState(STATE_CREDITS, true);
			}
			break;
		}//switch	
	}//updateScene()

	private static void handleKeypadKey(int keys) {
		keypad.press(keys);
	}

	/**
	 * Multi-tap: the same key within 1500 ms replaces the last letter with the next one in its
	 * row, wrapping to the start, and any other key appends the first letter of its row. Tapping 2
	 * twice quickly gives "A" and then "B". With the name at maxNameLength only the open key can
	 * still cycle.
	 */
	private static void selectKeypadLetter(int key) {
		final long MULTITAP_TIMEOUT = 1500L;

		if (playerName.length() >=  maxNameLength && lastKeyCode != key) {
			// Max length reached
			return; 
		}

		if (lastKeyCode == key && (currentTime - lastKeyTime<=MULTITAP_TIMEOUT || lastKeyCode==INACTIVE_KEY)) { //same key again: cycle its letters
            lastKeyTime = currentTime;
            lastKeyCode = key;
			keyRepeatIndex++;

			if (keyRepeatIndex >= keypadLetters[key].length) {
				keyRepeatIndex = 0; //return to start position
			}

			playerName = playerName.substring(0, playerName.length() - 1); //ELIMINA EL PREVIO.
			playerName += keypadLetters[key][keyRepeatIndex];
		}
		else { //Append new
			lastKeyTime = currentTime;
			lastKeyCode = key;
			keyRepeatIndex = 0;

			playerName += keypadLetters[key][keyRepeatIndex];
		}
	}

	/**
	 * The default mode draws the table background, then the keypad area again in other colours
	 * through a clip, the footer, a border and the keypad, and leaves out the keypad parts while
	 * the panel is shown. Name entry draws the prompt box, the title and the name. Game over draws
	 * its image aligned to the bottom.
	 */
	private static void drawScene(Graphics graphics) {		
		switch (sceneMode) {
		case SUB_STATE_GAME_DEFAULT:
			if (keypad	== null) {
				return;
			}

			final int DARK_BACKGROUND = 0x4fbfdb;
			final int LIGHT_BACKGROUND = 0x87d9ed;

			graphics.setColor(LIGHT_BACKGROUND); 
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			drawConcentricArcs(graphics, DARK_BACKGROUND, LIGHT_BACKGROUND, 0, halve(SCREEN_HEIGHT)-halve(SCREEN_WIDTH), SCREEN_WIDTH, lineSpacing);			

			// The clip limits the second ring pattern to the keypad's rectangle, and the
			// full-screen clip is restored at once for the later draws.
			if (!showExtraPanel) {			
				// Draw keypad background over the top
				// of the table background.
				graphics.setClip(Keypad.getX(), Keypad.getY(), Keypad.getWidth(), Keypad.getHeight());

				final int DARK_W_KEYPAD = 0x77aaee;
				final int LIGHT_W_KEYPAD = 0x99bbf6;

				graphics.setColor(LIGHT_W_KEYPAD); 
				graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
				drawConcentricArcs(graphics, DARK_W_KEYPAD, LIGHT_W_KEYPAD, 0, halve(SCREEN_HEIGHT)-halve(SCREEN_WIDTH), SCREEN_WIDTH, lineSpacing);

				graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			}

			drawImageCenteredX(graphics,footerImage, 0, SCREEN_HEIGHT-footerImage.getHeight(), SCREEN_WIDTH);

			if (!showExtraPanel)
			{
				graphics.setColor(0xa5a4ba);
				graphics.drawRect(Keypad.getX(), Keypad.getY(), Keypad.getWidth(), Keypad.getHeight());
			}

			if (!showExtraPanel) {
				keypad.paint(graphics);
			}
			break;	
		case SUB_STATE_ENTERING_NAME: // Enter score name
			if (inputPending) {
				return; // Skip a frame
			}

			final int DARK_LEFTS_COLOR = 0x4fbfdb;
			final int LIGHT_LEFTS_COLOR = 0x87d9ed;

			graphics.setColor(LIGHT_LEFTS_COLOR); 
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawConcentricArcs(graphics, DARK_LEFTS_COLOR, LIGHT_LEFTS_COLOR, 0, halve(SCREEN_HEIGHT)-halve(SCREEN_WIDTH), SCREEN_WIDTH, lineSpacing);

			final int OUTTER_BOX_COLOR = 0x77aaee;
			final int INNER_BOX_COLOR = 0x99bbf6;
			final int BORDER_BOX_COLOR = 0xa5a4ba;
			final int OFFSET_SHOULDER = 50;
			final int LEFTS_LINE__SLOTS_WIDTH = 146;

			// The box spans x = 88 - 73 = 15 to 161, starting at y = 50 with the height worked out
			// during setup.
			graphics.setClip(CENTER_X - halve(LEFTS_LINE__SLOTS_WIDTH), OFFSET_SHOULDER, LEFTS_LINE__SLOTS_WIDTH, inputBoxHeight);
			graphics.setColor(INNER_BOX_COLOR); 
			graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawConcentricArcs(graphics, OUTTER_BOX_COLOR, INNER_BOX_COLOR, 0, halve(SCREEN_HEIGHT)-halve(SCREEN_WIDTH), SCREEN_WIDTH, lineSpacing);

			graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			//Input box
			// Draw border box
			graphics.setColor(BORDER_BOX_COLOR);
			graphics.drawRect(CENTER_X - halve(LEFTS_LINE__SLOTS_WIDTH), OFFSET_SHOULDER, LEFTS_LINE__SLOTS_WIDTH, inputBoxHeight);

			drawImageCenteredX(graphics,footerImage, 0, SCREEN_HEIGHT-footerImage.getHeight(), SCREEN_WIDTH);

			final int Y_TITLE_OFFSET = 10;
			Painter.setFont(0);
			fontRenderer.drawText(graphics, getText(38), CENTER_X, Y_TITLE_OFFSET, ALIGN_CENTER,1);

			// Draw wrapped dialog text
			final int Y_OFFSET_TEXT = 58;
			Painter.setFont(1);
			fontRenderer.drawScaledText(graphics, getText(41), CENTER_X, Y_OFFSET_TEXT, ALIGN_CENTER, LEFTS_LINE__SLOTS_WIDTH, 0);
			int drawY = Y_OFFSET_TEXT + fontRenderer.measureWrapped(getText(41), LEFTS_LINE__SLOTS_WIDTH, 0);
			String userName = playerName;

			// The cursor is added only when no multi-tap letter is open and the name has room, and
			// only on alternate values of currentTime >> 3, so it blinks.
			if (lastKeyCode == INACTIVE_KEY && playerName.length() < maxNameLength && ((currentTime >> 3) % 2L) > 0L) { // Cursor is 'flashing'
				userName += CURSOR_SYMBOL;
			}

			// Draw the name being entered
			fontRenderer.drawText(graphics, userName, CENTER_X, drawY, ALIGN_CENTER);
			drawImageCenteredX(graphics,rankingImage, 0, 120, SCREEN_WIDTH);
			// Both soft-key labels appear only once the name has at least one letter, the same
			// condition under which updateScene accepts save and delete.
			drawBottomLabels(graphics, playerName.equals("") ? null : getText(9), playerName.length()>0 ? getText(10) : null);
			break;
		case SUB_STATE_GAME_OVER:			
			if (gameOverImage == null) {
				gameOverImage = loadImage("/gameover.png");
			}
			graphics.drawImage(gameOverImage,0, SCREEN_HEIGHT-gameOverImage.getHeight(), 0);
			break;
		}//switch		
	}//drawScene

	/**
	 * Draws a 150 px band centred on the screen (y 35 to 185), with a lighter ring area clipped
	 * from y 43 for 134 px. The mascot sprite is created and loaded on the first frame and painted
	 * and advanced from the next frame on; updateScene sets it to null when the panel closes, so
	 * it is built again next time.
	 */
	private static void drawExtraPanel(Graphics graphics) {
		final int PANEL_BORDER = 0x0080e3;
		final int PANEL_LIGHT = 0xffc91e;
		final int DIALOG_BORDER = 0xf58020;

		graphics.setColor(PANEL_BORDER);
		graphics.fillRect(0, CENTER_Y - EXTRA_PANEL_DEFAULT_HEIGHT / 2, SCREEN_WIDTH, EXTRA_PANEL_DEFAULT_HEIGHT);
		graphics.setClip(0, CENTER_Y - EXTRA_PANEL_DEFAULT_HEIGHT / 2 + 8, SCREEN_WIDTH, 134);
		graphics.setColor(PANEL_LIGHT); // Light base
		graphics.fillRect(0, CENTER_Y - EXTRA_PANEL_DEFAULT_HEIGHT / 2, SCREEN_WIDTH, EXTRA_PANEL_DEFAULT_HEIGHT);
		drawConcentricArcs(graphics, DIALOG_BORDER, PANEL_LIGHT, CENTER_X - EXTRA_PANEL_DEFAULT_HEIGHT / 2, CENTER_Y - EXTRA_PANEL_DEFAULT_HEIGHT / 2, EXTRA_PANEL_DEFAULT_HEIGHT, lineSpacing);
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		//Title text
		Painter.setFont(2);
		fontRenderer.drawText(graphics, getText(35), CENTER_X, 50, ALIGN_CENTER);

		//DrawSprite
		if (mascotSprite == null) {
			mascotSprite = new Sprite(14,Resources.names[14] + ".png",
                    Resources.names[14] + ".anu", 63, 80, Resources.frameCount);		
			mascotSprite.load();
		    mascotSprite.setFrame(0);
		}
		else {
			mascotSprite.paint(graphics);
			mascotSprite.advance();		
		}
		
		drawBottomLabels(graphics,null,getText(14));
	}//drawExtraPanel

	public static String getText(int textNumber) 
	{
		return textTable.getString(textNumber);
	}
	/**
	 * A null image draws a red 20 x 20 square at x, y instead of failing. mask is passed to
	 * drawRegion as the transform, a lcdui.game Sprite TRANS_ value: 0 is none, 2 a mirror and 3 a
	 * 180 degree turn.
	 */
	public static void drawImageRegion(Graphics gfx, Image img, int x, int y, int mask, int anchor) {
		if (img == null) {
			drawPlaceholder(gfx, x, y);
			return;
		}
		gfx.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), mask, x, y, anchor);
	}

	public static void drawImage(Graphics gfx, Image img, int x, int y, int anchor) {
		if (img == null) {
			drawPlaceholder(gfx, x, y);
			return;
		}
		drawImageRegion(gfx, img, x, y, 0, anchor);
	}

	/**
	 * Centres the image in the w x h box at x, y: a 100 px wide image in the 176 px screen gets x
	 * = 88 - 50 = 38.
	 */
	private static void drawImageCentered(Graphics gfx, Image img, int x, int y, int w, int h) {
		if (img == null) {
			drawPlaceholder(gfx, x, y);
			return;
		}
		drawImage(gfx, img, x + ((w>>1) - (img.getWidth()>>1)), y + ((h>>1) - (img.getHeight()>>1)), 0);
	}

	private static void drawImageCenteredX(Graphics gfx, Image img, int x, int y, int w) {
		if (img == null) {
			drawPlaceholder(gfx, x, y);
			return;
		}
		drawImage(gfx, img, x + ((w>>1) - (img.getWidth()>>1)), y, 0);
	}

	private static void drawPlaceholder(Graphics gfx, int x, int y) {
		gfx.setColor(0xff0000);
		gfx.fillRect(x, y, 20, 20);
	}

	/**
	 * Fills circles that shrink by 2 * amount in diameter and move by amount, so they stay
	 * concentric, in alternating colours, and stops once the diameter is no longer above w / 4.
	 * With w = 176 and amount = 11 it draws six circles: 176, 154, 132, 110, 88 and 66.
	 */
	public static void drawConcentricArcs(Graphics gfx,final  int topColor, final int bottomColor, int x, int y, int w, int amount) {
		for (int width = w, dx = 0, color = topColor; width > halve(w>>1) ; width -= (amount<<1), dx+=amount) {
			gfx.setColor(color);
			gfx.fillArc(x+dx, y+dx, width, width, 0, 360);

			color = color == topColor ? bottomColor : topColor; //Alternate	
		}
	}

	/**
	 * Draws one nested rectangle per colour, each 1 px further in, moving animFrame one step per
	 * rectangle so the colours rotate; an entry of -1 leaves that ring out. If more than 100 ms
	 * have passed it adds one more step and sets lastKeyTime to the current clock, the same field
	 * the input code compares against.
	 */
	public static void drawColorCycleRect(Graphics graphics, int x, int y, int width, int height, int[] colors) {
		if ((currentTime - lastKeyTime > 100)) {
			lastKeyTime = System.currentTimeMillis();
			animFrame++;
			if (animFrame >= colors.length) {
				animFrame = 0;
			}
		}
		for (int i = 0; i < colors.length; i++) {
			animFrame++;
			if (animFrame >= colors.length) {
				animFrame = 0;
			}
			if (colors[animFrame] != -1) {				
				graphics.setColor(colors[animFrame]);
				graphics.drawRect(x + i, y + i, width - (i<<1), height - (i<<1));
			}
		}
	}//drawColorCycleRect

	/**
	 * Moves only on every third call. At a limit one call only flips direction, so wobbleX holds
	 * at 6 for one step before going down toward -6.
	 */
	private static void updateWobble() {
		final int frequency = 2;
		if (wobbleTicks < frequency) {
			wobbleTicks++;
			return;
		}
		wobbleTicks = 0;

		if (wobbleXUp) {
			if (wobbleX < wobbleRangeX) {
				wobbleX++;
			}
			else {
				wobbleXUp = false;
			}
		}
		else {
			if (wobbleX > -wobbleRangeX) {
				wobbleX--;
			}
			else {
				wobbleXUp = true;
			}
		}
		if (wobbleYUp) {
			if (wobbleY < wobbleRangeY) {
				wobbleY++;
			}
			else {
				wobbleYUp = false;
			}
		}
		else {
			if (wobbleY > -wobbleRangeY) {
				wobbleY--;
			}
			else {
				wobbleYUp = true;
			}
		}
	}//updateWobble

	/**
	 * Same bounce as updateWobble but on every call, between -3 and 3.
	 */
	public static void updateWobbleX() {        
		if (swingUp) {
			if (swingX < swingRange) {
				swingX++;
			}
			else {
				swingUp = false;
			}
		}
		else {
			if (swingX >  -swingRange) {
				swingX--;
			}
			else {
				swingUp = true;
			}
		}
	}//updateWobbleX



	/**
	 * An IOException gives null, which the drawImage helpers show as the red placeholder.
	 */
	public static Image loadImage(String img) {
		try {
			return Image.createImage(img);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}//loadImage

	/**
	 * Runs after each press has been ORed into heldKeys. If an earlier combination is pending and
	 * a direction is now held (up/2, down/8, left/4, right/6), that combination is kept in
	 * chordKeys; otherwise no chord is pending. pressedKeys then becomes everything held, and
	 * chordTime is reset when no chord is pending.
	 */
	private static void updateKeysPressed() {
		// a direction pressed while other keys are held starts a chord
		if (pressedKeys == 0 || ((heldKeys & 0x408) <= 0 && (heldKeys & 0x1002) <= 0 && (heldKeys & 0x820) <= 0 && (heldKeys & 0x2080) <= 0)) {
			chordKeys &= 0;
		} else {
			chordKeys = pressedKeys;
		}

		pressedKeys &= 0;
		pressedKeys |= heldKeys;

		if (chordKeys == 0) {
			chordTime = currentTime;
		}
	}//updateKeysPressed

	/**
	 * With no chord pending, pressedKeys is cleared. If a direction is released while a chord is
	 * pending, a direction that was part of pressedKeys restores the earlier combination into
	 * pressedKeys, while a release of any other key leaves pressedKeys as it is. The chord always
	 * ends here.
	 */
	private static void updateKeysReleased(int releasedKeys) {		
		if (chordKeys == 0) { // no chord keys
			pressedKeys &= 0;
			return;
		}

		if ((releasedKeys & 0x408) > 0 || (releasedKeys & 0x1002) > 0 || (releasedKeys & 0x820) > 0 || (releasedKeys & 0x2080) > 0) {
			if ((releasedKeys & pressedKeys) <= 0) { // released other keys
				chordKeys &= 0;
				return;
			}
			pressedKeys = chordKeys;
		}

		chordKeys &= 0;
	}//updateKeysReleased

	/**
	 * Return device specific key mask
	 * 
	 * @param keyCode			The key code
	 * @param isPress			True for the mask, false for its inverse
	 * @return					The mask corresponding to the key
	 */
	private static int keyToMask(int keyCode, boolean isPress) {
		if (absValue(keyCode) == absValue(6)) { //left soft key
			return isPress ? 0x8000 : 0xff7fff;
		} else if (absValue(keyCode) == absValue(7)) { //right soft key
			return isPress ? 0x10000 : 0xfeffff;
		}

		switch (absValue(keyCode)) {
		case 1: //up
			return isPress ? 0x1000 : 0xffefff;
		case 2: //down
			return isPress ? 0x2000 : 0xffdfff;
		case 3: //left
			return isPress ? 0x400 : 0xfffbff;
		case 4: //right
			return isPress ? 0x800 : 0xfff7ff;
		case 5: //fire
			return isPress ? 0x4000 : 0xffbfff;
		case Canvas.KEY_NUM0:
			return isPress ? 0x200 : 0xfffdff;
		case Canvas.KEY_NUM1:			
			return isPress ? 0x1 : 0xfffffe;
		case Canvas.KEY_NUM2:
			return isPress ? 0x2 : 0xfffffd;
		case Canvas.KEY_NUM3:			
			return isPress ? 0x4 : 0xfffffb;
		case Canvas.KEY_NUM4:
			return isPress ? 0x8 : 0xfffff7;
		case Canvas.KEY_NUM5:
			return isPress ? 0x10 : 0xffffef;
		case Canvas.KEY_NUM6:
			return isPress ? 0x20 : 0xffffdf;
		case Canvas.KEY_NUM7:
			return isPress ? 0x40 : 0xffffbf;
		case Canvas.KEY_NUM8:
			return isPress ? 0x80 : 0xffff7f;
		case Canvas.KEY_NUM9:
			return isPress ? 0x100 : 0xfffeff;
		default:
			return 0;
		}
	}//keyToMask


	/**
	 * Return and clear all currently pressed keys
	 * 
	 * @return					A mask with the currently pressed keys
	 */
	private static int consumeKeys() {
		int keys = heldKeys;
		heldKeys &= releaseMask;
		return keys;
	}

	/**
	 * Return currently held keys, first pressed may included
	 * 
	 * @return					A mask with the currently pressed keys
	 */
	private static int pollChordKeys() {
		int keys = consumeKeys();
		if (pressedKeys == 0 || currentTime - chordTime <= KEY_CHORD_TIME) {
			if (pressedKeys == keys) {
				chordTime = currentTime;
			}
		}
		return pressedKeys;
	}//pollChordKeys

	/**
	 * Only two consecutive polls with the same mask are filtered: 0x10 on two polls 90 ms apart
	 * turns the second into 0, which is then stored as the last mask, so a third 0x10 passes. A
	 * poll of 0 in between also lets the key through.
	 */
	private static int pollKeysDebounced() {
		int keys = consumeKeys();

		// Limit the input rate for identical keys
		if (repeatKeys == keys && currentTime - repeatTime < KEY_REPEAT_TIME) {
			keys = 0;
		}

		repeatKeys = keys;
		repeatTime = currentTime;

		return keys;
	}

	/**
	 * Return the keypad digit that corresponds to a key mask
	 * 
	 * @param keyCode The key mask according to keyToMask()
	 * @return The digit, or NULL_WORD_LENGTH if it's not a digit key
	 */
	private static int keyToIndex(int keyCode) {
		switch (keyCode) {
		case 0x200:
			return 0;
		case 0x1:
			return 1;
		case 0x2:
			return 2;
		case 0x4:
			return 3;
		case 0x8:
			return 4;
		case 0x10:
			return 5;
		case 0x20:
			return 6;
		case 0x40:
			return 7;
		case 0x80:
			return 8;
		case 0x100:
			return 9;
		default:
			return NULL_WORD_LENGTH;
		}//switch

	}//keyToIndex

	/**
	 * Save or load the settings (persistent data)
	 * 
	 * @return True if success
	 */
	private static boolean saveSettings(boolean save) {
		RecordEnumeration recordEnumerator = null;
		RecordStore recordStore= null;	

		try {
			recordStore = RecordStore.openRecordStore(RECORD_NAME, true);
			recordEnumerator = recordStore.enumerateRecords(null, null, false);	

			if (save) {
				//record: (language selected, vibration enabled)
				final byte[] data = new byte[2];

				// Stored as a signed byte, so -1 (no language) is written as 0xFF and read back as
				// -1.
				data[0] = (byte) languageIndex;
				data[1] = (byte) (vibrationEnabled ? 1 : 0);

				if (recordEnumerator.hasNextElement()) {
					recordStore.setRecord(recordEnumerator.nextRecordId(), data, 0, data.length);
				}
				else {
					recordStore.addRecord(data, 0, data.length);
				}

				return true;
			}
			else {
				try { //Falla si no existe el config
					final byte[] data = recordStore.getRecord(recordEnumerator.nextRecordId());
					languageIndex = data[0];				
					vibrationEnabled = data[1] != 0;
					return true;
				}catch (Exception e) {
					recordEnumerator.reset();
					if (recordEnumerator != null) {
						recordEnumerator.destroy();
						recordEnumerator = null;
					}
					if (recordStore != null) {
						try {
							recordStore.closeRecordStore();
						} catch (RecordStoreException ex) {}
						recordStore = null;

					}
					saveSettings(true);
					return false;
				}

			}//Load
		}//Try
		catch (RecordStoreException ex) {
			return false;
		}//Catch
		finally { 
			if (recordEnumerator != null) {
				recordEnumerator.destroy();
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException ex) {}				
			}
			System.gc();
		}//finally
	}//saveSettings

	/**
	 * Save or load the ranking arrays to/from the RecordStore
	 *  
	 * @return True if success
	 */
	private boolean syncRanking(boolean save) {
		RecordEnumeration recordEnumerator = null;
		RecordStore recordStore= null;	

		try {
			if (rankingNames == null) {
				loadRanking();
			}

			recordStore = RecordStore.openRecordStore(RANKING_RECORD_NAME, true);

			recordEnumerator = recordStore.enumerateRecords(null, null, false);		

			if (save) {				
				// -- Clean old records --//
				recordEnumerator.reset();
				byte[] data; 

				for (int x = 0, max = recordEnumerator.numRecords(); x < max; x++) {
					recordStore.deleteRecord(recordEnumerator.nextRecordId());
				}

				// -- Create new records: name bytes followed by a 2 byte score --//
				int tempScore;

				for (int board = 0; board < SCORE_BOARDS_COUNT; board++) {
					for (int slot = 0; slot < SCORES_PER_BOARD; slot++) {
						tempScore = rankingScores[board] [slot];

						byte[] scoreData = new byte[2];
						// Scores are stored big-endian in two bytes: 300 becomes 0x01, 0x2C; bits
						// above 16 are not stored.
						scoreData[0] = (byte) ((tempScore & 0xff00)>>8);
						scoreData[1] = (byte) (tempScore & 0xff);

						byte[] nameData = rankingNames[board] [slot].getBytes();
						data = new byte[nameData.length + scoreData.length];

						int i;
						for (i=0 ; i < nameData.length ; i++) {
							data[i] = nameData[i];
						}
						data[i] = scoreData[0];
						data[i + 1] = scoreData[1];

						recordStore.addRecord(data, 0, data.length);
					}
				}
				return true;
			}
			else {//Load
				for (int board = 1; board >= 0; board--) {
					for (int slot = SCORES_PER_BOARD-1; slot >= 0; slot--) {

						try {
							final byte[] data = recordStore.getRecord(recordEnumerator.nextRecordId());

							// The last two bytes are the score and everything before them is the
							// name, so a record must have at least two bytes.
							final byte[] nameData = new byte[data.length - 2];
							final byte[] scoreData = new byte[2];

							int i;

							for (i=0 ; i < nameData.length; i++) {
								nameData[i] = data[i];
							}

							scoreData[0] = data[i];
							scoreData[1] = data[i + 1];

							// Decoded as a whole, the inverse of the getBytes that saved it.
							rankingNames[board][slot] = new String(nameData);
							// Masking with 0xff undoes sign extension of the bytes: 0x01 and 0x2C
							// give 256 + 44 = 300.
							rankingScores[board][slot] = ((scoreData[0] & 0xff) << 8) + (scoreData[1] & 0xff);

						}
						catch (Exception e) {
							syncRanking(true);
							recordEnumerator.reset();
							if (recordEnumerator != null) {
								recordEnumerator.destroy();
								recordEnumerator = null;
							}
							if (recordStore != null) {
								try {
									recordStore.closeRecordStore();
								} catch (RecordStoreException ex) {}
								recordStore = null;

							}
							return false;
						}
					}//for(slots  
				}//for(boards
			}
			return true;
		}//Try
		catch (RecordStoreException ex) {
			return false;
		}//Catch
		finally { 
			if (recordEnumerator != null) {
				recordEnumerator.destroy();
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException ex) {}				
			}
			System.gc();
		}//finally	
	}//syncRanking(boolean)

	/**
	 * loadRanking(). Load ranking with default values
	 */
	private void loadRanking() {
		rankingScores = new int[SCORE_BOARDS_COUNT][SCORES_PER_BOARD];
		rankingNames = new String[SCORE_BOARDS_COUNT][SCORES_PER_BOARD];

		for (int i = 0; i < rankingNames[SLOT_GAME].length; i++) {
			rankingNames[SLOT_GAME][i] = "---";
		}
		for (int i = 0; i < rankingNames[SLOT_TIME].length; i++) {
			rankingNames[SLOT_TIME][i] = "---";
		}
		resetMenu(SLOT_GAME);
	}

	/**
	 * 85 is the top of the list area in drawRankingList, so this also undoes any scrolling.
	 */
	private void resetMenu(int index) {
		menuPosition = index;
		menuOffsetY = 85;
	}

	/**
	 * Up or 2 moves the list down by 10 until its top is back at 85; down or 8 moves it up while
	 * the last drawn entry reached past y 190. Left/4 or right/6 switches board and resets
	 * scrolling; the right soft key drops the arrow images and returns to the menu.
	 */
	private void updateRankingInput(int keys) {

		if ((keys & 0x1002) > 0) {
			if (menuOffsetY < 85) {
				menuOffsetY += 10;
			}			
		}
		else if ((keys & 0x2080) > 0) {
			if (menuListBottom > SCREEN_HEIGHT-30) {
				menuOffsetY -= 10;
			}	            
		}
		else {
			updateKeysReleased(keys);					
		}

		if ((keys & 0x408) > 0 || (keys & 0x820) > 0) {
			resetMenu(menuPosition == 0 ? 1 : 0);
		}
		else if ((keys & 0x10000) > 0) {
			menuArrowLeft = null;
			menuArrowUp = null;
			Painter.setPalette(3);
			subState = SUB_STATE_DEFAULT;
		}	
	}//updateRankingInput

	/**
	 * Draws the board title with arrows, then entries inside the clip x 15, y 85, 146 x 105,
	 * starting 5 px below menuOffsetY. Each entry is a name line, a score line and a 10 px gap,
	 * and drawing stops once menuListBottom passes 190. The right arrow is the left image mirrored
	 * (transform 2), and the down arrow is the up image turned 180 degrees (transform 3).
	 */
	private void drawRankingList(Graphics graphics2) {
		if (menuArrowLeft == null) {
			menuArrowLeft = loadImage("/menuArrows_left.png");
		}
		if (menuArrowUp == null) {
			menuArrowUp = loadImage("/menuArrows_up.png");
		}
		drawBalloonScene(graphics2, false);

		//Draw header	
		final int TITLE_OFFSET = 10;
		final int MARGIN = 15;

		Painter.setFont(0);			
		final int titleWidth = fontRenderer.drawScaledText(graphics2, menuPosition == SLOT_GAME ? getText(36) : getText(37) , CENTER_X, TITLE_OFFSET, ALIGN_CENTER, SCREEN_WIDTH - doubled(MARGIN), 0);

		//Left and right arrows
		drawImageRegion(graphics2, menuArrowLeft, MARGIN-menuArrowLeft.getWidth()+swingX, TITLE_OFFSET+halve(titleWidth-10) - halve(menuArrowLeft.getHeight()) , 0, 0);
		drawImageRegion(graphics2, menuArrowLeft, SCREEN_WIDTH-MARGIN-swingX, TITLE_OFFSET+halve(titleWidth-10) - halve(menuArrowLeft.getHeight()) , 2, 0);

		menuListBottom = menuOffsetY + 5;

		//Up arrow
		if (menuOffsetY < 85) {
			drawImageRegion(graphics2, menuArrowUp, CENTER_X-halve(menuArrowUp.getWidth()), 85-menuArrowUp.getHeight()-swingX, 0, 0);
		}

		final int TOP = 85;
		final int IMAGE_BOTTOM = 30;
		final int LIST_WIDTH = SCREEN_WIDTH - doubled(MARGIN);
		final int LIST_HEIGHT = SCREEN_HEIGHT-IMAGE_BOTTOM-TOP;

		// Draw list	
		graphics2.setClip(MARGIN, TOP, LIST_WIDTH, LIST_HEIGHT);

		int line = 0;
		String word;

		while (line < rankingNames[menuPosition].length && menuListBottom <= SCREEN_HEIGHT - IMAGE_BOTTOM) {
			Painter.setFont(0);
			word = rankingNames[menuPosition][line];

			//Draw name
			fontRenderer.drawText(graphics2, word, CENTER_X, menuListBottom, ALIGN_CENTER, 1);
			menuListBottom += Painter.lineHeight();

			//Draw score
			Painter.setFont(3);

			// A score of 0 draws no score line. Time scores show as minutes and seconds: 125 gives
			// "2:05" and 45 gives "0:45".
			if (rankingScores[menuPosition][line] > 0) {				
				if (menuPosition == SLOT_GAME) {
					fontRenderer.drawText(graphics2, "" + rankingScores[menuPosition][line], CENTER_X, menuListBottom, ALIGN_CENTER);
				}
				else {
					final int minutes = rankingScores[menuPosition][line] / 60;
					final int seconds = minutes > 0 ? rankingScores[menuPosition][line] % 60 : rankingScores[menuPosition][line];
					fontRenderer.drawText(graphics2, "" + minutes + ":" + (seconds<10 ? "0" + seconds : "" + seconds),
							CENTER_X, menuListBottom, ALIGN_CENTER);
				}
			}
			//Offset to the next list entry
			menuListBottom += Painter.lineHeight() + 10;
			line++;
		}


		graphics2.setClip(0,0,SCREEN_WIDTH,SCREEN_HEIGHT);

		//Down arrow
		if (menuListBottom > SCREEN_HEIGHT - IMAGE_BOTTOM) {
			drawImageRegion(graphics2, menuArrowUp, CENTER_X-halve(menuArrowUp.getWidth()), SCREEN_HEIGHT-IMAGE_BOTTOM + swingX, 3, 0);
		}
	}//drawRankingList

	/**
	 * Returns the first entry whose score is strictly lower, so a tie ranks below the existing
	 * entry: with [50, 40, 30, 0, 0] a score of 40 gives 2. A score of 0 never ranks and gives -1.
	 */
	private int findRankSlot(int selectedSlot, int score) {
		if (rankingScores == null) {
			syncRanking(false);
		}

		for (int slot = 0; slot < rankingScores[selectedSlot].length; slot++) {

			if (score > rankingScores[selectedSlot][slot]) {
				return slot;
			}
		}

		return -1;
	}

	/**
	 * pos must be 0 to 4: entries from pos down move one place lower, the last one (index 4) is
	 * dropped, and the new score and name go in at pos. With pos 1, entries 3, 2 and 1 move to 4,
	 * 3 and 2.
	 */
	private static void insertScore(int slot, int pos, int number, String name) {
		int offset;
		for (offset = 4; offset > pos; offset--) {
			rankingScores[slot][offset] = rankingScores[slot][offset-1];
			rankingNames[slot][offset] = rankingNames[slot][offset-1];
		}

		//store the new result
		rankingScores[slot][pos] = number;
		rankingNames[slot][pos] = name;
	}//insertScore

}
