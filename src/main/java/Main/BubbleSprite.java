/*
 * Wraps an EffectPlayer whose image and animation files are chosen by a kind index into
 * SpriteAssets.spritePaths, and drives its animation index through the integer state field. The
 * update method drops an unsettled bubble 5 pixels per call toward targetY, then runs idle or
 * transit states. The animate method instead wanders kinds 3, 5 and 6 one pixel per call and gives
 * other kinds occasional random animations. The addLink and updateLinkState methods fold direction
 * bits into linkMask and show the matching frame of animation 4.
 */
package Main;

import javax.microedition.lcdui.Graphics;
import velnelix.EffectPlayer;

public final class BubbleSprite {
	/**
	 * Shared by all instances and indexed by kind; pop sets the entry to 1.
	 */
	protected static int[] poppedFlags;
	private int kind;
	private EffectPlayer sprite;
	private int targetX;
	private int targetY;
	private int currentY;
	private int currentX;
	/**
	 * Passed directly to setAnimation, so each value from 0 to 6 names an animation.
	 */
	private int state;
	private boolean locked;
	private boolean settled;	//Si el bubble está en su final de caida (y)
	private int linkState;	//El cual depende de su mascara
	/**
	 * Bits are ORed in by addLink; only the masks listed in updateLinkState change linkState.
	 */
	private int linkMask;

	public BubbleSprite(int kind, final int x, final int y) {
		// Kinds outside 0 to 10 are replaced by a random one, so this constructor never uses paths
		// 11 and above.
		if ((kind < 0 || kind > 10)) {
			kind = GameCanvas.randomInt(0, 3);
		}
		this.kind = kind;
		this.initSprite(kind, x, y);
	}

	public BubbleSprite(final int minRange, final int maxRange, final int x, final int y) {
		final int kind = GameCanvas.randomInt(minRange, maxRange);
		this.kind = kind;
		this.initSprite(kind, x, y);
	}

	private void initSprite(int kind, final int x, final int y){
		this.kind = kind;
		// Kind indexes spritePaths, so it must lie within that array; the second constructor does
		// not check this.
		this.sprite = new EffectPlayer(kind, getSpritePath(), getAnimPath(), x, y, SpriteAssets.spriteCount);
		this.state = 0;
		this.sprite.setAnimation(this.state);
		// Empieza en un cuadro aleatorio de la animación
		final int i = GameCanvas.randomInt(0, this.sprite.getFrameCount() - 1);
		this.sprite.setFrame(i);
		this.setTarget(x, y);
		this.locked = false;
		this.settled = true;
		this.linkState = 0;
		this.linkMask = 0;
		this.currentX = x;
	}

	private final void setTarget(final int x, final int y) {
		this.targetX = x;
		this.targetY = y;
	}

	public final int getTargetY() {
		return this.targetY;
	}

	public final void setTargetY(final int y) {
		// A settled bubble starts falling from its old target. A bubble already falling keeps its
		// current position when the target changes.
		if (this.settled) {
			this.currentY = this.targetY;
		}
		this.targetY = y;
		this.sprite.setY(this.currentY);
		this.settled = false;
	}
	
	public final void pop(){
		this.sprite.explode();
		this.poppedFlags[kind] = 1;
	}

	public final void paint(final Graphics g) {
		// Skips drawing when the sprite is far enough above the screen, for example y = -31 gives
		// -1.
		if (this.sprite.getY() + 30 < 0) {
			return;
		}
		this.sprite.paint(g);
	}

	public final void update(final boolean inTransit) {
		if (!settled) {
			if (this.state != 5) {
				this.setState(5);
			}
			// Example: with currentY 10 and targetY 12, the next call moves to 15. The call after
			// that clamps to 12 and sets the bubble to settled.
			if (currentY >= targetY) {
				settled = true;
				currentY = targetY;
				this.sprite.setY(targetY);
				this.setState(0);
				return;
			}
			currentY += 5;
			this.sprite.setY(currentY);
			// While falling, advance is skipped once the animation has finished.
			if (this.sprite.isAnimationDone()) {
				return;
			}
		} else {
			if (this.locked) { //Si está bloqueado no se anima
				return;
			}
			// In transit, states 0, 1, 2 and 4 switch to state 3, and 3 moves to 6 when it
			// finishes. State 6 then stays until transit ends.
			if (inTransit) {
				switch (this.state) {
					case 0:
					case 1:
					case 2:
					case 4:
						this.setState(3);
						break;
					case 3:
						if (this.sprite.isAnimationDone()) {
							this.setState(6);
						}
						break;
				}
			} else {
				switch (this.state) {
					case 0: {
						final int value = GameCanvas.randomInt(0, 1000);
						// Only draws of 1 or 2 start animation 1 or 2, so these idle animations
						// are rare.
						if (value == 1) {
							this.setState(1);
						} else if (value == 2) {
							this.setState(2);
						}
						break;
					}
					case 1:
					case 2:
						if (this.sprite.isAnimationDone()) {
							this.setState(0);
						}
						break;
					case 3:
						if (this.sprite.isAnimationDone()) {
							this.setState(0);
						}
						break;
					case 4:
						this.setState(0);
						break;
					case 6:
						this.setState(0);
						break;
				}
			}
		}
		this.sprite.advance();
	}

