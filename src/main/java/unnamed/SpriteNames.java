/*
 * Lists base resource paths in colour-index order; Bubble adds ".png" and ".anu" to the entry at
 * its colour index.
 */
package unnamed;

public final class SpriteNames {
	
	public static final String[] spriteNames = {
		"/amarillo",	/* 0 */
		"/azul",		/* 1 */
		"/celeste",		/* 2 */
		"/morado",		/* 3 */
		"/naranja",		/* 4 */
		"/verde",		/* 5 */
		"/negro",		/* 6 */
		"/rojo",		/* 7 */
		"/multicolor",	/* 8 */
		"/bomb",		/* 9 */
		"/comodin",		/* 10 */
		"/explosion",	/* 11 */
		"/bubble",		/* 12 */		
		"/hud", 		/* 13 */
		"/igm_rojo"		/* 14 */
	};
	
	/**
	 * Passed to every bubble sprite as the number of known sprite names.
	 */
	public static final int spriteCount = spriteNames.length;

}
