package Main;

import javax.microedition.lcdui.Graphics;

import velnelix.VelnelixSprite;

//Tipos base de bobolinks
//con estos puedo cargar la imagen
//luego al estarla usando, de acuerdo al hands value la cambio a especial
//Actualizar aqui las posicion X,Y por unos target X,Y Else pos X,Y
public class Bobo {
  //Colores
  public static final int BOBO_YELLOW   = 0x0000;
  public static final int BOBO_BLUE     = 0x0001;
  public static final int BOBO_LIGHTBLUE = 0x0002;
  public static final int BOBO_PURPLE   = 0x0003;
  public static final int BOBO_ORANGE   = 0x0004;
  public static final int BOBO_GREEN    = 0x0005;
  public static final int BOBO_BLACK    = 0x0006;
  public static final int BOBO_RED      = 0x0007;
  public static final int BOBO_MULTICOLOR = 0x0008;
  
  //Especiales
  public static final int BOBO_BOMB = 0x0009;
  public static final int BOBO_JOKER = 0x000A;
  
  //Animaciones
  public static final int ANIM_NORMAL = 0; //normal
  public static final int ANIM_SPECIAL = 1; //lookRandom
  public static final int ANIM_TALK = 2; //hablando
  public static final int ANIM_ALARM = 3; //temblando
  public static final int ANIM_SELECTED = 4;//con 2 manos en la panza
  public static final int ANIM_FALL = 5; // desde arriba
  public static final int ANIM_SCARED = 6;
  public static final int ANIM_MAIN_MENU = 7;
  
  
  //Sprites Hands Animation
  //A partir del frame asignado selecciono la animacion
  public static final int SEL_MASK_UP = 0x0001;  
  public static final int SEL_MASK_DOWN = 0x0002;
  public static final int SEL_MASK_LEFT = 0x0004;
  public static final int SEL_MASK_RIGHT = 0x0008;
  
  //Pool
  public static int poolImagesLoaded[];
  
  private int type; //0 to 8 Normales .. 9 y 10 Especiales
  private VelnelixSprite sprite;
  /** posiciones a la que debe dibujarse */
  private int targetX, targetY;  
  private int drawY, drawX;
  private int animation;
  
  private boolean selected;
  private boolean available;
  
  //Selecciono el indice del sprite, desde dibujar.
  //dependiendo del contador y cuales tengo
  private int handsState, handsMask;
  
  
  public Bobo(int type, int x, int y) {
    super();
    //random entre los tipos disponibles default
    if (type < 0 || type > BOBO_JOKER){
      // Out-of-range types fall back to a random pick between yellow and purple, so this path only
      // ever yields plain colours.
      type = MainManager.RND(BOBO_YELLOW, BOBO_PURPLE);
    }
    
    this.type = type;
    init(this.type, x, y);
  }
  
  /**
   * There is no range check here. The result indexes SPRITES_PATHS and poolImagesLoaded, so both
   * bounds must be valid types.
   */
  public Bobo(int startType, int endType, int x, int y) {
    super();
    type = MainManager.RND(startType, endType);
    init(type, x, y);
  }
  
  private void init(int type, int x, int y){
    this.type = type;
    // The type doubles as the sprite's pool index, so it has to stay below Res.POOL_SIZE.
    this.sprite = new VelnelixSprite(this.type, imagePath(), animPath(), x, y, Res.POOL_SIZE);
    
    //cambio la animacion y un frame random del sprite
    animation = ANIM_NORMAL;
    sprite.setAnimation(animation);
    
    // Starting on a random frame keeps neighbouring bobos out of step. The upper bound is the last
    // valid frame index.
    int frame = MainManager.RND(0, sprite.getNumberOfFramesOfCurrentAnim() - 1);
    sprite.setFrame(frame);
    
    //ajusto la posicion donde debera finalizar de acuerdo al array de celdas
    setPosXY(x, y);
    
    selected = false;
    available = true;
    handsState = 0;
    handsMask = 0;
    drawX = x;
  }
   