	public final void animate() {
		if (this.kind == 6 || this.kind == 5 || this.kind == 3) {
			this.sprite.setX(this.currentX);
			this.sprite.setY(this.currentY);
			if (this.currentX < this.targetX) {
				this.currentX += 1;
			} else if (this.currentX > this.targetX) {
				this.currentX -= 1;
			} else {
				// When the x target is reached, a new random one is picked.
				this.targetX = GameCanvas.randomInt(0, GameCanvas.screenWidth);
			}
			if (this.currentY < this.targetY) {
				this.currentY += 1;
			} else if (this.currentY > this.targetY) {
				this.currentY -= 1;
			} else {
				this.targetY = GameCanvas.randomInt(0, GameCanvas.centerY);
			}
		} else {
			switch (this.state) {
				case 0: {
					final int value = GameCanvas.randomInt(0, 200);
					if (value == 1) {
						this.setState(1);
					} else if (value == 2) {
						this.setState(2);
					}
					break;
				}
				case 1:
				case 2:
					if (this.sprite.isAnimationDone()) {
						this.setState(0);
					}
					break;
			}
		}
		this.sprite.advance();
	}

	public final int getKind() {
		return this.kind;
	}

	public final int lock() {
		this.locked = true;
		// Adding 0 leaves the mask unchanged but shows the current link frame in animation 4. When
		// linkState is 5 to 10, nothing changes.
		this.addLink(0);
		return this.kind;
	}

	public final void reset() {
		this.locked = false;
		this.settled = true;
		this.linkState = 0;
		this.linkMask = 0;
	}

	public final boolean isSettled() {
		return this.settled;
	}

	/**
	 * Example: linkMask 1 gives linkState 1, then addLink(2) gives mask 3 and linkState 5. Any
	 * later call returns false.
	 */
	public final boolean addLink(final int address) {
		switch(this.linkState) {
			case 0://No se está resolviendo una conexión
				this.linkMask |= address;
				this.updateLinkState();
				break;
			case 1:
			case 2:
			case 3:
			case 4://Resolviendo una conexión
				if (address == this.linkMask) {
					return false;
				}
				this.linkMask |= address;
				this.updateLinkState();
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10://Conectando
				return false;
		}
		this.state = 4;
		final int animation = this.linkState;
		this.setState(this.state);
		this.sprite.setFrame(animation);
		return true;
	}
	
	private void updateLinkState(){
		// Masks without a case here, such as 7, keep the previous linkState.
		switch (this.linkMask) {
			case 0:
				this.linkState = 0;
				break;
			case 1:
				this.linkState = 1;
				break;
			case 2:
				this.linkState = 2;
				break;
			case 3:
				this.linkState = 5;
				break;
			case 4:
				this.linkState = 3;
				break;
			case 5:
				this.linkState = 6;
				break;
			case 6:
				this.linkState = 8;
				break;
			case 8:
				this.linkState = 4;
				break;
			case 9:
				this.linkState = 7;
				break;
			case 10:
				this.linkState = 10;
				break;
			case 12:
				this.linkState = 9;
				break;
		}
		this.state = 4;
		final int animation = this.linkState;
		this.setState(this.state);
		this.sprite.setFrame(animation);
	}

	public final void setState(final int state) {
		this.state = state;
		this.sprite.setAnimation(this.state);
	}

	private String getSpritePath() {
		return SpriteAssets.spritePaths[kind] + ".png";
	}

	private String getAnimPath() {
		return SpriteAssets.spritePaths[kind] + ".anu";
	}
	
	/**
	 * Only the sprite reference is cleared, so any later call that uses the sprite will fail.
	 */
	public final void release(){
		this.sprite = null;
	}
}
