/*
 * Maps account transaction kinds to a one-letter stored code and a zero-based list index, and
 * converts back from either; TransactionTypes reaches it through the CodedType interface. parse
 * and fromIndex return null rather than a default when nothing matches.
 */
package com.obnotec.model.types;

public enum AccountTransactionType implements TransactionTypes.CodedType {
	DESPESA('D', 0), RECEITA('R', 1), TRANSFERENCIA('T', 2);

	private char code;
	private int index;

	private AccountTransactionType(char code, int index) {
		this.code = code;
		this.index = index;
	}

	/**
	 * Returns the code difference, so 0 means equal; a String or other object is compared by the
	 * first character of its trimmed text, so "Despesa" and 'D' both give 0 against DESPESA, while
	 * "d" gives 'D' - 'd' = -32. Null or blank text yields -1.
	 */
	private int compareCode(Object o) {
		if (o == null) return -1;

		Character code = null;

		if (o instanceof Character) {
			code = (Character) o;
		} else if (o instanceof AccountTransactionType) {
			code = ((AccountTransactionType) o).getValue();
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

	private static AccountTransactionType fromCode(char code) {
		for (AccountTransactionType c : AccountTransactionType.values()) {
			if (c.getValue() == code) {
				return c;
			}
		}

		return null;
	}

	public static AccountTransactionType parse(Object o) {
		if (o instanceof String) {
			String s = ((String) o).trim();

			if (s.length() > 0) {
				return AccountTransactionType.fromCode(s.charAt(0));
			}
		} else if (o instanceof Character) {
			return AccountTransactionType.fromCode((Character) o);
		}

		return null;
	}

	public static AccountTransactionType fromIndex(int index) {
		for (AccountTransactionType c : AccountTransactionType.values()) {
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
