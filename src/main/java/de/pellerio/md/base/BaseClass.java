package de.pellerio.md.base;

/* @Name
 *
 * BaseClass.java
 */
  /**
   * BaseClass: static helpers for strings and flags, shared by the other classes.
   */
  public final class BaseClass {

	/**
	 * No instance is needed, all members are static.
	 */
	private BaseClass() {
	}

	/**
	 * Return the printable form of a value, for messages and the log.
	 *
	 * @param value		String - The value, may be null.
	 * @return			String - The value in quotes, or "null".
	 */
	public static String str(String value) {
	  return ( value == null ) ? "null" : "\"" + value + "\"";
	}

	/**
	 * Find the first occurrence of a text.
	 *
	 * @param text		String - The text to search in, may be null.
	 * @param find		String - The text to find.
	 * @return			int - The index of the first occurrence, -1 if none.
	 */
	public static int indexOf(String text, String find) {
	  return indexOf(text, find, 0);
	}

	/**
	 * Find the first occurrence of a text, starting at an index.
	 *
	 * @param text		String - The text to search in, may be null.
	 * @param find		String - The text to find.
	 * @param from		int - The index to start from.
	 * @return			int - The index of the first occurrence, -1 if none.
	 */
	public static int indexOf(String text, String find, int from) {
	  return ( text == null || find == null ) ? -1 : text.indexOf(find, from);
	}

	/**
	 * Return a flag as "yes" or "no", as XML output properties take it.
	 *
	 * @param flag		boolean - The flag.
	 * @return			String - "yes" for TRUE, "no" for FALSE.
	 */
	public static String bool2YN(boolean flag) {
	  return flag ? "yes" : "no";
	}

}
