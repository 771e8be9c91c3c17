/*
 * Installment modes with a one-letter code and a zero-based index; fromIndex returns null for
 * indexes outside 0 to 2.
 */
package com.obnotec.model.types;

public enum InstallmentType {
	NENHUMA('N', 0), PARCELAMENTO('P', 1), AVANCADO('A', 2);

	private char code;
	private int index;

	private InstallmentType(char code, int index) {
		this.code = code;
		this.index = index;
	}

	/**
	 * Accepts a Character, another InstallmentType or any object read by the first letter of its
	 * trimmed text, and returns the code difference: PARCELAMENTO against AVANCADO gives 'P' - 'A'
	 * = 15.
	 */
	private int compareCode(Object o) {
		Character code = null;

		if (o instanceof Character) {
			code = (Character) o;
		} else if (o instanceof InstallmentType) {
			code = ((InstallmentType) o).getCode();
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

	public static InstallmentType fromIndex(int index) {
		for (InstallmentType c : InstallmentType.values()) {
			if (c.getIndex() == index) {
				return c;
			}
		}

		return null;
	}

	public boolean matches(Object o) {
		return (compareCode(o) == 0);
	}

	public int getIndex() {
		return index;
	}

	public char getCode() {
		return code;
	}

	@Override
	public String toString() {
		return String.valueOf(this.getCode());
	}
}
