/*
 * Runs the whole game on one canvas: run() loops over a state machine that, each frame, updates
 * the current gameState, repaints it and flushes the back buffer, and paces every state except
 * gameplay to at least 90 ms per frame. Each state change goes through switchState, which holds
 * the game in the loading state until Loader reports that nextState's resources are ready. Key
 * events arrive as bit masks ORed into static fields, and update methods read them through getKey
 * (repeat-filtered) or getCurrentKeyWhitHoldFlag (hold-aware). Menus, pop-ups, the ranking table
 * and the post-game name entry share static state such as menuManager, scrollPane, txtBuff and the
 * font manager. Settings and rankings live in two record stores that are read during the logo and
 * written again on exit.
 */
package Main;

import com.renrolia.games.common.Auxiliary;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import kitUtils.KitFontManager;
import kitUtils.KitSound;
import kitUtils.TextBuffer;
import kitUtils.kitMenu;
import kitUtils.scrollPanel;

import velnelix.VelnelixSprite;

/**
 * GameCanvas that is also the Runnable of the game thread; startGame starts run on a new thread,
 * and from then on that thread both updates and paints.
 */
public class MainManager extends GameCanvas implements Runnable
{

    //********************************************************//
    //* CONST VARIABLES ***************************************//
    //********************************************************//
    public static final int 
            LANG_EN = 0,
            LANG_DE = 1,
            LANG_ES = 2,
            LANG_FR = 3,
            LANG_IT = 4,
            LANG_PT = 5,
            LANG_POL = 6,
            LANG_RU = 7,
            LANG_CHI = 8,
            LANG_ARAB = 9;

    /**
     * Values of gameState and nextState; run and paint dispatch on them, and
     * GAME_STATE_SELECT_GAME_MODE has no branch in either, so that state would neither update nor
     * draw anything.
     */
    public static final int
            GAME_STATE_LOADING = 0,
            GAME_STATE_RENROLIA = 1,
            GAME_STATE_LANGUAGE = 2,
            GAME_STATE_SOUND = 3,
            GAME_STATE_SPLASH = 4,
            GAME_STATE_MAIN_MENU = 5,
            GAME_STATE_EXIT = 6,
            GAME_STATE_PLAYING = 7,
            GAME_STATE_SELECT_GAME_MODE = 8;

    /**
     * Sub-states of currentGamePlayState while gameState is GAME_STATE_PLAYING: the game itself,
     * the ranking name entry, then the game-over screen.
     */
    public static final int
            GAMEPLAY_STATE_PLAYING = 0,
            GAMEPLAY_STATE_QUALIFY = 1,
            GAMEPLAY_STATE_GAME_OVER = 2;

    /**
     * Menu ids passed to menuManager.switchMenu and compared with menuManager.currentMenu to
     * decide what OK and Back do.
     */
    public static final int
            MENU_LANGUAGE = 0,
            MENU_MAIN_MENU = 1,
            MENU_PLAY = 2,
            MENU_OPTIONS = 3,
            MENU_INFO = 4;

    /**
     * Values of currentMainMenuState, which picks the screen drawn and updated inside
     * GAME_STATE_MAIN_MENU.
     */
    public static final int
            MAIN_MENU_PRINCIPAL = 0,
            MAIN_MENU_HELP_CONTROLS = 1,
            MAIN_MENU_HELP_OBJETIVE = 3,
            MAIN_MENU_RANKING = 4,
            MAIN_MENU_POPUP = 5;

    //language
    public static final int ID_MENU_ITEM_EMPTY_OPTION = -1;
    public static final int ID_MENU_ITEM_ENGLISH = 1;
    public static final int ID_MENU_ITEM_DEUSTCH = 2;
    public static final int ID_MENU_ITEM_ESPAÑOL = 3;
    public static final int ID_MENU_ITEM_FRANCAIS = 4;
    public static final int ID_MENU_ITEM_ITALIANO = 5;
    public static final int ID_MENU_ITEM_PORTUGUES = 6;
    public static final int ID_MENU_ITEM_POLACO = 7;
    public static final int ID_MENU_ITEM_RUSO = 8;

    //main menu
    public static final int ID_MENU_ITEM_PLAY = 10;
    public static final int ID_MENU_ITEM_OPTIONS = 11;
    public static final int ID_MENU_ITEM_INFO = 12;
    public static final int ID_MENU_ITEM_MORE_GAMES = 13;
    public static final int ID_MENU_ITEM_EXIT = 14;

    //play
    public static final int ID_MENU_ITEM_PLAY_WHIT_TIME = 20;
    public static final int ID_MENU_ITEM_PLAY_WHITOUT_TIME = 21;

    //options
    public static final int ID_MENU_ITEM_SOUND = 25;
    public static final int ID_MENU_ITEM_VIBRATION = 26;
    public static final int ID_MENU_ITEM_LANGUAGE = 27;

    //info
    public static final int ID_MENU_ITEM_RANKING = 30;
    public static final int ID_MENU_ITEM_CONTROLS = 31;
    public static final int ID_MENU_ITEM_OBJETIVE = 32;
    public static final int ID_MENU_ITEM_ABOUT = 33;

    /**
     * Logo duration in ms; updateLogo reads stored data once a quarter of it has passed and leaves
     * the logo once all of it has.
     */
    public static int renroliaLogoTime = 1000;

    //Teclas Full

    //estado de las teclas
    public static final boolean KEY_ON = true;
    public static final boolean KEY_OFF = true;

    //teclas con deteccion de pulsadas
    public static final int KEY_1_ON = KEY_ON ? (1 << 0) : 0;
    /**
     * Each *_ON value is one bit of the pressed-key mask, from bit 0 for key 1 to bit 16 for the
     * right soft key; keyPressed ORs them into currentKey, and tests use (mask & bit) > 0.
     */
    public static final int KEY_2_ON = KEY_ON ? (1 << 1) : 0;
    public static final int KEY_3_ON = KEY_ON ? (1 << 2) : 0;
    public static final int KEY_4_ON = KEY_ON ? (1 << 3) : 0;
    public static final int KEY_5_ON = KEY_ON ? (1 << 4) : 0;
    public static final int KEY_6_ON = KEY_ON ? (1 << 5) : 0;
    public static final int KEY_7_ON = KEY_ON ? (1 << 6) : 0;
    public static final int KEY_8_ON = KEY_ON ? (1 << 7) : 0;
    public static final int KEY_9_ON = KEY_ON ? (1 << 8) : 0;
    public static final int KEY_0_ON = KEY_ON ? (1 << 9) : 0;
    public static final int KEY_LEFT_ON = KEY_ON ? (1 << 10) : 0;
    public static final int KEY_RIGHT_ON = KEY_ON ? (1 << 11) : 0;
    public static final int KEY_UP_ON = KEY_ON ? (1 << 12) : 0;
    public static final int KEY_DOWN_ON = KEY_ON ? (1 << 13) : 0;
    public static final int KEY_FIRE_ON = KEY_ON ? (1 << 14) : 0;
    public static final int KEY_SOFTKEY_LEFT_ON = KEY_ON ? (1 << 15) : 0;
    public static final int KEY_SOFTKEY_RIGHT_ON = KEY_ON ? (1 << 16) : 0;

    //combinaciones dobles con detecion de pulsadas
    public static final int KEY_5_OR_FIRE_ON = KEY_5_ON | KEY_FIRE_ON;
    /**
     * Combined masks let one test accept a digit or the matching cursor key, e.g. (key &
     * KEY_2_OR_UP_ON) > 0 is true for key 2, for Up, or for both at once.
     */
    public static final int KEY_4_OR_LEFT_ON = KEY_4_ON | KEY_LEFT_ON;
    public static final int KEY_6_OR_RIGHT_ON = KEY_6_ON | KEY_RIGHT_ON;
    public static final int KEY_2_OR_UP_ON = KEY_2_ON | KEY_UP_ON;
    public static final int KEY_8_OR_DOWN_ON = KEY_8_ON | KEY_DOWN_ON;

    //combinaciones triples con detecion de pulsadas
    public static final int KEY_5_OR_FIRE_ON_OR_SK_LEFT_ON = KEY_5_ON | KEY_FIRE_ON | KEY_SOFTKEY_LEFT_ON;
    public static final int KEY_FIRE_ON_OR_SK_LEFT_ON = KEY_FIRE_ON | KEY_SOFTKEY_LEFT_ON;

