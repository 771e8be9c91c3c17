/*
 * Debit-side transaction kinds, limited to RECEITA and TRANSFERENCIA with indexes 0 and 1; in the
 * account and card enums TRANSFERENCIA is index 2, so an index must be decoded with the same enum
 * that produced it.
 */
package com.obnotec.model.types;

public enum DebitTransactionType implements TransactionTypes.CodedType {
	RECEITA('R', 0), TRANSFERENCIA('T', 1);

	private char code;
	private int index;

	private DebitTransactionType(char code, int index) {
		this.code = code;
		this.index = index;
	}

	private int compareCode(Object o) {
		if (o == null) return -1;

		Character code = null;

		if (o instanceof Character) {
			code = (Character) o;
		} else if (o instanceof DebitTransactionType) {
			code = ((DebitTransactionType) o).getValue();
		} else {
			String s = o.toString();

			if (s != null) {
				s = s.trim();

				if (s.length() > 0) {
					code = s.charAt(0);
				}
			}
		}

		return (code == null ? -1 : this.getValue() - code);
	}

	private static DebitTransactionType fromCode(char code) {
		for (DebitTransactionType c : DebitTransactionType.values()) {
			if (c.getValue() == code) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Reads the first character of a trimmed String or a Character and looks it up; 'D' and 'P'
	 * give null here because no debit kind uses them, as do blank strings and other argument
	 * types.
	 */
	public static DebitTransactionType parse(Object o) {
		if (o instanceof String) {
			String s = ((String) o).trim();

			if (s.length() > 0) {
				return DebitTransactionType.fromCode(s.charAt(0));
			}
		} else if (o instanceof Character) {
			return DebitTransactionType.fromCode((Character) o);
		}

		return null;
	}

	public static DebitTransactionType fromIndex(int index) {
		for (DebitTransactionType c : DebitTransactionType.values()) {
			if (c.getIndex() == index) {
				return c;
			}
		}

		return null;
	}

	@Override
	public int getIndex() {
		return index;
	}

	public boolean matches(Object o) {
		return (compareCode(o) == 0);
	}

	@Override
	public char getValue() {
		return code;
	}

	@Override
	public String toString() {
		return String.valueOf(this.getValue());
	}
}