  public void setPosXY(int x, int y){targetX = x; targetY = y;}
  public int getPosY() { return targetY; }
  
  /**
   * A bobo that is already falling keeps its current drawY. Several removals in a row then
   * lengthen the fall instead of snapping it back to its old cell.
   */
  public void updateDownBoboReferences (int y){
    //Si esta disponible no le reasigno la posicion anterior
    if (available != false){
      drawY = targetY;
    }
    //nuevo target, el y eliminado
    targetY = y;    
    sprite.setDrawY(drawY);
    //ya no esta disponible, util cuando esta fill y ejecute varios eliminados
    available = false;
  }
  
  public void loadImage(){ 
    sprite.loadPoolImage();
    //marco su pool 'tipo' cargado
    poolImagesLoaded[type] = 1;
  }
  
  public void draw (Graphics g) { 
    // Bobos whose top is more than 30 px above the screen are skipped: drawY -31 is skipped and
    // -30 is drawn.
    if (sprite.getSpriteDrawY() + 30 < 0) return;
    sprite.drawFrame(g);
  }
  
  public void updateBoboSprite(boolean isAlarm){
    //en caso de no estar disponible significa que debo
    //moverme a las celdas libres, de lo contrario
    if(available == false){
      if (animation != ANIM_FALL) changeAnimation(ANIM_FALL);
      //el drawY llego al destino
      if (drawY >= targetY){
        drawY = targetY;
        available = true;
        sprite.setDrawY(targetY);
        
        changeAnimation(ANIM_NORMAL);
        
        return;
      }
      drawY =  drawY + 5;
      drawY = drawY + 2;
      sprite.setDrawY(drawY);
      //al terminar el loop de caida no actualizo el sprite
      if (sprite.loopFinished()) return;
    }
    else{  
      //Si esta seleccionado entoces no me limito solo a hacer bulto
      if (selected) return;
     
      //Si hay alarma
      if (isAlarm){
        switch (animation){
          case ANIM_NORMAL:
          // ANIM_NORMAL | ANIM_SPECIAL is 0 | 1, which is the same value as ANIM_SPECIAL.
          case ANIM_NORMAL | ANIM_SPECIAL:
          case ANIM_TALK:
          case ANIM_SELECTED:
            changeAnimation(ANIM_ALARM);
          break;
          case ANIM_ALARM:
            //a temblar y si termino me pongo asustado
            if (sprite.loopFinished()) changeAnimation(ANIM_SCARED);
          break;
        }
      }
      else{
        //animations
        switch(animation){
          case ANIM_NORMAL:
            // Roughly one update in a thousand starts the look-around, and another one the talk.
            int rnd = MainManager.RND(0,1000);
            if(rnd == 1){
              changeAnimation(ANIM_NORMAL | ANIM_SPECIAL);
            }
            else if (rnd == 2){
              changeAnimation(ANIM_TALK);
            }
          break;
          case ANIM_NORMAL | ANIM_SPECIAL:
          case ANIM_TALK:
            if (sprite.loopFinished()) changeAnimation(ANIM_NORMAL);
          break;
          case ANIM_SCARED:
            changeAnimation(ANIM_NORMAL);
          break;
          case ANIM_ALARM:
            if (sprite.loopFinished()) changeAnimation(ANIM_NORMAL);
          break;
           case ANIM_SELECTED:
             changeAnimation(ANIM_NORMAL);
          break;
        }
      }
    }
    sprite.update();
  }
  
