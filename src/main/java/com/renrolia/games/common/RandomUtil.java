/*
 * Returns a pseudo-random int from min to max inclusive, using one shared Random.
 */
package com.renrolia.games.common;

import java.util.Random;

public final class RandomUtil {
	private static Random random = new Random();
	
	public static final int randomInRange( int min,int max ) {
		return min + Math.abs( random.nextInt() % (max - min + 1) );
	}
}
