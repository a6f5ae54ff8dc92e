/*
 * Represents one coloured piece on the board, with an animated sprite whose resource paths come
 * from SpriteNames by colour index. moveTo sets a lower target, and each update then drops the
 * sprite 3 pixels until it reaches that target. While at rest, update runs idle, levitation or
 * shot animations through setState. addDirection collects direction bits into shotFlags, and
 * resolveState maps them onto a shot frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Bubble {
	
	public int colorIndex;
	public int targetY;
	private int currentY;
	private AnimatedSprite sprite;
	private int state;
	private boolean locked;
	public boolean atRest;
	/**
	 * Static array that must be allocated before pop is called, with an entry for every colour
	 * index used; pop writes 1 at the bubble's colour.
	 */
	public static int[] poppedColors;
	private int shotState;
	private int shotFlags;
	
	/**
	 * colorIndex is drawn by GameCanvas.randomInt between colorMin and colorMax, then used to pick
	 * the sprite files.
	 */
	public Bubble(int colorMin, int colorMax, int anchorX, int anchorY) {
		colorIndex = GameCanvas.randomInt( colorMin, colorMax );
		init( colorIndex, anchorX, anchorY );
	}
	
	/**
	 * Indices 0 to 10 are kept as given; anything else becomes a random index between 0 and 3.
	 */
	public Bubble(int colorIndexArg, int anchorX, int anchorY) {
		if ( colorIndexArg>= 0 && colorIndexArg <= 10 ) {
			colorIndex = colorIndexArg;
		}
		else {
			colorIndex = GameCanvas.randomInt( 0, 3 );
		}		
		init( colorIndex, anchorX, anchorY );
	}
	
	/**
	 * Inicializa el color de la burbuja, carga las resources gráficas.
	 */
	private void init(int colorIndexArg,  int anchorX, int anchorY) {
		colorIndex = colorIndexArg;
		sprite = new AnimatedSprite(colorIndex, getImagePath(), getDataPath(), anchorX, anchorY, SpriteNames.spriteCount);
		state = 0;
		sprite.setAnimation(state);
		// Starting on a random frame means bubbles created together do not show the same frame.
		int frameRandom = GameCanvas.randomInt( 0, sprite.getFrameCount()-1 );
		sprite.setFrame( frameRandom );
		
		setTarget(anchorX, anchorY);
		locked = false;
		atRest = true;		
		shotState = 0;
		shotFlags = 0;
	}
	
	private void setTarget(int x, int y) {
		targetY = y;
	}
	/**
	 * When the bubble is at rest it starts from its old target, so the fall begins where the
	 * bubble last stopped.
	 */
	public final void moveTo(int y) {		
		if ( atRest ) { currentY = targetY; }
		targetY = y;
		sprite.y = currentY;
		atRest = false;		
	}
	
	public final void pop() {
		sprite.pop();
		poppedColors[ colorIndex ] = 1;
	}
	
	/**
	 * Skips drawing once the sprite is more than 15 pixels above the top edge; e.g. y = -20 gives
	 * -5, so nothing is drawn.
	 */
	public final void paint(Graphics g) {		
		if ( sprite.y+15  <0 ) {
			return;
		}
		sprite.paint( g );
	}
	
	/**
	 * While moving, state is held at 5 until currentY reaches targetY, then the bubble snaps to
	 * the target and returns to state 0 without a sprite update that frame; at rest, a locked
	 * bubble is frozen.
	 */
	public final void update(boolean levitate) {	
		if ( !atRest ) {
			if ( state != 5 ) {
				setState( 5 );
			}
			if ( currentY >= targetY ) {
				currentY = targetY;
				atRest = true;							
				sprite.y = targetY;								
				setState( 0 );
				return;
			}
			else {	
				currentY += 3;
				sprite.y = currentY;
				if ( sprite.animationEnded ) {
					return;
				}							
			}
		}
		else {
			if ( locked ) return;
			if ( levitate ) {
				switch ( state ) {
					case 0:
					case 1:
					case 2:						
					case 4:
						setState( 3 );
						break;
				
					case 3:
						if ( sprite.animationEnded ) {				
							setState( 6 );
						}
						break;
				}
			}
			else {
				switch ( state ) {
					case 0: {
						// Only results 1 or 2 start an idle animation, so most frames stay in
						// state 0.
						int random = GameCanvas.randomInt( 0, 1000 );
						if ( random == 1 ) {
							setState( 1 );
						}
						else if ( random == 2 ) {
							setState( 2 );
						}					
						break;
					}					
					case 1:
					case 2:
						if ( sprite.animationEnded ) {
							setState( 0 );
						}
						break;
					case 3:
						if ( sprite.animationEnded ) {				
							setState( 0 );
						}
						break;
					case 4:						
						setState( 0 );
						break;
					case 6: 
						setState( 0 );
						break;
				}
			}
		}
		sprite.update();
	}
	
	/**
	 * Not a plain getter: it locks the bubble and runs addDirection(0), which switches it to state
	 * 4 and frame 0 when no direction bit is yet set.
	 */
	public final int getColorIndex() {
		locked = true;
		addDirection(0);
		return colorIndex;
	}
	
	/**
	 * Bits 1, 2, 4 and 8 combine in shotFlags; after one bit, repeating that same bit returns
	 * false; after two bits, shotState is 5 to 10 and every later call returns false.
	 */
	public final boolean addDirection( int dirFlag ) {
		switch ( shotState ) {
			case 0:
				shotFlags |= dirFlag;
				resolveState();		
				
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				
				if ( dirFlag == shotFlags ) {
					return false;
				}
				else {
					shotFlags |= dirFlag;
					resolveState();		
				}
				break;
			
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				//NO HACER NADA CUANDO YA ESTA TOTAL
				return false;
			default:
				break;
		}
		
		state = 4;
		int dir = shotState;
		setState( state );
		sprite.setFrame(dir);
		
		return true;
		
	}
	
	/**
	 * Single bits map 1→1, 2→2, 4→3 and 8→4; pairs map 3→5, 5→6, 9→7, 6→8, 12→9 and 10→10;
	 * shotState is also the sprite frame shown in state 4.
	 */
	private void resolveState() {
		// traduce las banderas de direccion acumuladas al estado de disparo
	
		switch ( shotFlags ) {
		
			case 0: 
				 shotState = 0;
				 break;
						
			case 1: 
				shotState = 1;
				break;
			case 2: {
				shotState = 2;
				break;
			}
			
			case 8:
				shotState = 4;
				break;
			case 4:
				shotState = 3;
				break;
			
			case 3:
				shotState = 5;
				break;
			
			case 9:
				shotState = 7;
				break;
			
			case 5:
				shotState = 6;
				break;
			
			case 10:
				shotState = 10;
				break;
			
			case 6:
				shotState = 8;
				break;
			
			case 12:
				shotState = 9;
				break;
		}		
		state = 4;
		int dir = shotState;
		setState( state );
		sprite.setFrame(dir);
	}
	
	private void setState(int newState) {
		state = newState;
		sprite.setAnimation(state);		
	}
	
	private String getImagePath() {
		return SpriteNames.spriteNames[colorIndex] + ".png";
	}
	
	private String getDataPath() {
		return SpriteNames.spriteNames[colorIndex] + ".anu";
	}
	
	public final void release() {
		sprite = null;
	}

	/**
	 * Clears lock and direction bits only; the current animation state and sprite frame are left
	 * as they are.
	 */
	public final void reset() {
		locked = false;
		atRest = true;		
		shotState = 0;
		shotFlags = 0;
	}

}
