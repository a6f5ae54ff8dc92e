/*
 * Holds the game's resource constants: paths to menu and game images, base paths for the sprite
 * pool, and integer ids for languages and text entries. Sprite base paths carry no extension. Bobo
 * builds its image and animation file names by adding ".png" and ".anu" to the entry chosen by its
 * type. Because of this, the order of SPRITES_PATHS must match Bobo's colour and special
 * constants, 0 to 10. Every member is a static final constant, so the class has no state.
 */
package Main;

public class Res {

  //****************************
  //Aqui sobreescribir la imagenes del menu
  
    //Controles de scrollbar y otros
  public static final String IMG_ARROW_MENU_UP = "/menuArrows_up.png";
  public static final String IMG_ARROW_MENU_LEFT = "/menuArrows_left.png";
  
    //Juego
  public static final String IMG_ARROW_PANEL_UP = "/panelArrow_up.png";
  
  public static final String IMG_FONTS_BIG_FUNNY = "/big_fuuny.png";
  public static final String IMG_FONTS_POPUP = "/popup.png";
  public static final String IMG_FONTS_NUMBERS = "/numbers.png";
  
  
  public static final String IMG_RENROLIA = "/renrolia.png";
  public static final String IMG_POPUP = "/nubeNaranja.png";
  public static final String IMG_TITLE_LOGO = "/logo.png";
  public static final String IMG_SPLASH = "/splash.png";
  public static final String IMG_THREE_FRIENDS = "/happyFriends.png";
  public static final String IMG_GAMEOVER = "/gameover.png";
  public static final String IMG_TREES = "/arboles.png";
  public static final String IMG_DESTELLO = "/destello.png";
  public static final String IMG_NUBE_1 = "/nube1.png";
  public static final String IMG_NUBE_2 = "/nube2.png";
  
  //Pool Images ***************************
  public static final String[] SPRITES_PATHS =     {
    "/amarillo",
    "/azul",
    "/celeste",
    "/morado",
    "/naranja",
    "/verde",
    "/negro",
    "/rojo",
    "/multicolor",
    "/bomb",
    "/comodin",
    "/explosion",
    "/bubble",
    "/hud",
    "/igm_rojo"};
  
  
  /**
   * POOL_SIZE follows the array length, which is 15 entries, so adding a path makes the pool grow
   * with it. Bobo passes this value to every sprite it creates, and Bobo's poolImagesLoaded is
   * indexed by type within this range.
   */
  public static final int POOL_SIZE = Res.SPRITES_PATHS.length;
  /**
   * These ids point into SPRITES_PATHS past the bobolink types. For example, 11 selects
   * "/explosion" and 14 selects "/igm_rojo". Inserting or reordering entries before them would
   * make them point at the wrong images.
   */
  public static final int PATH_ID_EXPLOSION = 11;
  public static final int PATH_ID_BUBLE = 12;
  public static final int PATH_ID_HUD = 13;
  public static final int PATH_ID_IGM_RED = 14;
  
  //Texto *******************************
   
  public static final int  TXT_ENGLISH      = 0x0000;
  public static final int  TXT_DETSCH       = 0x0001;
  public static final int  TXT_ESPAÑOL      = 0x0002;
  public static final int  TXT_FRANCES      = 0x0003;
  public static final int  TXT_ITALIANO     = 0x0004;
  public static final int  TXT_PORTUGUES    = 0x0005;
  public static final int  TXT_POLISH       = 0x0006;
  public static final int  TXT_RUSO         = 0x0007;
  
  /**
   * Text ids carry on straight after the eight language ids, 0 to 7, and rise by one each entry up
   * to 0x2C. Each value must stay unique, so a new entry would take 0x2D.
   */
  public static final int  TXT_LOADING      = 0x0008;
  public static final int  TXT_OK           = 0x0009;
  public static final int  TXT_ERASE        = 0x000A;
  public static final int  TXT_YES          = 0x000B;
  public static final int  TXT_NO           = 0x000C;
  public static final int  TXT_BACK         = 0x000D;
  public static final int  TXT_EXIT         = 0x000E;
  
  public static final int  TXT_PRESS_OK_TO_CONTINUE = 0x000F;
  
  public static final int  TXT_PLAY = 0x0010;
  public static final int  TXT_OPTIONS= 0x0011;  
  public static final int  TXT_INFO = 0x0012;  
  public static final int  TXT_MORE_GAMES = 0x0013;
  public static final int  TXT_PLAY_WITH_TIME = 0x0014;
  public static final int  TXT_PLAY_WITHOUT_TIME = 0x0015;
  public static final int  TXT_SOUND = 0x0016;
  public static final int  TXT_VIBRATION = 0x0017;
  public static final int  TXT_RANKING = 0x0018;
  public static final int  TXT_CONTROLS = 0x0019;
  public static final int  TXT_OBJETIVE = 0x001A;
  public static final int  TXT_ABOUT = 0x001B;
  public static final int  TXT_LANG = 0x001C;
  
  public static final int  TXT_POP_SURE_EXIT = 0x001D;
  public static final int  TXT_POP_ABOUT = 0x001E;
  public static final int  TXT_POP_WANT_SOUND = 0x001F;
  
    
  public static final int  TXT_LETS_PLAY = 0x0020;
  public static final int  TXT_TIME_OVER = 0x0021;
  public static final int  TXT_GAME_OVER = 0x0022;
  public static final int  TXT_BACK_TO_GAME = 0x0023;
  
  public static final int  TXT_BETTER_POINT = 0x0024;
  public static final int  TXT_BETTER_TIME  = 0x0025;
  public static final int  TXT_QUALIFIED    = 0x0026;
  public static final int  TXT_TIME         = 0x0027;
  public static final int  TXT_POINTS       = 0x0028;
  public static final int  TXT_PUT_YOUR_NAME= 0x0029;
  
  
  
  public static final int TXT_HELP_CONTROLS =  0x002A;
  public static final int TXT_HELP_OBJETIVE = 0x002B;
  public static final int TXT_BACK_TO_GAME_TOUCH = 0x002C;
  
}
