/*
 * Recurrence units, each with a one-letter code, a limit, a length and its own ordinal number;
 * parse reads the first character of a String or a Character, fromOrdinal looks up by the stored
 * number, and both return null when nothing matches.
 */
package com.obnotec.model.types;

public enum RecurrenceUnit {
	/**
	 * The limit constants are qualified by the enum name and are compile-time constants, so they
	 * can be used before their declarations and are inlined as 5 for DIA and SEMANA and 2 for MES
	 * and ANO.
	 */
	DIA('D', RecurrenceUnit.LESSER_LIMIT, 1, 0), SEMANA('S', RecurrenceUnit.LESSER_LIMIT, 7, 1), MES('M', RecurrenceUnit.GREATER_LIMIT, 1, 2), ANO('Y', RecurrenceUnit.GREATER_LIMIT, 12, 3);

	private final static int GREATER_LIMIT = 2;
	private final static int LESSER_LIMIT = 5;

	private char code;
	private int limit;
	private int length;
	/**
	 * Separate from Enum.ordinal(); it equals declaration order here, but fromOrdinal reads this
	 * field.
	 */
	private int ordinal;

	private RecurrenceUnit(char code, int limit, int length, int ordinal) {
		this.code = code;
		this.limit = limit;
		this.length = length;
		this.ordinal = ordinal;
	}

	private int compareCode(Object o) {
		Character code = null;

		if (o instanceof Character) {
			code = (Character) o;
		} else {
			String s = o.toString();

			if (s != null) {
				s = s.trim();

				if (s.length() > 0) {
					code = s.charAt(0);
				}
			}
		}

		return (code == null ? -1 : this.getCode() - code);
	}

	private static RecurrenceUnit fromCode(char code) {
		for (RecurrenceUnit c : RecurrenceUnit.values()) {
			if (c.getCode() == code) {
				return c;
			}
		}

		return null;
	}

	public static RecurrenceUnit parse(Object o) {
		if (o instanceof String) {
			String s = ((String) o).trim();

			if (s.length() > 0) {
				return RecurrenceUnit.fromCode(s.charAt(0));
			}
		} else if (o instanceof Character) {
			return RecurrenceUnit.fromCode((Character) o);
		}

		return null;
	}

	public static RecurrenceUnit fromOrdinal(int ordinal) {
		for (RecurrenceUnit c : RecurrenceUnit.values()) {
			if (c.getOrdinal() == ordinal) {
				return c;
			}
		}

		return null;
	}

	public boolean matches(Object o) {
		return (compareCode(o) == 0);
	}

	public int getLimit() {
		return limit;
	}

	public int getLength() {
		return length;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public char getCode() {
		return code;
	}

	@Override
	public String toString() {
		return String.valueOf(this.getCode());
	}
}
