package ua.norlero.util;

/**
 * Array helpers missing from java.util.Arrays before API 9.
 */
public class Arrays {

	/**
	 * Returns a new array of newLength holding the first elements of original, padded with nulls.
	 */
	public static String[] copyOf(String[] original, int newLength) {
		String[] copy = new String[newLength];
		// Shorter lengths cut the end off: {"a","b","c"} gives {"a","b"} for 2 and
		// {"a","b","c",null} for 4.
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
		return copy;
	}
}