    //teclas sin deteccion de pulsadas (mascara de 24 bits)
    public static final int KEY_1_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 0) : 0);
    /**
     * Each *_OFF value is the 24-bit all-ones mask with that key's bit cleared, so ANDing with it
     * drops just that key; for example KEY_2_OFF is 0xFFFFFD.
     */
    public static final int KEY_2_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 1) : 0);
    public static final int KEY_3_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 2) : 0);
    public static final int KEY_4_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 3) : 0);
    public static final int KEY_5_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 4) : 0);
    public static final int KEY_6_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 5) : 0);
    public static final int KEY_7_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 6) : 0);
    public static final int KEY_8_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 7) : 0);
    public static final int KEY_9_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 8) : 0);
    public static final int KEY_0_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 9) : 0);
    public static final int KEY_LEFT_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 10) : 0);
    public static final int KEY_RIGHT_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 11) : 0);
    public static final int KEY_UP_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 12) : 0);
    public static final int KEY_DOWN_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 13) : 0);
    public static final int KEY_FIRE_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 14) : 0);
    public static final int KEY_SOFTKEY_LEFT_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 15) : 0);
    public static final int KEY_SOFTKEY_RIGHT_OFF = 0xFFFFFF & ~(KEY_OFF ? (1 << 16) : 0);

    //teclas que interaccionan con el cursor
    public static final int KEY_CURSOR_OF = KEY_4_OFF & KEY_2_OFF & KEY_6_OFF & KEY_8_OFF
            & KEY_LEFT_OFF & KEY_RIGHT_OFF & KEY_UP_OFF & KEY_DOWN_OFF;

    /**
     * Once a key has been held longer than this many ms, getCurrentKeyWhitHoldFlag sets
     * isKeyHolded.
     */
    public static final int TIME_FOR_HOLD_ACTIVE = 400;

    /**
     * getKey returns 0 for a read equal to the value it returned on the previous call when less
     * than this many ms separate the two calls.
     */
    public static final int TIME_FOR_AVOID_MULTIPLE_DETECT_KEY = 800;

    /**
     * Direction codes passed to menuManager.switchMenuItem and scrollPane.updateScrollPane.
     */
    public static final int ACTION_UP = 0;
    public static final int ACTION_DOWN = 1;
    public static final int ACTION_LEFT = 2;
    public static final int ACTION_RIGHT = 3;
    public static final int ACTION_OPEN = 4;
    public static final int ACTION_CLOSE = 5;

    public static final int POSX = 0;
    public static final int POSY = 1;

    public static final int INVALID_OPTION = -1;

    public static final int BLINLKING_STRING_TIME = 300;
    public static final int VIBRATION_BAD = 750;
    public static final int VIBRATION_GOOD = 250;
    public static final int POPUP_MESSAGE_EXIT = 0;
    public static final int POPUP_MESSAGE_ABOUT = 1;
    public static final int POPUP_MESSAGE_MORE_GAMES = 2;
    public static final int POPUP_MESSAGE_WANT_SOUND = 3;
    public static final int POP_COLOR_MARGIN = 0x80E3;
    public static final int POP_COLOR_LIGHT_ORANGE = 0xFFC91E;
    public static final int POP_COLOR_ORANGE = 0xF58020;
    /**
     * The settings record is two bytes: the language index at offset 0 and the vibration flag (0
     * or 1) at offset 1.
     */
    public static final int RMS_SETTINGS_RECORD_SIZE = 0x02;
    public static final int RMS_SETTINGS_RECORD_POS_LANGUAGE = 0x00;
    public static final int RMS_SETTINGS_RECORD_POS_VIBRATION = 0x01;
    public static final int TXT_TOTAL_MAIN_LINES = 0x96;
    public static final int MAX_LINE_MAIN_LENGHT = 350;

    //********************************************************//
    //* ATRIBUTES *********************************************//
    //********************************************************//
    public static int SCR_WIDTH;
    /**
     * Logical screen size, fixed to 352 by 416 in the constructor; the halves are precomputed
     * because nearly every centring formula uses them.
     */
    public static int SCR_HEIGTH;
    public static int SCR_WIDTH_HALF;
    public static int SCR_HEIGTH_HALF;
    /**
     * gameState is what run dispatches on; nextState is where the loading state goes once Loader
     * finishes; previousState keeps the state that was current before the last switchState.
     */
    public static int previousState = 0;
    public static int gameState = 0;
    public static int nextState = 0;
    /**
     * Start time of the last paced frame; 0 means no frame has been paced yet, so limitFrameRate
     * does not sleep.
     */
    public long lastFrameTime = 0;
    //menu manager
    public static kitMenu menuManager = new kitMenu();
    /**
     * Sub-screen of the main menu state; it only changes while no pop-up is open.
     */
    public static int currentMainMenuState = MAIN_MENU_PRINCIPAL;
    //soft keys
    public static int SFK_left_size = 0;
    /**
     * Last soft-key label drawn on each side and its measured width, so a label is measured again
     * only when its text changes.
     */
    public static int SFK_rigth_size = 0;
    public static int SFK_center_size = 0;
    public static String SFK_previous_left = "";
    public static String SFK_previous_rigth = "";
    public static String SFK_previous_center = "";
    //default clock 00:00
    public static long clockTimer = 0;
    public static int clockMin = 0;
    public static int clockSeg = 0;
    //pop up messages
    public static int currentPopUp = -1;
    /**
     * currentPopUp is -1 when no pop-up is open, otherwise a POPUP_MESSAGE_* value; popupMessage
     * holds the text until drawPopUp moves it into scrollPane and nulls it.
     */
    public static int PopUpHeight = -1, PopUpWidth = -1, PopUpBlocksHeight = -1;
    public static String popupMessage = null;
    public static scrollPanel scrollPane = null;
    //sound
    public static boolean SoundOn = false;
    public static KitSound Sound = null;
    /**
     * Set when sound is switched on in the sound screen so that updateSplash plays sound 0 exactly
     * once.
     */
    public static boolean soundPending = false;

    //vibration
    public static boolean VibrationOn = false;

    //languajes
    public static int languajes[] = null;
    /**
     * Index into languajes; -1 means no language is known yet, and getLangString needs it in 0..6.
     */
    public static int currentLang;
    //text
    public static TextBuffer txtBuff = null;
    public static int currentHelpPages = 0;
    //fonts
    public static KitFontManager strManager = new KitFontManager(1, 352);
    //images
    public static Image img_renroliaLogo = null;
    public static Image img_splash = null;
    public static Image img_title = null;
    public static Image img_popup = null;
    public static Image img_happyTreeFriends = null;
    public static Image img_arrow_left = null;
    public static Image img_arrow_up = null;
    public static Image img_nube_1 = null;
    public static Image img_nube_2 = null;
    public static Image img_destello = null;
    public static Image img_trees = null;
    public static Image img_gameOver = null;
    private static VelnelixSprite helpSprite = null;
    public static int titlePosY = 0;
    
    /**
     * Ring spacing passed as the separation argument of drawFillRoundCircleRepeated for every
     * ringed background.
     */
    public static int bandWidth = 15;    

    //cursor
    public static boolean updateScreen, updateStats, initClips;
    public static int clipPrevious[] = null;
    public static int clipCurrent[] = null;

    //GamePlay
    public static GameManager gameManager = null;
    /**
     * RANKING_TYPE_* value of the game being played; it also selects the ranking row checked and
     * written after the game.
     */
    public static int currentGameType = 0;
    public static int currentGamePlayState = 0;
    /**
     * Score compared against the ranking row when the game reaches the qualify state.
     */
    public static int pointsOwned = 0;

    //qualify
    public static int boxHeight = 0;
    /**
     * Row index where the entered name will be inserted; -1 from getQualifyPosition sends the game
     * straight to game over.
     */
    public static int qualifyPosition;
    /**
     * When true, the next QUALIFY update computes qualifyPosition and prepares the entry screen,
     * then clears the flag; drawGameplay draws nothing for QUALIFY while it is set.
     */
    public static boolean chekQualified = false;
    /**
     * Name length limit for the ranking entry; addKeyChar only appends while the name is shorter,
     * but may still cycle the last letter.
     */
    public static int MAX_NAME_LENGHT = 6;
    public static String qualifiedName;
    /**
     * charSelectedQ is the digit of the last multitap press or -1 when no letter is pending;
     * charSelectedArrayPosQ is the index into that digit's row in keysMapps.
     */
    public static int charSelectedQ;
    public static int charSelectedArrayPosQ = 0;
    /**
     * Multitap letters per digit key, indexed by the digit that getNumKey returns; repeated
     * presses of one key walk along its row and wrap, e.g. key 7 gives P, Q, R, S, 7, then P
     * again.
     */
    public static char keysMapps[][] =
    {
        { '.', ',', '?', '!', '*', '+', '-'},
        { ' ', '1'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6', 'Ñ'},
        {'P', 'Q', 'R', 'S', '7'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'}
    };

    //pause
    public static boolean igmActived = false;

    //ranking
    public static final int RANKING_TYPE_POINTS = 0;
    /**
     * Ranking row indices; row 0 holds point scores and row 1 time scores.
     */
    public static final int RANKING_TYPE_TIMES = 1;
    /**
     * Entries kept per ranking row; the save loop writes 2 × 5 = 10 records.
     */
    public static final int RANKING_MEMORY = 5;
    /**
     * ranking_points[type][i] and ranking_names[type][i] are parallel arrays kept highest first by
     * getQualifyPosition and insertRanking.
     */
    public static int[][] ranking_points;
    public static String[][] ranking_names;

    //main menu
    public static Bobo[] menuBobos = null;

    //timers
    public static long currentTime = 0;
    /**
     * Shared ms timestamp: updateLogo measures from it, the name entry uses it as the multitap
     * timeout base, and drawAnimatedBoxSelection overwrites it every 100 ms.
     */
    public static long timeCounter = 0;

    //animated box menu Selection
    public static int BOX_ANIMATED_COLORS_RED[] = 
    {
        0xE10D0D, 0xE1440D, 0x9AFF38, 0xE1440D, 0xE10D0D
    };

    /**
     * A -1 entry makes drawAnimatedBoxSelection skip that ring, leaving a gap in the border.
     */
    public static int BOX_ANIMATED_COLORS_RED_SECONDARY[] =
    {
        0x9AFF38, -1, 0x9AFF38, 0xE10D0D, -1
    };

    public static int BOX_ANIMATED_COLORS_ORANGE[] =
    {
        0xFFBF00, 0xFF9C00, 0xFFD800
    };

    public static int BOX_ANIMATED_COLORS_PURPLE[] =
    {
        0x1E00FF, 0x9000FF, 0xCC00FF
    };

    public static int BOX_ANIMATED_COLORS_GREY[] =
    {
        0x949494, 0xA7BDC1, 0xA7CAD0, 0xA7BDC1, 0x949494
    };

    /**
     * Colour offset of the animated selection box; it survives between frames so the colours
     * rotate over time.
     */
    private static int boxAnimIndex = 0;

    //cloud effects for background
    public static int cloudEffectDeltaX = 0;
    /**
     * Cloud offsets swing between the negative and positive max values, one step per three calls
     * of updateClouds.
     */
    public static int cloudMaxEffectDeltaX = 6;
    public static int cloudEffectDeltaY = 0;
    public static int cloudMaxEffectDeltaY = 2;
    private static boolean cloudGoingRight = true;
    private static boolean cloudGoingDown = true;
    /**
     * Counts calls of updateClouds so the clouds only move on every third one.
     */
    private static int cloudTick = 0;

    //arrows effects arrows
    public static int arrowEffectDelta = 0;
    /**
     * Arrow offset swings between -3 and 3, one step per call of updateArrows.
     */
    public static int arrowMaxEffectDelta = 3;
    private static boolean arrowGoingOut = true;

    //keys managment
    public static int currentKey = 0, releasedKey = 0, currentHoldedKey = 0, previousHoldedKey = 0;
    /**
     * Value returned by the previous getKey call, compared with the next read to suppress repeats.
     */
    private static int lastKey = 0;
    public static long lastKeyPressedCurrentTime = 0, lastKeyHoldedCurrentTime = 0;
    /**
     * Becomes true once a held key passes TIME_FOR_HOLD_ACTIVE; releaseKeyHold clears it when
     * nothing is being held.
     */
    public static boolean isKeyHolded = false;

    //rms
    public static boolean checkRMS = false;

    //ranking update var
    private int rankingType;

    /**
     * Y of the first ranking entry; 105 is the top of the list area, and each scroll step moves it
     * by 10.
     */
    private int rankingY;

    /**
     * Y just below the last ranking entry drawn, filled in by drawRanking and read by
     * updateRanking to know whether more entries lie below the visible area.
     */
    private int rankingEndY;
    
    /**
     * Integer.MIN_VALUE has no positive counterpart, so ABS returns it unchanged.
     */
    public static int ABS(int value){        
        return value >= 0 ? value : -value;        
    }
    
    public static int RND(int min, int max){
            return Auxiliary.getRandomNumber(min, max);            
    }
    
    /**
     * Arithmetic shift, so odd negatives round down: Half(7) = 3, Half(-5) = -3.
     */
    public static int Half(int value){
        return value>>1;
    }
    
    public static int Double(int value){
        return value<<1;
    }


    //********************************************************//
    //* METHODS ***********************************************//
    //********************************************************//
    //BASIC METHODS
    public final void startGame()
    {
        // run executes on this new thread, which from then on owns both updating and painting.
        Thread t = new Thread(this);
        t.start();
    }

    /**
     * super(false) leaves keyPressed and keyReleased delivered as events, which the key masks rely
     * on; the logical size is fixed instead of read from the canvas, so all layout assumes 352 by
     * 416.
     */
    public MainManager()
    {

        super(false);
        setFullScreenMode(true);
        SCR_WIDTH = 352;
        SCR_HEIGTH = 416;
        SCR_WIDTH_HALF = SCR_WIDTH >> 1;
        SCR_HEIGTH_HALF = SCR_HEIGTH >> 1;
    }

    //inicializar
    public void init()
    {
        //inicializamos el estado en el logo
        switchState(1, false);
        //languajes
        currentLang = -1;
        // Settings and ranking are read once during the logo. init starts in state 1,
        // GAME_STATE_RENROLIA, without unloading anything.
        checkRMS = true;
        // currentLang stays -1 here; updateLogo uses that, together with the language count, to
        // decide whether the language menu is shown.
        loadLanguages();
        //sounds
        Sound = new KitSound();
    }

    private static void loadLanguages()
    {
        // Seven entries, LANG_EN to LANG_POL; LANG_RU and later codes are absent, so 0..6 are the
        // only valid currentLang values.
        languajes = new int[7];
        languajes[0] = LANG_EN;
        languajes[1] = LANG_DE;
        languajes[2] = LANG_ES;
        languajes[3] = LANG_FR;
        languajes[4] = LANG_IT;
        languajes[5] = LANG_PT;
        languajes[6] = LANG_POL;
    }

    /**
     * Maps the selected language to the prefix of its text file, e.g. currentLang 2 → LANG_ES →
     * "ES" → "/ES_main.txt"; a currentLang outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    public static String getLangString()
    {
        String ret = "";
        switch (languajes[currentLang])
        {
            case LANG_EN:
                ret += "EN";
                break;
            case LANG_DE:
                ret += "DE";
                break;
            case LANG_ES:
                ret += "ES";
                break;
            case LANG_FR:
                ret += "FR";
                break;
            case LANG_IT:
                ret += "IT";
                break;
            case LANG_PT:
                ret += "PT";
                break;
            case LANG_POL:
                ret += "PO";
                break;
            case LANG_RU:
                ret += "RU";
                break;
        }

        return ret;

    }

    //cuando se pulsa una tecla
    public void keyPressed(int keyCode)
    {
        // Bits accumulate until a reader clears them, so keys pressed between two frames are seen
        // together by the next read.
        currentKey |= getKeyForKeyCode(keyCode, KEY_ON);
        // keyHold must run after currentKey is updated, because it copies currentKey into
        // currentHoldedKey.
        keyHold();

    }

    //cuando se libera una tecla
    public void keyReleased(int keyCode)
    {
        // Both the release mask and the hold bookkeeping get the *_OFF mask of the released key;
        // an unmapped code yields 0.
        releasedKey &= getKeyForKeyCode(keyCode, KEY_OFF);
        releaseKeyHold(getKeyForKeyCode(keyCode, KEY_OFF));
    }

    /**
     * Pads each frame to 90 ms: with lastFrameTime 1000 and now 1030 it sleeps 60 ms; a frame that
     * already took 90 ms or more does not sleep.
     */
    private void limitFrameRate(){
        try
        {
            currentTime = System.currentTimeMillis();
            if (lastFrameTime > 0)
            {
                if (currentTime < lastFrameTime + 90)
                {
                    Thread.sleep((int) (90 - (currentTime - lastFrameTime)));
                }
            }
            // This stores the time sampled before sleeping, so the next frame is measured from the
            // previous frame's start.
            lastFrameTime = currentTime;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
    }
    
    //metodo padre encargado de redigir los procesos de cada estado del juego
    public void run()
    {
        // The loop ends only when a state switch has landed in GAME_STATE_EXIT, which happens
        // after the loading state has passed through to it.
        boolean playing = true;
        init();
        while (playing)
        {          
            currentTime = System.currentTimeMillis();
            // Update runs before paint each frame, so paint sees the state and flags the update
            // just set.
            switch (gameState)
            {
                case GAME_STATE_LOADING:
                    updateLoading();
                    break;
                case GAME_STATE_RENROLIA:
                    updateLogo();
                    break;
                case GAME_STATE_LANGUAGE:
                    updateLanguageSelect();
                    break;
                case GAME_STATE_SOUND:
                    updateSoundSelect();
                    break;
                case GAME_STATE_SPLASH:
                    updateSplash();
                    break;
                case GAME_STATE_MAIN_MENU:
                    updateMainMenu();
                    break;
                case GAME_STATE_PLAYING:
                    updateGameplay();
                    break;
                case GAME_STATE_EXIT:
                    playing = false;
                    break;
            }
            // Font effects are reset and sound is started after the update and before paint, every
            // frame, whatever the state.
            KitFontManager.restartScreenFontEffects();
            Sound.start();
            //el bloque de paint() + flushGraphics() tiene que ir junto para
            // que vaya bien el tema del backbuffer
            paint();                
            flushGraphics();
            //esperamos a que se complete el frameRate
            if(gameState != GAME_STATE_PLAYING)limitFrameRate();
            
        }
        //guardamos los datos del rms
        rmsSettings(true);
        // On exit both stores are written, so settings and rankings changed since the last save
        // are kept.
        Rms_loadSave_Ranking(true);
        //exit
        BoboLinkies_MIDlet.firexitMidlet.notifyDestroyed();
    }

    /**
     * Draws into the GameCanvas off-screen buffer obtained from getGraphics; nothing is visible
     * until run calls flushGraphics.
     */
    public void paint()
    {
        Graphics g = getGraphics();
        // The clip is reset at the start of every frame because drawLoading and several draw
        // methods narrow it and may not restore it.
        g.setClip(0, 0, SCR_WIDTH, SCR_HEIGTH);

        //DIBUJAMOS
        switch (gameState)
        {
            case GAME_STATE_LOADING:
                drawLoading(g);
                break;
            case GAME_STATE_RENROLIA:
                drawLogo(g);
                break;
            case GAME_STATE_LANGUAGE:
                drawLanguageSelect(g);
                break;
            case GAME_STATE_SOUND:
                drawSoundSelect(g);
                break;
            case GAME_STATE_SPLASH:
                drawSplash(g);
                break;
            case GAME_STATE_MAIN_MENU:
                drawMainMenu(g);
                break;
            case GAME_STATE_PLAYING:
                drawGameplay(g);
                if (igmActived)drawInGameMenu(g);
                break;
        }
    }

    /**
     * Every state change passes through GAME_STATE_LOADING: updateLoading then calls
     * Loader.LoadResources(nextState) each frame until it returns true. Resetting the menu to -1
     * makes the menu states call switchMenu on their first frame.
     */
    public static void switchState(int nextState, boolean unload)
    {

        previousState = gameState;
        gameState = GAME_STATE_LOADING;
        MainManager.nextState = nextState;
        updateScreen = true;
        // Resources are unloaded before the loading state starts, so anything the next state needs
        // must be reloaded by Loader.
        if (unload)Loader.unloadResoureces();
        // With no current menu, the draw methods of the menu states return early until the update
        // methods have switched to a menu.
        menuManager.currentMenu = -1;
        menuManager.currentMenuItem = -1;
    }

    public static void destroyScrollPane()
    {
        // The pane is destroyed before being dropped, and gc is requested at once to free its
        // memory.
        if (scrollPane != null)scrollPane.destroy();
        scrollPane = null;
        System.gc();
    }

    public void vibrate(int time)
    {
    }

    /**
     * Opens a pop-up: any previous pane is destroyed, font 0 is unloaded and font 2 made current,
     * and the text is only stored; drawPopUp builds the pane on a later frame.
     */
    public void setPopUpMessage(int type)
    {
        if (scrollPane != null)
        {
            scrollPane.destroy();
            scrollPane = null;
        }

        currentPopUp = type;
        KitFontManager.unloadFont(0);
        strManager.setCurrentFont(2);
        switch (type)
        {
            case POPUP_MESSAGE_EXIT:
                popupMessage = txtBuff.getMainLine(29);
                break;
            case POPUP_MESSAGE_ABOUT:
                popupMessage = txtBuff.getMainLine(30);
                break;
            case POPUP_MESSAGE_MORE_GAMES:
                // The more-games pop-up shows a literal string instead of a txtBuff line.
                popupMessage = "http://wap.games.example";
                break;
            case POPUP_MESSAGE_WANT_SOUND:
                popupMessage = txtBuff.getMainLine(31);
                break;
        }
    }

    /**
     * Builds the pop-up lazily over several frames: the first call loads the background image and
     * returns false, the next builds the scroll pane from popupMessage, and it returns true only
     * on the frames it actually draws.
     */
    public boolean drawPopUp(Graphics g)
    {
        if (currentPopUp == -1)return false;
        strManager.setCurrentFont(2);
        if (img_popup == null)
        {
            img_popup = createImage("/nubeNaranja.png");
            return false;
        }
        else if (scrollPane == null && popupMessage != null)
        {
            PopUpWidth = 200;
            // The text is measured at the pane's inner width of 200 - 10 = 190 pixels, plus a
            // 10-pixel margin.
            int msgHeight = strManager.getTextHeight(popupMessage, PopUpWidth - 10, 0) + 10;
            PopUpHeight = img_popup.getHeight() + 10/*margen img*/;
            // The pop-up height follows the taller of the image plus 10 and the text; e.g. an
            // image 120 high and a 150-pixel text give 160.
            if (msgHeight > PopUpHeight)PopUpHeight =( msgHeight + 10);
            // The pane is centred on the screen and inset by 5: for msgHeight 100 it starts at x =
            // 176 - 100 + 5 = 81 and y = 208 - 50 + 5 = 163.
            scrollPane = new scrollPanel(strManager, SCR_WIDTH_HALF - Half(PopUpWidth) + Half(10), SCR_HEIGTH_HALF - Half(msgHeight) + Half(10), PopUpWidth - 10, msgHeight, 0, 1, false, false);
            scrollPane.appendText(popupMessage, false);
            // Clearing the text makes later calls skip the build branch and only draw.
            popupMessage = null;
        }
        else if (scrollPane == null)return false;
        //dibujamos
        drawImg(g, img_popup, SCR_WIDTH_HALF - Half(img_popup.getWidth()), SCR_HEIGTH_HALF - Half(img_popup.getHeight() + 10), 0);
        scrollPane.drawScrollPane(g);
        return true;
    }

    /**
     * Up sends ACTION_DOWN to the pane and Down sends ACTION_UP, the same pairing used by
     * handleInfoKeys and handlePopUpKeys.
     */
    public static void updatePopUp(int currentKey)
    {
        if (currentPopUp == -1)return;
        if ((currentKey & KEY_2_OR_UP_ON) > 0)
        {
            scrollPane.updateScrollPane(ACTION_DOWN);
        }
        else if ((currentKey & KEY_8_OR_DOWN_ON) > 0)
        {
            scrollPane.updateScrollPane(ACTION_UP);
        }
    }

    /**
     * Closes the pop-up; outside the main menu the pop-up image is dropped, while in the main menu
     * it stays (the menu background draws it) and font 2 is swapped back for font 0.
     */
    public static void deletePopUpMessage()
    {
        currentPopUp = -1;
        PopUpHeight = -1;
        PopUpBlocksHeight = -1;
        popupMessage = null;
        if (gameState != GAME_STATE_MAIN_MENU)
        {
            img_popup = null;
        }
        else
        {
            KitFontManager.unloadFont(2);
            KitFontManager.loadFont(0);
        }

        if (scrollPane != null)scrollPane.destroy();
        scrollPane = null;
        System.gc();
    }

    //colored soft key!
    public static void drawSoftKeysItems(Graphics g, String left, String rigth)
    {
        // Draws a green left and a red right soft-key label on ringed pads near the bottom
        // corners; a null label hides that side, and the caller's font is restored afterwards.
        int lastFont = KitFontManager.currentFont;
        strManager.setCurrentFont(1);
        //valores
        int pixelMargin = 20;
        String left_txt = left;
        int left_txt_X = pixelMargin;
        int left_box_widht = 0;
        String rigth_txt = rigth;
        int rigth_txt_X = SCR_WIDTH - pixelMargin;
        int rigth_box_X = rigth_txt_X;
        int rigth_box_widht = 0;
        int margin = 2;
        int marginY = 0;
        // y is the distance of the pad tops from the bottom edge: one font line plus the 20-pixel
        // margin.
        int y = strManager.getHeight() + pixelMargin;
        int sizeOfStoping_Sk = 4;//altura
        //left
        if (left_txt != null)
        {
            //si no iguales
            if (!left.equals(SFK_previous_left))
            {
                // The label is measured again only when its text changes; the width stays cached
                // in the static fields between frames.
                SFK_previous_left = left;
                SFK_left_size = strManager.getLineLenght(SFK_previous_left);
            }
            // Pads are at least 50 pixels wide plus a 2-pixel margin each side: a 30-pixel label
            // gives 54, a 70-pixel one gives 74.
            left_box_widht = SFK_left_size < 50 ? 50 : SFK_left_size;
            left_box_widht += margin * 2;
            drawFillRoundCircleRepeated(g, 0x549431, 0x99CC33, left_txt_X, SCR_HEIGTH - y, left_box_widht, sizeOfStoping_Sk);
            strManager.drawString(g, left_txt, left_txt_X + (left_box_widht >>1), SCR_HEIGTH - (marginY + strManager.getHeight()), 1);
        }
        //rigth
        if (rigth_txt != null)
        {
            if (!rigth.equals(SFK_previous_rigth))
            {
                SFK_previous_rigth = rigth;
                SFK_rigth_size = strManager.getLineLenght(SFK_previous_rigth);
            }
            rigth_box_widht = SFK_rigth_size < 50 ? 50 : SFK_rigth_size;
            rigth_box_widht += margin * 2;
            // The right pad is anchored at its right edge: for a 54-wide pad, x = 352 - 20 - 54 =
            // 278.
            rigth_box_X -= rigth_box_widht;
            drawFillRoundCircleRepeated(g, 0x8C1214, 0xE82514, rigth_box_X, SCR_HEIGTH - y, rigth_box_widht, sizeOfStoping_Sk);
            strManager.drawString(g, rigth_txt, SCR_WIDTH - pixelMargin - (rigth_box_widht >>1), SCR_HEIGTH - (marginY + strManager.getHeight()), 1);
        }
        if (lastFont != KitFontManager.currentFont)strManager.setCurrentFont(lastFont);
    }

    /**
     * Same as drawSoftKeysItems but for one label centred at the bottom on a yellow rounded box; a
     * null label draws nothing.
     */
    public static void drawCentralKeysItem(Graphics g, String center)
    {
        int lastFont = KitFontManager.currentFont;
        strManager.setCurrentFont(1);

        //valores
        int pixelMargin = 20;
        String center_txt = center;
        int center_box_widht = 0;
        int center_box_X = SCR_WIDTH_HALF;
        int margin = 2;
        int marginY = 0;
        int y = strManager.getHeight() + pixelMargin;

        if (center_txt != null)
        {
            //si no iguales
            if (!center.equals(SFK_previous_center))
            {
                SFK_previous_center = center;
                SFK_center_size = strManager.getLineLenght(SFK_previous_center);
            }
            center_box_widht = SFK_center_size < 50 ? 50 : SFK_center_size;
            center_box_widht += margin * 2;
            center_box_X -= (center_box_widht >>1);
            // The box height is twice y, so it runs past the bottom edge and only its rounded top
            // corners show.
            drawFillRoundBox(g, 0xFEB609, 0xFFDE03, center_box_X, SCR_HEIGTH - y, center_box_widht, y << 1, false);
            strManager.drawString(g, center_txt, SCR_WIDTH_HALF, SCR_HEIGTH - (marginY + strManager.getHeight()), 1);
        }

        if (lastFont != KitFontManager.currentFont)strManager.setCurrentFont(lastFont);
    }

    ///------------------------------ ESTADOS DEL JUEGO ------------------------------///

    //LOADING
    private void updateLoading()
    {
        // Called every frame of the loading state; Loader.LoadResources(nextState) is expected to
        // load in steps and return true once nextState is ready.
        boolean loaded = Loader.LoadResources(nextState);
        // Keys pressed while loading are consumed here so they do not act in the next state.
        releaseKeyHold(getKey());
        if (loaded == true)
        {
            gameState = nextState;
        }
    }

    private static void drawLoading(Graphics g)
    {
        //fuera del primer frame solo se repinta la barra de carga
        if (!updateScreen)g.setClip(18, 374, 316, 19);
        // Only states for which Loader asks for a load screen get this picture and progress bar;
        // the others show a blank loading frame.
        if (Loader.useLoadScreen(nextState))
        {
            g.setColor(0xA200FF);
            g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
            drawFillRoundCircleRepeated(g, 0xA200FF, 0xCC00FF, 0, Half(356) - Half(SCR_WIDTH), SCR_WIDTH, bandWidth);
            if (img_happyTreeFriends != null)
            {
                drawImgCentered_X_Y(g, img_happyTreeFriends, 0, 0, SCR_WIDTH, 356);
            }
            else
            {
                // When the loading picture is not loaded yet, a separate copy is loaded once into
                // Loader.auxLoaderImage; a failed load leaves it null and drawImg then shows its
                // red placeholder.
                if (Loader.auxLoaderImage == null)try
                {
                    Loader.auxLoaderImage = createImage("/happyFriends.png");
                }
                catch (Exception e)
                {
                }
                drawImgCentered_X_Y(g, Loader.auxLoaderImage, 0, 0, SCR_WIDTH, 356);
            }
            // The caption is drawn, and full redraws stopped, only once font 1 is current; until
            // then whole frames keep being repainted.
            if (KitFontManager.currentFont == 1)
            {
                strManager.drawString(g, txtBuff.getMainLine(8), SCR_WIDTH >>1, 376 - strManager.getHeight() - 5, 1);
                updateScreen = false;
            }

            g.setColor(0xFFFFFF);
            g.fillRect(18, 374, 316, 19);
            g.setColor(0xDB203A);
            g.setColor(0x4C1019);
            g.fillRect(20, 376, 312, 15);
            g.setColor(0xDB203A);
            // The clip limits the filled bar to the completed fraction: at 50 percent it is 50 ×
            // 312 / 100 = 156 pixels wide; the later fills stay inside it.
            g.setClip(20, 376, Loader.getPercenageCompleted() * 312 / 100, 15);
            g.fillRect(20, 376, 312, 15);
            g.setColor(0xFC9197);
            g.fillRect(20, 378, 312, 6);
            g.setColor(0xFFFFFF);
            g.fillRect(20, 380, 312, 2);
        }
    }

    //TITULO + LOGO
    private void updateLogo()
    {
        // Stored settings and ranking are read a quarter of renroliaLogoTime (250 ms) after
        // timeCounter, before the logo ends. That way currentLang is known when the next state is
        // chosen.
        if (checkRMS && (currentTime - timeCounter >= (renroliaLogoTime >> 2)))
        {
            // Reading the stores sets currentLang and VibrationOn and fills the ranking; checkRMS
            // keeps this to a single read.
            rmsSettings(false);
            Rms_loadSave_Ranking(false);
            checkRMS = false;
        }
        if (currentTime - timeCounter >= renroliaLogoTime)
        {
            // With no stored language and more than one available, English texts are loaded so the
            // language menu has something to show, then the language menu follows.
            if (currentLang == -1 && (languajes.length > 1))
            {
                currentLang = LANG_EN;
                String file = "/" + getLangString() + "_main.txt";
                txtBuff = new TextBuffer(file);
                switchState(GAME_STATE_LANGUAGE, true);
                return;
            }

            // A stored language (or English as fallback) loads its texts, and the sound question
            // follows directly.
            if (currentLang == -1)currentLang = LANG_EN;
            String file = "/" + getLangString() + "_main.txt";
            txtBuff = new TextBuffer(file);
            switchState(GAME_STATE_SOUND, true);
        }
    }

    /**
     * The logo is static, so it is drawn once per switch and later frames leave the buffer
     * untouched.
     */
    private static void drawLogo(Graphics g)
    {
        if (!updateScreen)return;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
        drawImgCentered_X_Y(g, img_renroliaLogo, 0, 0, SCR_WIDTH, SCR_HEIGTH);
        updateScreen = false;
    }

    //INFO MENU UPDATE    
    private static void handleInfoKeys(int currentKey)
    {
        // Scroll keys move the text pane; any other key is passed to releaseKeyHold so hold
        // tracking does not carry over to the menu items.
        if ((currentKey & KEY_2_OR_UP_ON) > 0)
        {
            scrollPane.updateScrollPane(ACTION_DOWN);
        }
        else if ((currentKey & KEY_8_OR_DOWN_ON) > 0)
        {
            scrollPane.updateScrollPane(ACTION_UP);
        }
        //asi eliminamos las teclas para que los slecion de alrededor no se marquen
        else
        {
            releaseKeyHold(currentKey);
        }
        // Closing the text: the pane is destroyed, the main menu comes back, and font 2 is swapped
        // back to font 0.
        if ((currentKey & KEY_SOFTKEY_RIGHT_ON) > 0)
        {
            scrollPane.destroy();
            scrollPane = null;
            currentMainMenuState = MAIN_MENU_PRINCIPAL;
            KitFontManager.unloadFont(2);
            strManager.setCurrentFont(0);
        }
    }

    private static void drawInfoText(Graphics g)
    {
        if (scrollPane == null)
        {
            KitFontManager.unloadFont(0);
            strManager.setCurrentFont(2);
            scrollPane = new scrollPanel(strManager, SCR_WIDTH_HALF - Half(202), SCR_HEIGTH_HALF - Half(100), 202, 100, 5, 1, true, false);
            scrollPane.setOnBackgound(POP_COLOR_LIGHT_ORANGE);
            scrollPane.setBorderColor(POP_COLOR_ORANGE);
            scrollPane.appendText(getText(currentMainMenuState == MAIN_MENU_HELP_CONTROLS ? 42 : 43), false);

        }
        scrollPane.drawScrollPane(g);
    }

    //LANGUAGE SELECT
    private void updateLanguageSelect()
    {
        // The first frame only selects the language menu; input is read from the next frame on,
        // once the menu exists.
        if (menuManager.currentMenu == -1)
        {
            menuManager.switchMenu(MENU_LANGUAGE);
            return;
        }
        int currentKey = getKey();
        if ((currentKey & KEY_2_OR_UP_ON) > 0)
        {
            menuManager.switchMenuItem(ACTION_UP);
        }
        else if ((currentKey & KEY_8_OR_DOWN_ON) > 0)
        {
            menuManager.switchMenuItem(ACTION_DOWN);
        }
        else if ((currentKey & KEY_5_OR_FIRE_ON_OR_SK_LEFT_ON) > 0)
        {
            // The chosen language is applied before the switch, so the sound screen already uses
            // its texts.
            applyLanguage();

            switchState(GAME_STATE_SOUND, true);
        }

    }

    private void applyLanguage()
    {
        // The highlighted item's index is used as the language index, so the language menu must
        // list items in the order of languajes.
        currentLang = menuManager.currentMenuItem;
        String file = "/" + getLangString() + "_main.txt";
        txtBuff = new TextBuffer(file);
        menuManager.reloadMenuStrings();
        // The new language is written to the settings store at once, not only on exit.
        rmsSettings(true);
    }

    private static void drawLanguageSelect(Graphics g)
    {
        if (menuManager.currentMenu == -1)return;
        //iniciamos el alto si procede
        if (menuManager.menuHeight == 0)menuManager.setEmptyMenuHeight(10, 0, 0);
        g.setColor(POP_COLOR_LIGHT_ORANGE);
        g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
        // The menu is centred vertically using the height computed by setEmptyMenuHeight on its
        // first draw.
        menuManager.drawEmptyMenu(g, SCR_WIDTH_HALF, SCR_HEIGTH_HALF - Half(menuManager.menuHeight), 1, 10, 1, 0, 0);
    }

    //SOUND SELECT
    private void updateSoundSelect()
    {
        // The pop-up is opened on the first frame; from then on only scrolling and the two soft
        // keys are handled.
        int currentKey = getKey();
        if (currentPopUp == -1)
        {
            setPopUpMessage(POPUP_MESSAGE_WANT_SOUND);
        }
        else
        {
            updatePopUp(currentKey);
        }

        // Left soft key answers yes and right answers no; both go on to the splash screen.
        if ((currentKey & KEY_SOFTKEY_LEFT_ON) > 0)
        {
            //empezamos la avanturieta
            SoundOn = true;
            switchState(GAME_STATE_SPLASH, true);
            // Set after switchState so the sound plays once the splash state is running.
            soundPending = true;
        }
        else if ((currentKey & KEY_SOFTKEY_RIGHT_ON) > 0)
        {
            SoundOn = false;
            switchState(GAME_STATE_SPLASH, true);
        }
    }

    private void drawSoundSelect(Graphics g)
    {
        // The screen is only repainted while updateScreen is true, which stays so until drawPopUp
        // has actually drawn the pop-up.
        if (!updateScreen)return;
        g.setColor(0xA8D828);
        g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
        drawFillRoundCircleRepeated(g, 0xA8D828, 0xB3E825, 0, SCR_HEIGTH_HALF - SCR_WIDTH_HALF, SCR_WIDTH, bandWidth);
        boolean createdPocUp = drawPopUp(g);
        drawSoftKeysItems(g, txtBuff.getMainLine(11), txtBuff.getMainLine(12));
        // drawPopUp needs several frames to load and build, so repainting continues until it
        // reports a drawn pop-up.
        updateScreen = !createdPocUp;
    }

    //SPLASH
    private static void updateSplash()
    {
        int currentKey = getKey();

        // Plays the sound chosen in the sound screen once, on the first splash frame.
        if (soundPending)
        {
            Sound.playSound((byte) 0, false);
            soundPending = false;
        }
        if ((currentKey & KEY_5_OR_FIRE_ON) > 0)
        {
            switchState(GAME_STATE_MAIN_MENU, true);
        }

    }

    private static void drawSplash(Graphics g)
    {
        //fondo
        drawImg(g, img_splash, 0, 0, 0);
        drawImgCentered_X(g, img_title, 0, 5, SCR_WIDTH);
        // The prompt blinks near the bottom, two lines plus 5 pixels above the edge.
        strManager.drawTextBlinking(g, getText(15), SCR_WIDTH_HALF, SCR_HEIGTH - Double(strManager.getHeight()) - 5, 1, SCR_WIDTH - 20, 0);
    }

    //MAIN MENU 
    private void updateMainMenu()
    {
        // As in the language screen, the first frame only selects the main menu.
        if (menuManager.currentMenu == -1)
        {
            menuManager.switchMenu(MENU_MAIN_MENU);
            return;
        }
        // Sound 0 is requested on every main-menu frame.
        Sound.playSound((byte) 0, true);
        // The hold-aware read returns the held key each frame, which lets menu navigation repeat
        // while a key is held.
        int currentKey = getCurrentKeyWhitHoldFlag();

        // An open pop-up takes all input; the menu underneath gets no keys until it closes.
        if (currentPopUp != -1)
        {
            releaseKeyHold(currentKey);
            handlePopUpKeys(currentKey);
            return;
        }

        switch (currentMainMenuState)
        {

            //==========> MAIN MENU <==========//            
            case MAIN_MENU_PRINCIPAL:
                // Hold state is updated before acting so a released key is not treated as held on
                // the next frame.
                releaseKeyHold(currentKey);
                if ((currentKey & KEY_2_OR_UP_ON) > 0)
                {
                    menuManager.switchMenuItem(ACTION_UP);
                }
                else if ((currentKey & KEY_8_OR_DOWN_ON) > 0)
                {
                    menuManager.switchMenuItem(ACTION_DOWN);
                }
                else if ((currentKey & KEY_5_OR_FIRE_ON_OR_SK_LEFT_ON) > 0)
                {
                    switch (menuManager.currentMenu)
                    {
                        // The language menu reached from Options applies the choice and returns to
                        // the main menu instead of moving on to the sound screen.
                        case MENU_LANGUAGE:
                            applyLanguage();
                            menuManager.switchMenu(MENU_MAIN_MENU);
                            break;
                        case MENU_MAIN_MENU:
                            updateMainMenuOkAction();
                            break;
                        case MENU_PLAY:
                            updatePlayOkAction();
                            break;
                        case MENU_OPTIONS:
                            updateOptionsOkAction();
                            break;
                        case MENU_INFO:
                            updateInfoMenuAction();
                            break;
                    }
                }
                else if ((currentKey & KEY_SOFTKEY_RIGHT_ON) > 0)
                {
                    updateMainMenuBackAction();
                }
                break;
            case MAIN_MENU_HELP_CONTROLS:
            case MAIN_MENU_HELP_OBJETIVE:
                handleInfoKeys(currentKey);
                break;
            case MAIN_MENU_RANKING:
                updateRanking(currentKey);
                break;
        }
    }

    /**
     * Scroll keys scroll the pane; OK on the exit pop-up quits, OK on more games opens the link;
     * Back closes the exit and more-games pop-ups, and on the about pop-up also returns to the
     * info menu. Keys not listed do nothing.
     */
    private void handlePopUpKeys(int currentKey)
    {
        if ((currentKey & KEY_2_OR_UP_ON) > 0)
        {
            scrollPane.updateScrollPane(ACTION_DOWN);
            return;
        }
        if ((currentKey & KEY_8_OR_DOWN_ON) > 0)
        {
            scrollPane.updateScrollPane(ACTION_UP);
            return;
        }
        if ((currentKey & KEY_5_OR_FIRE_ON_OR_SK_LEFT_ON) > 0)
        {
            switch (currentPopUp)
            {
                case POPUP_MESSAGE_EXIT:
                    switchState(GAME_STATE_EXIT, true);
                    return;
                case POPUP_MESSAGE_MORE_GAMES:
                    connectToURL();
                    break;
            }
            return;
        }
        if ((currentKey & KEY_SOFTKEY_RIGHT_ON) > 0)
        {
            switch (currentPopUp)
            {
                case POPUP_MESSAGE_EXIT:
                case POPUP_MESSAGE_MORE_GAMES:
                    deletePopUpMessage();
                    break;
                case POPUP_MESSAGE_ABOUT:
                    menuManager.switchMenu(MENU_INFO);
                    deletePopUpMessage();
                    break;
            }
        }
    }

    /**
     * The highlighted index is looked up in menuItems to get the item id, so behaviour depends on
     * the id, not on the item's position.
     */
    public void updateMainMenuOkAction()
    {
        //MAIN
        switch (menuManager.menuItems[menuManager.currentMenuItem])
        {
            case ID_MENU_ITEM_PLAY:
                menuManager.switchMenu(MENU_PLAY);
                break;
            case ID_MENU_ITEM_OPTIONS:
                menuManager.switchMenu(MENU_OPTIONS);
                break;
            case ID_MENU_ITEM_INFO:
                menuManager.switchMenu(MENU_INFO);
                break;
            case ID_MENU_ITEM_MORE_GAMES:
                setPopUpMessage(POPUP_MESSAGE_MORE_GAMES);
                break;
            case ID_MENU_ITEM_EXIT:
                setPopUpMessage(POPUP_MESSAGE_EXIT);
                break;
        }
    }

    /**
     * Toggles sound; when switching on, sound 0 restarts only if playSound is true. The menu
     * strings are reloaded afterwards.
     */
    public void updateSoundaction(boolean playSound)
    {
        if (SoundOn)
        {
            SoundOn = false;
            Sound.stopSounds();
        }
        else
        {
            SoundOn = true;
            if (playSound)Sound.playSound((byte) 0, true);
        }
        menuManager.reloadMenuStrings();
    }

    public void updateVibrationAction()
    {
        MainManager.VibrationOn = !MainManager.VibrationOn;
        // A 200 ms vibration is given as feedback only when vibration has just been switched on.
        if (VibrationOn)BoboLinkies_MIDlet.firExit_Canvas.vibrate(200);
        menuManager.reloadMenuStrings();
    }

    /**
     * Sound and vibration toggle in place; Language opens the language menu, whose OK branch in
     * updateMainMenu applies it.
     */
    public void updateOptionsOkAction()
    {
        //OPTIONS
        switch (menuManager.menuItems[menuManager.currentMenuItem])
        {
            case ID_MENU_ITEM_SOUND:
                updateSoundaction(true);
                break;
            case ID_MENU_ITEM_VIBRATION:
                updateVibrationAction();
                break;
            case ID_MENU_ITEM_LANGUAGE:
                menuManager.switchMenu(MENU_LANGUAGE);
        }
    }

    /**
     * Both play items start the same game state and differ only in currentGameType, which also
     * picks the ranking row used later.
     */
    public void updatePlayOkAction()
    {
        //PLAY
        switch (menuManager.menuItems[menuManager.currentMenuItem])
        {
            case ID_MENU_ITEM_PLAY_WHIT_TIME:
                MainManager.currentGameType = RANKING_TYPE_TIMES;
                switchState(GAME_STATE_PLAYING, true);
                break;
            case ID_MENU_ITEM_PLAY_WHITOUT_TIME:
                MainManager.currentGameType = RANKING_TYPE_POINTS;
                switchState(GAME_STATE_PLAYING, true);
                break;
        }
    }

    public void connectToURL()
    {
        try
        {
            // On success the game exits straight away; if the platform refuses, the exception is
            // ignored and the pop-up stays open.
            BoboLinkies_MIDlet.firexitMidlet.platformRequest("http://wap.games.example");
            switchState(GAME_STATE_EXIT, true);
        }
        catch (Exception e)
        {
        }
    }

    public void updateInfoMenuAction()
    {
        //INFO
        switch (menuManager.menuItems[menuManager.currentMenuItem])
        {
            // The ranking opens on the points row with its list scrolled to the top.
            case ID_MENU_ITEM_RANKING:
                setRanking(RANKING_TYPE_POINTS);
                currentMainMenuState = MAIN_MENU_RANKING;
                break;
            case ID_MENU_ITEM_CONTROLS:
                currentMainMenuState = MAIN_MENU_HELP_CONTROLS;
                break;
            case ID_MENU_ITEM_OBJETIVE:
                currentMainMenuState = MAIN_MENU_HELP_OBJETIVE;
                break;
            case ID_MENU_ITEM_ABOUT:
                setPopUpMessage(POPUP_MESSAGE_ABOUT);
                break;
        }
    }

    /**
     * Back from any submenu returns to the main menu; Back on the main menu asks to exit.
     */
    public void updateMainMenuBackAction()
    {
        switch (menuManager.currentMenu)
        {
            case MENU_PLAY:
            case MENU_OPTIONS:
            case MENU_INFO:
            case MENU_LANGUAGE:
                menuManager.switchMenu(MENU_MAIN_MENU);
                break;
            case MENU_MAIN_MENU:
                setPopUpMessage(POPUP_MESSAGE_EXIT);
                break;

        }
    }

    /**
     * Fills the screen with horizontal bands that move from one colour to the other. blendPercent
     * grows before each band, so the first band already uses 2 × step: step 5 and line height 20
     * give 22 bands at 10, 15, ... 115 percent, clamped by blendColor. Returns the colour of the
     * last band.
     */
    public static int drawBlendedBackGround(Graphics g, int from, int to, int step, int lineHeight)
    {
        int from_blend = from;
        int to_blend = to;
        int blend_speed = step;
        int blendPercent = blend_speed;

        int linesHeight = lineHeight;

        int blendedColor = 0;

        // The loop runs one band past the bottom edge, so the bottom is covered even when the
        // screen height is not a multiple of lineHeight.
        for (int i = 0; i * linesHeight < SCR_HEIGTH + linesHeight; i++)
        {
            blendPercent += blend_speed;
            blendedColor = blendColor(from_blend, to_blend, blendPercent);
            g.setColor(blendedColor);
            g.fillRect(0, i * linesHeight, SCR_WIDTH, linesHeight);
        }
        g.setColor(0x000000);
        return blendedColor;
    }

    /**
     * Interpolates each RGB channel separately: percent 0 gives colorFrom and 100 gives colorTo;
     * e.g. 0x000000 to 0xFFFFFF at 50 percent gives 255 × 50 / 100 = 127 per channel, 0x7F7F7F.
     */
    public static int blendColor(int colorFrom, int colorTo, int percent)
    {
        int r = 0;
        int g = 0;
        int b = 0;
        int to_r = 0;
        int to_g = 0;
        int to_b = 0;

        r = (colorFrom & 0xFF0000) >> 16;
        g = (colorFrom & 0x00FF00) >> 8;
        b = (colorFrom & 0x0000FF);
        to_r = (colorTo & 0xFF0000) >> 16;
        to_g = (colorTo & 0x00FF00) >> 8;
        to_b = (colorTo & 0x0000FF);

        r = ((100 - percent) * r + percent * to_r) / 100;
        g = ((100 - percent) * g + percent * to_g) / 100;
        b = ((100 - percent) * b + percent * to_b) / 100;
        // Percents outside 0..100 can push a channel outside 0..255; negative results become 255
        // and results above 255 are capped at 255.
        r = r < 0 ? 255 : r;
        g = g < 0 ? 255 : g;
        b = b < 0 ? 255 : b;
        r = r > 255 ? 255 : r;
        g = g > 255 ? 255 : g;
        b = b > 255 ? 255 : b;

        // The channels are packed back as 0xRRGGBB with no alpha byte.
        return (r << 16) | (g << 8) | b;

    }

    /**
     * Draws the background and the current sub-screen, or the pop-up, which replaces the
     * sub-screen; the soft-key labels are then picked from the pop-up type and the current menu.
     */
    private void drawMainMenu(Graphics g)
    {
        if (menuManager.currentMenu == -1)return;

        //iniciamos el alto si procede
        if (menuManager.menuHeight == 0)menuManager.setEmptyMenuHeight(10, 0, 0);
        if (currentPopUp == -1)
        {
            switch (currentMainMenuState)
            {
                case MAIN_MENU_PRINCIPAL:
                    drawMainMenuBackground(g, true);
                    menuManager.drawEmptyMenu(g, SCR_WIDTH_HALF, SCR_HEIGTH_HALF - Half(menuManager.menuHeight), 1, 10, 1, 0, 0);                    
                    break;
                case MAIN_MENU_HELP_CONTROLS:
                case MAIN_MENU_HELP_OBJETIVE:
                    drawMainMenuBackground(g, false);
                    drawInfoText(g);
                    break;                    
                case MAIN_MENU_RANKING:
                    drawMainMenuBackground(g, false);
                    drawRanking(g);
                    break;
            }

        }
        else
        {
            drawMainMenuBackground(g, false);
            drawPopUp(g);
        }
        if (currentPopUp == MainManager.POPUP_MESSAGE_EXIT)
        {
            drawSoftKeysItems(g, txtBuff.getMainLine(11), txtBuff.getMainLine(12));
        }
        else if (currentPopUp == MainManager.POPUP_MESSAGE_MORE_GAMES)
        {
            drawSoftKeysItems(g, txtBuff.getMainLine(11), txtBuff.getMainLine(13));
        }
        else
        {
            if (menuManager.currentMenu != MENU_MAIN_MENU)
            {
                drawSoftKeysItems(g, null, txtBuff.getMainLine(13));
            }
            else
            {
                if (currentPopUp == -1)
                {
                    drawSoftKeysItems(g, null, txtBuff.getMainLine(14));
                }
            }
        }
        // The arrow pulse advances once per main-menu frame even when no arrows are drawn.
        updateArrows();
    }

    /**
     * Creates three Bobo sprites along the bottom at y 366; the middle one (index 1) is always of
     * type 3, 5 or 6, and the other two never are.
     */
    public static void loadMainMenuBobos()
    {
        menuBobos = new Bobo[3];
        // An 8-entry image pool shared by the sprites is set up before any sprite loads its image.
        Bobo.poolImagesLoaded = new int[8];
        int type = 0;
        boolean pointToCenterMenu = false;
        for (int i = 0; i < menuBobos.length; i++)
        {
            //solo uno de ellos tiene que ser
            //obligatoriamente un enemigo
            pointToCenterMenu = i == 1;
            // pickBoboType loops until the random type fits the slot's rule, e.g. rolls of 2 then
            // 5 give 5 for the middle slot.
            type = pickBoboType(pointToCenterMenu);
            menuBobos[i] = new Bobo(type, Define.MENU_BOBOS_POSITIONS_X[i], 366);
            menuBobos[i].loadImage();
            //si el bobo es un enemigo activamos sus alarmas
            if (type == 6 || type == 5 || type == 3) menuBobos[i].changeAnimation(7);
            else menuBobos[i].changeAnimation(0);
        }
    }
    
    /**
     * Draws random types until one matches the request: 3, 5 or 6 when goToCenter is true,
     * anything else otherwise. The loop only ends when such a type comes up, so RND's range must
     * contain both kinds.
     */
    private static int pickBoboType(boolean goToCenter){
        int type = 0;
        do{
            type = RND(0, 7);
            if(goToCenter){
                if(type == 6 || type == 5 || type == 3){
                    break;
                }
            }else{
                //se repite hasta obtener un tipo que no sea enemigo
                if(type != 6 && type != 5 
                        && type != 3){
                    break;
                }
            }            
        }while(true);
        return type;
    }
    
    /**
     * Unloads each sprite, then the shared sprite data, then drops the array and the pool;
     * menuBobos must not be null here.
     */
    public static void unloadMainMenuBobos()
    {
        for (int i = 0; i < menuBobos.length; i++)
        {
            menuBobos[i].unload();
        }
        VelnelixSprite.unloadSpriteData();
        menuBobos = null;
        Bobo.poolImagesLoaded = null;
    }

    /**
     * Sky colour with rings, trees at the bottom, an optional glow behind the menu, the pop-up
     * image as a top banner, two drifting clouds and the animated sprites; clouds and sprites
     * advance on every call.
     */
    private static void drawMainMenuBackground(Graphics g, boolean splash)
    {
        int blendColor = 0x45A9DF;
        int newBlendColor = 0x228ECE;
        g.setColor(blendColor);
        g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
        drawFillRoundCircleRepeated(g, newBlendColor, blendColor, 0, Half(SCR_HEIGTH) - Half(SCR_WIDTH), SCR_WIDTH, bandWidth);
        //arboles
        drawImgCentered_X(g, img_trees, 0, SCR_HEIGTH - img_trees.getHeight(), SCR_WIDTH);
        if (splash)
        {
            drawImgCentered_X_Y(g, img_destello, 0, 0, SCR_WIDTH, SCR_HEIGTH);
        }
        // The banner image is centred horizontally with its upper half above the screen edge.
        drawImgCentered_X(g, img_popup, 0, -Half(img_popup.getHeight()), SCR_WIDTH);
        //nubes        
        drawImg(g, img_nube_1, -10 + cloudEffectDeltaX, 10 - cloudEffectDeltaY, 0);
        drawImg(g, img_nube_2, SCR_WIDTH - img_nube_2.getWidth() + 10 - cloudEffectDeltaX, 10 + cloudEffectDeltaY, 0);
        // Cloud offsets are updated after drawing, so the new position shows on the next frame.
        updateClouds();
        //dibujamos los bobos del menu inferior     
        for (int i = 0; i < menuBobos.length; i++)
        {
            if (MainManager.menuBobos[i] != null)
            {
                menuBobos[i].updateMainMenuSprite();
                menuBobos[i].draw(g);
            }
        }
    }

    //GAMEPLAY
    public void updateGameplay()
    {
        // While the in-game menu is open it takes all input: 5/Fire resumes with font 3 restored,
        // the right soft key goes back to the main menu, and anything else is ignored. Otherwise
        // keys go to gameManager.
        int currentKey = getKey();
        switch (currentGamePlayState)
        {
            case GAMEPLAY_STATE_PLAYING:
                if (igmActived)
                {
                    if ((currentKey & MainManager.KEY_5_OR_FIRE_ON) > 0)
                    {
                        igmActived = false;
                        strManager.setCurrentFont(3);
                        helpSprite = null;
                        return;
                    }
                    if ((currentKey & MainManager.KEY_SOFTKEY_RIGHT_ON) > 0)
                    {
                        igmActived = false;
                        helpSprite = null;
                        switchState(GAME_STATE_MAIN_MENU, true);
                        return;
                    }
                    return;
                }
                updateGame(currentKey);
                break;
            case GAMEPLAY_STATE_QUALIFY:
                // First frame of the qualify state: fonts 2 and 3 are freed, the row position is
                // found, and either game over starts (sound 2) or the name entry is set up with an
                // empty name and no pending letter.
                if (chekQualified)
                {
                    KitFontManager.unloadFont(2);
                    KitFontManager.unloadFont(3);
                    qualifyPosition = getQualifyPosition(currentGameType, pointsOwned);
                    if (qualifyPosition == -1)
                    {
                        currentGamePlayState = GAMEPLAY_STATE_GAME_OVER;
                        Sound.playSound((byte) 2, false);
                        img_trees = null;
                    }
                    else
                    {
                        strManager.setCurrentFont(1);                            
                        // The text box height is the help text height at 272 pixels wide, plus one
                        // line for the name, plus 10 pixels above and below.
                        boxHeight = strManager.getTextHeight(getText(41), 272, 0);
                        boxHeight += strManager.getHeight();
                        boxHeight += Double(10);
                        img_happyTreeFriends = createImage("/happyFriends.png");
                        KitFontManager.loadFont(0);
                        qualifiedName = "";
                        charSelectedQ = -1;
                        charSelectedArrayPosQ = 0;
                        timeCounter = currentTime;
                    }
                    chekQualified = false;
                    return;
                }

                // Only a single digit key counts; combinations and other keys give -1 and leave
                // the name alone.
                int onKey = getNumKey(currentKey);
                if (onKey != -1)
                {
                    addKeyChar(onKey);
                }
                else
                {
                    // After 1.5 s without a digit the pending letter is committed, so the next
                    // press of the same key starts a new letter instead of cycling.
                    if (currentTime - timeCounter > 1500 && charSelectedQ != -1)
                    {
                        charSelectedArrayPosQ = 0;
                        charSelectedQ = -1;
                    }
                }
                // Confirm only works with a non-empty name; the entry is then inserted into the
                // row and the ranking store is written immediately.
                if (qualifiedName.equals("") == false && ((currentKey & KEY_SOFTKEY_LEFT_ON) > 0))
                {
                    currentGamePlayState = GAMEPLAY_STATE_GAME_OVER;
                    Sound.playSound((byte) 2, false);
                    img_trees = null;
                    img_happyTreeFriends = null;
                    KitFontManager.unloadFont(3);                    
                    insertRanking(currentGameType, qualifyPosition, pointsOwned, qualifiedName);
                    Rms_loadSave_Ranking(true);
                    break;
                }
                // The right soft key deletes the last character and cancels any pending letter.
                if ((currentKey & KEY_SOFTKEY_RIGHT_ON) > 0)
                {
                    if (qualifiedName.length() > 0)
                    {
                        qualifiedName = qualifiedName.substring(0, qualifiedName.length() - 1);
                        charSelectedQ = -1;
                        charSelectedArrayPosQ = 0;
                        timeCounter = currentTime;
                    }
                }
                break;
            case GAMEPLAY_STATE_GAME_OVER:
                // Any key, including a soft key, leaves game over for the main menu.
                if (currentKey > 0)
                {
                    switchState(GAME_STATE_MAIN_MENU, true);
                }
                break;
        }
    }

    private static void updateGame(int currentKey)
    {
        gameManager.update(currentKey);
    }

    /**
     * Multitap entry: pressing the digit of the pending letter within 1500 ms replaces the last
     * character with the next one in its row and wraps (2 → A, B, C, 2, A); any other press
     * appends that row's first character while the name is shorter than MAX_NAME_LENGHT.
     */
    private static void addKeyChar(int onKey)
    {
        // The same-key case is let through even when the name is full, so the last letter can
        // still be cycled.
        if (qualifiedName.length() < MAX_NAME_LENGHT || charSelectedQ == onKey)
        {
            //misma tecla dentro del tiempo: se cambia la ultima letra
            if ((charSelectedQ == onKey) && ((currentTime - timeCounter) <= 1500 || charSelectedQ == -1))
            {
                timeCounter = currentTime;
                charSelectedQ = onKey;
                charSelectedArrayPosQ++;
                // Wraps the index, e.g. key 1 has two entries, so presses alternate between a
                // space and '1'.
                charSelectedArrayPosQ = charSelectedArrayPosQ >= keysMapps[onKey].length ? 0 : charSelectedArrayPosQ;
                qualifiedName = qualifiedName.substring(0, qualifiedName.length() - 1);
                qualifiedName += keysMapps[onKey][charSelectedArrayPosQ];
                return;
            }
            // Starting a new letter restarts the timeout and sets the row index to its first
            // entry.
            timeCounter = currentTime;
            charSelectedQ = onKey;
            charSelectedArrayPosQ = 0;
            qualifiedName += keysMapps[onKey][charSelectedArrayPosQ];
        }
    }

    public void drawGameplay(Graphics g)
    {
        switch (currentGamePlayState)
        {
            case GAMEPLAY_STATE_PLAYING:
                // Nothing is drawn until gameManager exists.
                if (gameManager == null)return;
                int blendColor = 0x87D9ED;
                int newBlendColor = 0x4FBFDB;
                g.setColor(blendColor);
                g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
                drawFillRoundCircleRepeated(g, newBlendColor, blendColor, 0, Half(SCR_HEIGTH) - Half(SCR_WIDTH), SCR_WIDTH, bandWidth);

                //dibujamos los menus del gameplay
                if (!igmActived)
                {
                    // The grid area gets its own lighter rings, clipped to the grid rectangle, and
                    // the clip is reset before the trees so they are drawn over the full screen.
                    g.setClip(gameManager.getGridPosX(), gameManager.getGridPosY(), gameManager.getGridWidth(), gameManager.getGridHeight());
                    blendColor = 0x99BBF6;
                    newBlendColor = 0x77AAEE;
                    g.setColor(blendColor);
                    g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
                    drawFillRoundCircleRepeated(g, newBlendColor, blendColor, 0, Half(SCR_HEIGTH) - Half(SCR_WIDTH), SCR_WIDTH, bandWidth);
                    g.setClip(0, 0, SCR_WIDTH, SCR_HEIGTH);
                }

                //arboles
                drawImgCentered_X(g, img_trees, 0, SCR_HEIGTH - img_trees.getHeight(), SCR_WIDTH);
                if (!igmActived)
                {
                    g.setColor(0xA5A4BA);
                    g.drawRect(gameManager.getGridPosX(), gameManager.getGridPosY(), gameManager.getGridWidth(), gameManager.getGridHeight());
                }

                // With the in-game menu open, the grid and game are hidden, and paint then draws
                // the menu on top.
                if (!igmActived) gameManager.draw(g);
                break;
            case GAMEPLAY_STATE_QUALIFY:
                // Nothing is drawn until updateGameplay has done the first qualify step.
                if (chekQualified)return;

                blendColor = 0x87D9ED;
                newBlendColor = 0x4FBFDB;
                g.setColor(blendColor);
                g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
                drawFillRoundCircleRepeated(g, newBlendColor, blendColor, 0, Half(SCR_HEIGTH) - Half(SCR_WIDTH), SCR_WIDTH, bandWidth);

                //caja
                g.setClip(SCR_WIDTH_HALF - Half(272), 110, 272, boxHeight);

                // The box keeps the grid colours, clipped to the 272-wide box 110 pixels from the
                // top.
                g.setColor(0x99BBF6);
                g.fillRect(0, 0, SCR_WIDTH, SCR_HEIGTH);
                drawFillRoundCircleRepeated(g, 0x77AAEE, 0x99BBF6, 0, Half(SCR_HEIGTH) - Half(SCR_WIDTH), SCR_WIDTH, bandWidth);
                g.setClip(0, 0, SCR_WIDTH, SCR_HEIGTH);

                //dibujamos el borde
                g.setColor(0xA5A4BA);
                g.drawRect(SCR_WIDTH_HALF - Half(272), 110, 272, boxHeight);

                //arboles
                drawImgCentered_X(g, img_trees, 0, SCR_HEIGTH - img_trees.getHeight(), SCR_WIDTH);

                //dibujamos debajo
                int y = 0;
                strManager.setCurrentFont(0);
                strManager.drawString(g, getText(38), SCR_WIDTH_HALF, 50, 1, 1);
                strManager.setCurrentFont(1);
                strManager.drawText(g, getText(41), SCR_WIDTH_HALF, 120, 1, 272, 0);
                y = 120 + strManager.getTextHeight(getText(41), 272, 0);
                String nameToPrint = qualifiedName;
                // While no letter is pending and there is room, a '-' cursor is shown whenever bit
                // 3 of the clock is set, so it toggles every 8 ms.
                if (charSelectedQ == -1 && (qualifiedName.length() < MAX_NAME_LENGHT) && ((currentTime >> 3) % 2) > 0)
                {
                    nameToPrint += '-';
                }
                strManager.drawString(g, nameToPrint, SCR_WIDTH_HALF, y, 1);

                drawImgCentered_X(g, img_happyTreeFriends, 0, 240, SCR_WIDTH);
                drawSoftKeysItems(g, qualifiedName.equals("") ? null : getText(9), qualifiedName.length() > 0 ? getText(10) : null);
                break;
            case GAMEPLAY_STATE_GAME_OVER:
                // The game-over image is loaded on first use and drawn at the bottom left.
                if (img_gameOver == null)img_gameOver = createImage("/gameover.png");
                g.drawImage(img_gameOver, 0, SCR_HEIGTH - img_gameOver.getHeight(), 0);
                break;
        }
    }

    /**
     * Draws a 200-pixel band centred vertically with an 8-pixel margin top and bottom, a title, an
     * animated help sprite and a right soft-key label.
     */
    private static void drawInGameMenu(Graphics g)
    {
        g.setColor(POP_COLOR_MARGIN);
        g.fillRect(0, SCR_HEIGTH_HALF - 100, SCR_WIDTH, 200);
        g.setClip(0, SCR_HEIGTH_HALF - 100 + 8, SCR_WIDTH, 200 - 16/*margen en y*/);
        g.setColor(POP_COLOR_LIGHT_ORANGE);
        g.fillRect(0, SCR_HEIGTH_HALF - 100, SCR_WIDTH, 200);
        drawFillRoundCircleRepeated(g, POP_COLOR_ORANGE, POP_COLOR_LIGHT_ORANGE, SCR_WIDTH_HALF - 100, SCR_HEIGTH_HALF - 100, 200, bandWidth);

        g.setClip(0, 0, SCR_WIDTH, SCR_HEIGTH);
        strManager.setCurrentFont(2);
        strManager.drawString(g, getText(35), SCR_WIDTH_HALF, 150 - 22, 1);
        // The help sprite is created on the first draw and only drawn from the next frame on;
        // updateGameplay nulls it when the menu closes so it is rebuilt next time.
        if (helpSprite == null)
        {
            helpSprite = new VelnelixSprite(14, Res.SPRITES_PATHS[14] + ".png", Res.SPRITES_PATHS[14] + ".anu", 150 - 13, 150 + 28, Res.POOL_SIZE);
            helpSprite.loadPoolImage();
            helpSprite.setAnimation(0);
        }
        else
        {
            helpSprite.drawFrame(g);
            helpSprite.update();
        }
        drawSoftKeysItems(g, null, getText(14));
    }

    ///------------------------------ AUXILIAR METHODS ------------------------------///
    //text
    public static String getText(int pos)
    {
        return txtBuff.getMainLine(pos);
    }
    ///draw

    public static void drawImg(Graphics g, Image img, int posX, int posY, int transform_flags, int anchor)
    {
        // A null image draws a red 20 by 20 square at the target point instead, so missing images
        // show on screen instead of throwing.
        if (img == null)
        {
            drawMissingImage(g, posX, posY);
            return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform_flags, posX, posY, anchor);
    }

    public static void drawImg(Graphics g, Image img, int posX, int posY, int anchor)
    {
        if (img == null)
        {
            drawMissingImage(g, posX, posY);
            return;
        }
        drawImg(g, img, posX, posY, 0, anchor);
    }

    public static void drawImgCentered_X_Y(Graphics g, Image img, int posX, int posY, int fentrarX_width, int centrarY_height)
    {
        if (img == null)
        {
            drawMissingImage(g, posX, posY);
            return;
        }
        // Centres inside a box at posX, posY: a 100-pixel-wide image in a 352-wide box lands at
        // posX + 176 - 50 = posX + 126.
        drawImg(g, img, posX + ((fentrarX_width >>1) - (img.getWidth() >>1)), posY + ((centrarY_height >>1) - (img.getHeight() >>1)), 0);
    }

    public static void drawImgCentered_X(Graphics g, Image img, int posX, int posY, int fentrarX_width)
    {
        if (img == null)
        {
            drawMissingImage(g, posX, posY);
            return;
        }
        drawImg(g, img, posX + ((fentrarX_width >>1) - (img.getWidth() >>1)), posY, 0);
    }

    public static void drawImgCentered_Y(Graphics g, Image img, int posX, int posY, int centrarY_height)
    {
        if (img == null)
        {
            drawMissingImage(g, posX, posY);
            return;
        }
        drawImg(g, img, posX, posY + ((centrarY_height >>1) - (img.getHeight() >>1)), 0);
    }

    /**
     * Builds a w by h image of one colour with the given alpha, e.g. alpha 0x80 and rgb 0xFF0000
     * give a half-transparent red.
     */
    public static Image getAphaRect(byte alpha, int rgb, int w, int h)
    {
        Image ret = null;
        int usd[] = new int[w * h];
        for (int i = 0; i < usd.length; i++)
        {
            // Shifting by 24 keeps only the low 8 bits of alpha, so a negative byte still gives
            // the intended value; rgb must fit in 24 bits or it mixes into the alpha byte.
            usd[i] = rgb | (alpha << 24);
        }
        ret = Image.createRGBImage(usd, w, h, true);
        return ret;

    }

    /**
     * Recolours an image: pixels equal to the top-left pixel become fully transparent, and the
     * others become newRgb ANDed with their colour at the given alpha. If reading the pixels
     * fails, the original image is returned.
     */
    public static Image getAlphaColoredImage(Image img, int newRgb, int alpha)
    {
        Image ret = null;
        try
        {
            int w = img.getWidth();
            int h = img.getHeight();
            int usd[] = new int[w * h];
            int src[] = new int[w * h];
            img.getRGB(src, 0, w, 0, 0, w, h);
            //el color del primer pixel se toma como fondo transparente
            for (int i = 0; i < usd.length; i++)
            {
                // Pixels matching the first pixel keep the array's initial 0, which means fully
                // transparent.
                if (src[i] != src[0]) usd[i] = (newRgb & src[i]) | (alpha << 24);
            }
            ret = Image.createRGBImage(usd, w, h, true);
        }
        catch (Exception e)
        {
            return img;
        }
        return ret;
    }

    /**
     * Marker for a missing image: a red 20-pixel square at the requested position.
     */
    private static void drawMissingImage(Graphics g, int x, int y)
    {
        g.setColor(0xFF0000);
        g.fillRect(x, y, 20, 20);
    }

    //DRAW METHODS
    public static void drawFillBox(Graphics g, int borderColor, int fillColor, int posX, int posY, int width, int height, boolean withShadow)
    {
        // The optional shadow is drawn first and offset 2 pixels down-right, so the box covers all
        // of it except that offset.
        if (withShadow)
        {
            g.setColor(0x6E7B8B);
            g.fillRect(posX + 2, posY + 2, width, height);
        }

        //borde
        g.setColor(borderColor);
        g.fillRect(posX, posY, width, height);

        //fill
        g.setColor(fillColor);
        // The fill is inset by one pixel, leaving a 1-pixel border of borderColor.
        g.fillRect(posX + 1, posY + 1, width - (2), height - (2));
    }

    public static void drawFillRoundBox(Graphics g, int borderColor, int fillColor, int posX, int posY, int width, int height, boolean withShadow)
    {
        if (withShadow)
        {
            g.setColor(0x383838);
            g.fillRoundRect(posX + 2, posY + 2, width, height, 15, 15);
        }

        //borde
        g.setColor(borderColor);
        // The border extends one pixel outside the box and the fill is inset one pixel, giving a
        // 2-pixel rounded border.
        g.fillRoundRect(posX - 1, posY - 1, width + 2, height + 2, 15, 15);

        //fill
        g.setColor(fillColor);
        g.fillRoundRect(posX + 1, posY + 1, width - (2), height - (2), 15, 15);
    }

    
    
    /**
     * Draws concentric circles in alternating colours, each shrinking by 2 × separation in
     * diameter and shifted by separation to stay centred. With width 352 and separation 15 the
     * loop stops once the diameter is 88 or less, so nine circles are drawn, from 352 down to 112.
     */
    public static void drawFillRoundCircleRepeated(Graphics g, int color1, int color2, int posX, int posY, int width, int separation)
    {
        int w = width;
        int x = 0;
        int c = color1;
        // The loop ends when the diameter is no longer above a quarter of width; the innermost
        // area keeps whatever was painted before.
        while (w > Half(width >> 1))
        {
            g.setColor(c);
            g.fillArc(posX + x, posY + x, w, w, 0, 360);
            w -= Double(separation);
            x += separation;
            c = c == color1 ? color2 : color1;
        }
    }

    /**
     * Height of a column of elements images with 1-pixel gaps and 12 pixels of margin: 3 images 20
     * high give 60 + 2 + 12 = 74.
     */
    public static int getPanelHeight(Image reference, int elements)
    {
        return (elements * reference.getHeight()) + (elements - 1) + /*margins*/ 12;
    }

    //selectionBox_LINES
    public static void drawAnimatedBoxSelection(Graphics g, int x, int y, int width, int height, int colors[])
    {
        // Every 100 ms the starting colour moves one step, which makes the rings appear to rotate
        // colours.
        if (currentTime - timeCounter > 100)
        {
            timeCounter = System.currentTimeMillis();
            boxAnimIndex++;
            if (boxAnimIndex >= colors.length)boxAnimIndex = 0;
        }

        // The loop advances the index colors.length times, which brings it back to where it
        // started, so only the timer step above carries over between frames; -1 entries skip their
        // ring after advancing.
        for (int i = 0; i < colors.length; i++)
        {
            boxAnimIndex++;
            if (boxAnimIndex >= colors.length)boxAnimIndex = 0;
            if (colors[boxAnimIndex] != -1)g.setColor(colors[boxAnimIndex]);
            else continue;
            g.drawRect(x + i, y + i, width - (i << 1), height - (i << 1));
        }
    }

    /**
     * Moves the clouds one pixel every third call, horizontally between -6 and 6 and vertically
     * between -2 and 2; reaching a limit spends a step reversing direction.
     */
    public static void updateClouds()
    {
        //cada tres fotogramas nos movemos
        if (cloudTick < 2)
        {
            cloudTick++;
            return;
        }
        else
        {
            cloudTick = 0;
        }

        //movilmoento en X
        if (cloudGoingRight)
        {
            // At the limit the offset stays put for one step while the direction flips, so each
            // end is held for two moves.
            if (cloudEffectDeltaX < cloudMaxEffectDeltaX)
            {
                cloudEffectDeltaX++;
            }
            else
            {
                cloudGoingRight = false;
            }
        }
        else
        {
            if (cloudEffectDeltaX > -cloudMaxEffectDeltaX)
            {
                cloudEffectDeltaX--;
            }
            else
            {
                cloudGoingRight = true;
            }
        }
        //movimiento en y
        if (cloudGoingDown)
        {
            if (cloudEffectDeltaY < cloudMaxEffectDeltaY)
            {
                cloudEffectDeltaY++;
            }
            else
            {
                cloudGoingDown = false;
            }
        }
        else
        {
            if (cloudEffectDeltaY > -cloudMaxEffectDeltaY)
            {
                cloudEffectDeltaY--;
            }
            else
            {
                cloudGoingDown = true;
            }
        }
    }

    /**
     * Moves the arrow offset one step per call between -3 and 3, reversing at each end; every
     * caller drives the same shared value.
     */
    public static void updateArrows()
    {
        if (arrowGoingOut)
        {
            if (arrowEffectDelta < arrowMaxEffectDelta)
            {
                arrowEffectDelta++;
            }
            else
            {
                arrowGoingOut = false;
            }
        }
        else
        {
            if (arrowEffectDelta > -arrowMaxEffectDelta)
            {
                arrowEffectDelta--;
            }
            else
            {
                arrowGoingOut = true;
            }
        }
    }

    public static void drawHorizontalArrows(Graphics g, Image left, Image rigth, int x, int y, int width)
    {
        updateArrows();
        // The left arrow is placed left of the centred width and the right arrow mirrored on the
        // right, both pushed outward as arrowEffectDelta grows.
        if (left != null)drawImg(g, left, x - (width >> 1) - left.getWidth() - MainManager.arrowEffectDelta - 1, y, 0);
        if (rigth != null)drawImg(g, rigth, x + (width >> 1) + MainManager.arrowEffectDelta, y, Sprite.TRANS_MIRROR, 0);
    }

    public static void drawVerticalArrows(Graphics g, Image top, Image down, int x, int y, int height)
    {
        updateArrows();
        if (top != null)drawImg(g, top, x, y - top.getHeight() - MainManager.arrowEffectDelta, 0);
        if (down != null)drawImg(g, down, x, y + height + MainManager.arrowEffectDelta, 0);
    }

    /**
     * Returns null when the resource cannot be read; drawImg's red marker then shows the gap, but
     * callers that read the size first need a non-null image.
     */
    public static Image createImage(String url)
    {
        try
        {
            return Image.createImage(url);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Hold tracking on key press: if a key was already held and the new mask includes a direction
     * key, the old hold is remembered in previousHoldedKey; the hold then becomes the current
     * mask, and the hold timer restarts only when nothing was remembered.
     */
    public static void keyHold()
    {
        if (currentHoldedKey != 0 && ((currentKey & KEY_4_OR_LEFT_ON) > 0 || (currentKey & KEY_2_OR_UP_ON) > 0 || (currentKey & KEY_6_OR_RIGHT_ON) > 0 || (currentKey & KEY_8_OR_DOWN_ON) > 0))
        {
            previousHoldedKey = currentHoldedKey;
        }
        else
        {
            // ANDing with zero clears the field.
            previousHoldedKey = previousHoldedKey & 0x00000000;
        }
        currentHoldedKey = currentHoldedKey & 0x00000000;
        currentHoldedKey = currentHoldedKey | currentKey;

        // A fresh hold starts its timer now; a remembered hold keeps its original start time.
        if (previousHoldedKey == 0)
        {
            lastKeyHoldedCurrentTime = currentTime;
        }
    }

    /**
     * Hold tracking on release or reset: with nothing remembered, the hold and isKeyHolded are
     * cleared. For a direction key that overlaps the current hold, the remembered hold is
     * restored; a non-overlapping direction only drops the remembered hold.
     */
    public static void releaseKeyHold(int currentKey)
    {
        if (previousHoldedKey == 0)
        {
            currentHoldedKey = currentHoldedKey & 0x00000000;
            isKeyHolded = false;
            return;
        }
        // Non-direction keys fall through and only drop the remembered hold, leaving
        // currentHoldedKey unchanged.
        if ((currentKey & KEY_4_OR_LEFT_ON) > 0 || (currentKey & KEY_2_OR_UP_ON) > 0 || (currentKey & KEY_6_OR_RIGHT_ON) > 0 || (currentKey & KEY_8_OR_DOWN_ON) > 0)
        {
            if ((currentKey & currentHoldedKey) > 0)
            {
                currentHoldedKey = previousHoldedKey;
            }
            else
            {
                previousHoldedKey = previousHoldedKey & 0x00000000;
                return;
            }
        }
        previousHoldedKey = previousHoldedKey & 0x00000000;
    }

    /**
     * Maps a key code to its *_ON bit or *_OFF mask. ABS makes positive and negative codes equal:
     * 6 and 7 are the soft keys, the characters '0' to '9' (codes 48 to 57) the digits, and 1 to 5
     * the cursor keys and Fire.
     */
    public int getKeyForKeyCode(int keyCode, boolean onOrOff)
    {
        //soft keys
        if (ABS(keyCode) == ABS(6))return onOrOff ? KEY_SOFTKEY_LEFT_ON : KEY_SOFTKEY_LEFT_OFF;
        // The soft keys are tested before the switch because their codes (6 and 7) have no case in
        // it.
        if (ABS(keyCode) == ABS(7))return onOrOff ? KEY_SOFTKEY_RIGHT_ON : KEY_SOFTKEY_RIGHT_OFF;
        switch (ABS(keyCode))
        {
            //numbers 
            case ('0'):
                return onOrOff ? KEY_0_ON : KEY_0_OFF;
            case ('1'):
                return onOrOff ? KEY_1_ON : KEY_1_OFF;
            case ('2'):
                return onOrOff ? KEY_2_ON : KEY_2_OFF;
            case ('3'):
                return onOrOff ? KEY_3_ON : KEY_3_OFF;
            case ('4'):
                return onOrOff ? KEY_4_ON : KEY_4_OFF;
            case ('5'):
                return onOrOff ? KEY_5_ON : KEY_5_OFF;
            case ('6'):
                return onOrOff ? KEY_6_ON : KEY_6_OFF;
            case ('7'):
                return onOrOff ? KEY_7_ON : KEY_7_OFF;
            case ('8'):
                return onOrOff ? KEY_8_ON : KEY_8_OFF;
            case ('9'):
                return onOrOff ? KEY_9_ON : KEY_9_OFF;
            //cursor
            case 1:
                return onOrOff ? KEY_UP_ON : KEY_UP_OFF;
            case 2:
                return onOrOff ? KEY_DOWN_ON : KEY_DOWN_OFF;
            case 3:
                return onOrOff ? KEY_LEFT_ON : KEY_LEFT_OFF;
            case 4:
                return onOrOff ? KEY_RIGHT_ON : KEY_RIGHT_OFF;
            case 5:
                return onOrOff ? KEY_FIRE_ON : KEY_FIRE_OFF;
            // Unmapped codes give 0 in both modes: nothing is ORed into currentKey, but ANDing 0
            // into a release mask clears every bit of it.
            default:
                return 0;
        }
    }

    /**
     * Returns the keys pressed since the last read, then keeps only the bits also set in
     * releasedKey; bits cleared there are read once and then dropped.
     */
    public static int getCurrentKey()
    {
        int ret = currentKey;
        currentKey &= releasedKey;
        return ret;
    }

    /**
     * Hold-aware read: it still consumes currentKey via getCurrentKey but returns
     * currentHoldedKey, so a held key is reported on every call until released.
     */
    public static int getCurrentKeyWhitHoldFlag()
    {
        int key = getCurrentKey();

        // After more than 400 ms of holding, the hold is flagged; otherwise, if the read equals
        // the held mask, the hold timer restarts at now.
        if (currentHoldedKey != 0 && (currentTime - lastKeyHoldedCurrentTime) > TIME_FOR_HOLD_ACTIVE)
        {
            isKeyHolded = true;
        }
        else if (currentHoldedKey == key)
        {
            lastKeyHoldedCurrentTime = currentTime;
        }

        return currentHoldedKey;
    }

    /**
     * Repeat filter: a value equal to the previous return within 800 ms becomes 0. Since lastKey
     * stores what was returned, a 0 in between resets it: K at 1000, K at 1090 gives 0, K again at
     * 1180 is returned.
     */
    public static int getKey()
    {
        int key = getCurrentKey();
        if (lastKey == key && (currentTime - lastKeyPressedCurrentTime) < TIME_FOR_AVOID_MULTIPLE_DETECT_KEY)
        {
            key = 0;
        }
        lastKey = key;
        lastKeyPressedCurrentTime = currentTime;
        return key;
    }

    /**
     * Converts a mask holding exactly one digit bit into that digit; any other mask, including
     * several keys at once, gives -1.
     */
    public static int getNumKey(int onKey)
    {
        switch (onKey)
        {
            case (KEY_0_ON):
                return 0;
            case (KEY_1_ON):
                return 1;
            case (KEY_2_ON):
                return 2;
            case (KEY_3_ON):
                return 3;
            case (KEY_4_ON):
                return 4;
            case (KEY_5_ON):
                return 5;
            case (KEY_6_ON):
                return 6;
            case (KEY_7_ON):
                return 7;
            case (KEY_8_ON):
                return 8;
            case (KEY_9_ON):
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Loads or saves the two-byte settings record in store "BOBO_Config", creating the store if
     * needed. A load that fails, e.g. on first run with no record, closes everything, writes the
     * current values and returns false; a store error returns false.
     */
    private static boolean rmsSettings(boolean save)
    {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            byte datos[] = new byte[RMS_SETTINGS_RECORD_SIZE];
            // Opening with create set to true makes the store on first use, so later steps only
            // fail on a missing or short record.
            rs = RecordStore.openRecordStore("BOBO_Config", true);
            re = rs.enumerateRecords(null, null, false);
            if (save)
            {
                //guardamos los datos
                datos[RMS_SETTINGS_RECORD_POS_LANGUAGE] = (byte) currentLang;
                datos[RMS_SETTINGS_RECORD_POS_VIBRATION] = (byte) (VibrationOn ? 1 : 0);


                // Save overwrites the first enumerated record when one exists and adds a new one
                // otherwise, so the store keeps a single settings record.
                if (re.hasNextElement())
                {
                    //guardamos en el slot 0
                    rs.setRecord(re.nextRecordId(), datos, 0, datos.length);
                }
                else
                {
                    rs.addRecord(datos, 0, datos.length);
                }
            }
            else
            {
                try
                {
                    //cogemos el primer slot y le hacemos caso...
                    datos = rs.getRecord(re.nextRecordId());
                    // The language byte goes straight into currentLang with no range check;
                    // getLangString later needs it in 0..6.
                    currentLang = datos[RMS_SETTINGS_RECORD_POS_LANGUAGE];
                    VibrationOn = datos[RMS_SETTINGS_RECORD_POS_VIBRATION] != 0;
                }
                catch (Exception e)
                {
                    // The enumeration and store are closed before the recursive save, which opens
                    // the store again for its own write.
                    re.reset();
                    
                    if (re != null)
                    {
                        re.destroy();
                        re = null;
                    }
                    
                    if (rs != null)
                    {
                        try
                        {
                            rs.closeRecordStore();
                        }
                        catch (RecordStoreException e2)
                        {
                        }
                        rs = null;
                    }
                    
                    // The current values, e.g. the defaults on first run, become the stored
                    // settings.
                    rmsSettings(true);
                    return false;                    
                }
            }

        }
        catch (RecordStoreException ex)
        {
            return false;
        }
        finally{
            // The finally block runs on every path; on the failed-load path the fields are already
            // null, so nothing is closed twice.
            if (re != null)
            {
                re.destroy();
            }
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (RecordStoreException e2)
                {
                }
            }
            System.gc();
        }
        return true;
    }

    //world ranking
    //RMS method
    public boolean Rms_loadSave_Ranking(boolean save)
    {
        // Each ranking entry is one record: the name bytes followed by a two-byte big-endian
        // score. Save deletes all records and writes type 0 then type 1, positions 0 to 4; load
        // fills them from the first record onward in the reverse order. A missing empty ranking is
        // created first.
        RecordStore rs = null;
        RecordEnumeration re = null;
        try
        {
            //iniciamos los registros si aun no existen
            if (ranking_names == null)loadEmptyRanking();

            // The store is created on first use; an empty store makes the first getRecord in the
            // load loop fail.
            rs = RecordStore.openRecordStore("BOBO_ranking", true);
            re = rs.enumerateRecords(null, null, false);
            if (save)
            {
                //borramos todos los registros
                re.reset();
                // The count is taken before deleting so the loop removes every record that existed
                // when it started.
                int numRecords = re.numRecords();
                for (int i = 0; i < numRecords; i++)
                {
                    rs.deleteRecord(re.nextRecordId());
                }
                int user;
                //guardamos en el orden adecuado de mayor a menor
                for (int type = 0; type < 2; type++)
                {
                    for (int position = 0; position < RANKING_MEMORY; position++)
                    {
                        user = ranking_points[type][position];
                        // Only the low 16 bits of a score are stored: 1234 (0x04D2) becomes 0x04,
                        // 0xD2, and scores above 65535 reload modulo 65536.
                        byte[] userInt = {(byte) ((user & 0xFF00) >> 8), (byte) (user & 0x00FF)};
                        byte[] username = ranking_names[type][position].getBytes();
                        byte[] datos = new byte[username.length + (userInt.length)];//bytes necesarios
                        //unimos los dos en un solo paquete
                        int pos = 0;
                        for (pos = 0; pos < username.length; pos++)
                        {
                            datos[pos] = username[pos];
                        }
                        datos[pos] = userInt[0];
                        datos[pos + 1] = userInt[1];
                        rs.addRecord(datos, 0, datos.length);
                    }
                }

            }
            else
            {
                // The first enumerated record goes to type 1, position 4, and the last to type 0,
                // position 0: the reverse of the save order.
                for (int type = 1; type >= 0; type--)
                {

                    for (int position = RANKING_MEMORY - 1; position >= 0; position--)
                    {
                        try
                        {
                            byte datos_1[] = rs.getRecord(re.nextRecordId());
                            //cargamos el nombre
                            byte[] username = new byte[datos_1.length - 2];
                            // A record shorter than two bytes makes the name array size negative,
                            // which the catch below handles like a missing record.
                            byte userInt[] = new byte[2];
                            int pos = 0;
                            //cogemos nombre y puntuacion del registro
                            for (pos = 0; pos < username.length; pos++)
                            {
                                username[pos] = datos_1[pos];
                            }
                            userInt[0] = datos_1[pos];
                            userInt[1] = datos_1[pos + 1];

                            //lo cargamos en todo el rollo
                            // Decoded as a whole, the inverse of the getBytes that saved it.
                            ranking_names[type][position] = new String(username);
                            // Rebuilds the score: bytes 0x04, 0xD2 give (4 << 8) + 210 = 1234;
                            // masking each byte with 0xFF stops sign extension for bytes above
                            // 0x7F.
                            ranking_points[type][position] = (((userInt[0] & 0x000000ff) << 8) + (userInt[1] & 0x000000ff));
                        }
                        catch (Exception e)
                        {
                            
                            //reescribimos el ranking con los datos actuales
                            Rms_loadSave_Ranking(true);
                            re.reset();
                            
                            if (re != null)
                            {
                                re.destroy();
                                re = null;
                            }
                            
                            if (rs != null)
                            {
                                try
                                {
                                    rs.closeRecordStore();
                                }
                                catch (RecordStoreException e2)
                                {
                                }
                                rs = null;
                            }
                            // After any read failure, including an empty store on first run, the
                            // in-memory ranking (entries read so far plus "---"/0 defaults) has
                            // been written back, and false is returned.
                            return false;
                        }
                    }
                }

            }

        }
        catch (RecordStoreException ex)
        {
            return false;
        }
        finally{
            if (re != null)
            {
                re.destroy();
            }
            if (rs != null)
            {
                try
                {
                    rs.closeRecordStore();
                }
                catch (RecordStoreException e2)
                {
                }
            }
            System.gc();
        }
        
        return true;
    }

    //ranking
    public void loadEmptyRanking()
    {
        //ranking//
        MainManager.ranking_points = new int[2][RANKING_MEMORY];
        // Two rows of five entries, named "---"; scores keep Java's default 0, which drawRanking
        // does not display.
        MainManager.ranking_names = new String[2][RANKING_MEMORY];
        //set names
        for (int i = 0; i < MainManager.ranking_names[0].length; i++)
        {
            MainManager.ranking_names[0][i] = "---";
        }
        //time
        for (int i = 0; i < MainManager.ranking_names[1].length; i++)
        {
            MainManager.ranking_names[1][i] = "---";
        }
        // The ranking view is also reset to the points row at the top.
        setRanking(RANKING_TYPE_POINTS);
    }

    /**
     * Selects a ranking row and scrolls its list back to the top.
     */
    public void setRanking(int type)
    {
        rankingType = type;
        rankingY = 105;        
    }

    public void updateRanking(int currentKey)
    {
        if ((currentKey & KEY_2_OR_UP_ON) > 0)
        {
            // Up scrolls toward the top until rankingY is back at 105.
            if (rankingY < 105)rankingY += 10;
        }
        else if ((currentKey & KEY_8_OR_DOWN_ON) > 0)
        {
            // Down scrolls only while the previous frame's list still extended past the bottom
            // limit (SCR_HEIGTH - 30).
            if (rankingEndY > SCR_HEIGTH - 30)rankingY -= 10;
        }
        else
        {
            releaseKeyHold(currentKey);
        }
        // Left or Right toggles between the points and times rows and scrolls back to the top.
        if ((currentKey & KEY_4_OR_LEFT_ON) > 0 || (currentKey & KEY_6_OR_RIGHT_ON) > 0)
        {
            setRanking(rankingType == RANKING_TYPE_POINTS ? RANKING_TYPE_TIMES : RANKING_TYPE_POINTS);
        }
        else if ((currentKey & KEY_SOFTKEY_RIGHT_ON) > 0)
        {
            // Leaving the ranking frees its arrow images and font 3.
            img_arrow_left = null;
            img_arrow_up = null;
            KitFontManager.unloadFont(3);
            currentMainMenuState = MAIN_MENU_PRINCIPAL;
        }
    }

    public void drawRanking(Graphics g)
    {
        // Arrow images are loaded on first draw, and the same left-arrow image is mirrored for the
        // right side.
        if (img_arrow_left == null)img_arrow_left = createImage("/menuArrows_left.png");
        if (img_arrow_up == null)img_arrow_up = createImage("/menuArrows_up.png");
        drawMainMenuBackground(g, false);
        strManager.setCurrentFont(0);
        // The title's returned y is used as its lower edge; the side arrows are centred between 30
        // and that value.
        int y = strManager.drawText(g, rankingType == RANKING_TYPE_POINTS ? getText(36) : getText(37), SCR_WIDTH_HALF, 30, 1, SCR_WIDTH - Double(30), 0);
        //arrows
        drawImg(g, img_arrow_left, 30 - img_arrow_left.getWidth() + arrowEffectDelta, 30 + Half(y - 30) - Half(img_arrow_left.getHeight()), 0, 0);
        drawImg(g, img_arrow_left, SCR_WIDTH - 30 - arrowEffectDelta, 30 + Half(y - 30) - Half(img_arrow_left.getHeight()), Sprite.TRANS_MIRROR, 0);

        // rankingEndY starts 5 pixels below rankingY and grows with each entry; its final value
        // tells updateRanking whether more lies below.
        rankingEndY = rankingY + 5;
        if (rankingY < 105)
        {
            drawImg(g, img_arrow_up, SCR_WIDTH_HALF - Half(img_arrow_up.getWidth()), 105 - img_arrow_up.getHeight() - arrowEffectDelta, 0, 0);
        }
        // Entries are clipped to the area between y 105 and 30 pixels above the bottom, so
        // scrolled entries do not cover the title or soft keys.
        g.setClip(30, 105/*quita la barra*/, SCR_WIDTH - Double(30), SCR_HEIGTH - 30 - 105/* quita la barra*/);
        for (int i = 0; i < MainManager.ranking_names[rankingType].length; i++)
        {
            // Drawing stops at the first entry that would start below the limit, leaving
            // rankingEndY past it, which also shows the down arrow.
            if (rankingEndY > SCR_HEIGTH - 30)
            {
                break;
            }
            strManager.setCurrentFont(0);
            strManager.drawString(g, ranking_names[rankingType][i], SCR_WIDTH_HALF, rankingEndY, 1, 1);
            rankingEndY += strManager.getHeight();
            strManager.setCurrentFont(3);
            // A score of 0 means an empty slot, and only the name is drawn.
            if (ranking_points[rankingType][i] > 0)
            {
                if (rankingType == RANKING_TYPE_POINTS)
                {
                    strManager.drawString(g, ranking_points[rankingType][i] + "", SCR_WIDTH_HALF, rankingEndY, 1);
                }
                else
                {
                    // Times are shown as minutes:seconds with two-digit seconds: 125 gives 2:05
                    // and 45 gives 0:45.
                    int minutes = ranking_points[rankingType][i] / 60;
                    int segs = minutes > 0 ? ranking_points[rankingType][i] % 60 : ranking_points[rankingType][i];
                    strManager.drawString(g, minutes + ":" + ((segs < 10) ? ("0" + segs) : (segs + "")), SCR_WIDTH_HALF, rankingEndY, 1);
                }
            }
            rankingEndY += strManager.getHeight() + 10/* margin */;
        }
        g.setClip(0, 0, SCR_WIDTH, SCR_HEIGTH);
        if (rankingEndY > SCR_HEIGTH - 30)
        {
            drawImg(g, img_arrow_up, SCR_WIDTH_HALF - Half(img_arrow_up.getWidth()), SCR_HEIGTH - 30 + arrowEffectDelta, Sprite.TRANS_ROT180, 0);
        }
    }

    /**
     * Returns the first position whose stored score is strictly lower than points, or -1 when none
     * is. With scores 500, 300, 0, 0, 0, a score of 300 goes to position 2, since a tie does not
     * displace an existing entry. Both rows use the same higher-is-better rule.
     */
    public int getQualifyPosition(int type, int points)
    {
        if (ranking_points == null)Rms_loadSave_Ranking(false);
        for (int i = 0; i < MainManager.ranking_points[type].length; i++)
        {
            // The row is kept in descending order, so the first lower score marks the insertion
            // point.
            if (points > MainManager.ranking_points[type][i])
            {
                return i;
            }
        }
        return -1;
    }

    private static void insertRanking(int type, int position, int points, String qualifiedName)
    {
        //bajamos todos los registros para hacer sitio
        for (int i = RANKING_MEMORY - 1; i > position; i--)
        {
            // Entries from position onward move down one slot and the last one is dropped:
            // inserting at 1 turns a, b, c, d, e into a, new, b, c, d.
            ranking_points[type][i] = ranking_points[type][i - 1];
            ranking_names[type][i] = ranking_names[type][i - 1];
        }
        ranking_points[type][position] = points;
        ranking_names[type][position] = qualifiedName;
    }
}
