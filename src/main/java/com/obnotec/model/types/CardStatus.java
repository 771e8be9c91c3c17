/*
 * Gives each card status a one-letter code, which toString returns as a one-character string.
 */
package com.obnotec.model.types;

public enum CardStatus {
	VALIDO('V'), EXPIRADO('E'), CANCELADO('C');
	private char code;

	private CardStatus(char code) {
		this.code = code;
	}

	public char getCode() {
		return code;
	}

	@Override
	public String toString() {
		return String.valueOf(this.getCode());
	}
}
