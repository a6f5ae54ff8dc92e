/*
 * Holds the resource base names indexed by bubble kind, to which BubbleSprite appends .png and
 * .anu. spriteCount, their count, is passed to each EffectPlayer.
 */
package Main;

public final class SpriteAssets {
	public static final String[] spritePaths = {	"/amarillo",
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
													"/igm_rojo"
													};
	public static final int spriteCount = spritePaths.length;
}
