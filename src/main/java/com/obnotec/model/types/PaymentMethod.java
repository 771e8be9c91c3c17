/*
 * Payment methods with a one-letter code; matches compares that code with a Character or the first
 * letter of an object's trimmed text, so "Cartao" matches CARTAO and blank text matches nothing.
 */
package com.obnotec.model.types;

public enum PaymentMethod {
	DEBITO('D'), CARTAO('C');
	private char code;

	private PaymentMethod(char code) {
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
