/*
 * Gives the two special category kinds a one-letter code; matches accepts a Character or any
 * object whose trimmed text starts with that letter, so "T" and "Transfer" both match
 * TRANSFERENCIA.
 */
package com.obnotec.model.types;

public enum CategoryType {
	SEM_CATEGORIA('S'), TRANSFERENCIA('T');
	private char code;

	private CategoryType(char code) {
		this.code = code;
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

	public boolean matches(Object o) {
		return (compareCode(o) == 0);
	}

	public char getCode() {
		return code;
	}

	@Override
	public String toString() {
		return String.valueOf(this.getCode());
	}
}