  public void updateMainMenuSprite(){
    // Only these three colours wander. Each call moves one pixel per axis toward the target, and a
    // new random target is picked on an axis once it is reached. The sprite gets the position
    // before the step, so it trails drawX/drawY by one pixel.
    if(type == BOBO_GREEN || type == BOBO_BLACK|| type == BOBO_PURPLE){
      sprite.setDrawX(drawX);
      sprite.setDrawY(drawY);
      if (drawX < targetX){
        drawX += 1;
      }
      else if (drawX > targetX){
        drawX += -1;
      }
      else{
        targetX = MainManager.RND(0, MainManager.SCR_WIDTH);
      }
      
      if (drawY < targetY){
        drawY += 1;
      }
      else if (drawY > targetY){
        drawY += -1;
      }
      else{
        targetY = MainManager.RND(0, MainManager.SCR_HEIGTH_HALF);
      }
      
      
    }
    else{
      switch(animation){
          case ANIM_NORMAL:
            int rnd = MainManager.RND(0,200);
            if(rnd == 1){
              changeAnimation(ANIM_NORMAL | ANIM_SPECIAL);
            }
            else if (rnd == 2){
              changeAnimation(ANIM_TALK);
            }
          break;
          case ANIM_NORMAL | ANIM_SPECIAL:
          case ANIM_TALK:
            if (sprite.loopFinished()) changeAnimation(ANIM_NORMAL);
          break;
        }
    }
    sprite.update();
  }
  
  public int getType(){return type;}
  
  /**
   * After releaseBobo the mask is 0, so this shows frame 0 of the selected animation and records
   * no hand.
   */
  public int selectBobo(){
    selected = true;
    setBoboHands(0);
    return type;
  }
    
  //Libera el puntero y se regresa a un bobo idle
  public void releaseBobo(){
    // Clearing handsState lets the next setBoboHands start over in state 0. The animation stays
    // ANIM_SELECTED until updateBoboSprite moves it on.
    selected = false;
    available = true;
    handsState = 0;
    handsMask = 0;
  }
  
  public boolean isAvailable(){return available;}
  
  /**
   * This returns false when the hand can't be added: the same single hand twice, or any hand once
   * two are joined (states 5 to 10). On true, the selected animation shows frame handsState.
   */
  public boolean setBoboHands(int mask){
    switch (handsState){
      case 0:
        //Al entrar por primera vez
        handsMask |= mask;
        //pongo las maos adecuadas
        updateHands();
      break;
      case 1: //1 U
      case 2: //2 D
      case 3: //4 l
      case 4: //8 r
        //que ya no tenga esa misma mano arriba
        if (mask == handsMask) return false;
        //si es otra mano la agrego
        handsMask |= mask;
        updateHands();
      break;
    //con manos conectadas no se puede conectar
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        return false;
    }
    //Si hubo agregacion entonces hago click en el (botón fisicamente)
    animation = ANIM_SELECTED;
    int frame = handsState;
    changeAnimation(animation);
    sprite.setFrame(frame);
    
    return true;
  }
  
  //Convierte la mascara de manos en el frame de la animacion seleccionada
  private void updateHands(){
    // Single bits give frames 1 to 4 (up, down, left, right) and pairs give frames 5 to 10. For
    // example, UP | LEFT = 1 | 4 = 5 gives frame 6. Masks not listed leave handsState as it was.
    switch(handsMask){
      case 0:
        handsState = 0;
      break;
      case 1:
        handsState = 1;
      break;
      case 2:
        handsState = 2;
      break;
      case 3:
        handsState = 5;
      break;
      case 4:
        handsState = 3;
      break;
      case 5:
        handsState = 6;
      break;
      case 6:
        handsState = 8;
      break;
      case 8:
        handsState = 4;
      break;
      case 9:
        handsState = 7;
      break;
      case 10:
        handsState = 10;
      break;
      case 12:
        handsState = 9;
      break;
    }
    
    //Si hubo agregacion entonces hago click en el (botón fisicamente)
    animation = ANIM_SELECTED;
    int frame = handsState;
    changeAnimation(animation);
    sprite.setFrame(frame);
  }
  
  public void changeAnimation(int anim){
    animation = anim;
   sprite.setAnimation(animation);
  }
  
  /**
   * Types 0 to 10 use the first eleven SPRITES_PATHS entries, in the same order as the colour
   * constants.
   */
  private String imagePath(){return Res.SPRITES_PATHS[type] + ".png";}
  private String animPath(){return Res.SPRITES_PATHS[type] + ".anu";}
  
  public void unload(){
    // After this, draw and the update methods would dereference null.
    sprite = null;
  } 
}
