/*
 * Static helper with one strictly-positive check, so zero and negatives give false.
 */
package br.com.ralronex.core.utils;

public final class NumberUtils {
	private NumberUtils() {
		// Construtor privado
	}

	public static boolean isBiggerThanZero(final int number) {
		return number > 0;
	}
}
