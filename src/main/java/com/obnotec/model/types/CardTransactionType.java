/*
 * Card-side counterpart of the account transaction kinds, adding PAGAMENTO ('P', index 3); each
 * kind carries a one-letter stored code and a zero-based list index used through CodedType.
 */
package com.obnotec.model.types;

public enum CardTransactionType implements TransactionTypes.CodedType {
	DESPESA('D', 0), RECEITA('R', 1), TRANSFERENCIA('T', 2), PAGAMENTO('P', 3);

	private char code;
	private int index;

	private CardTransactionType(char code, int index) {
		this.code = code;
		this.index = index;
	}

	private int compareCode(Object o) {
		if (o == null) return -1;

		Character code = null;

		if (o instanceof Character) {
			code = (Character) o;
		} else if (o instanceof CardTransactionType) {
			code = ((CardTransactionType) o).getValue();
		} else {
			String s = o.toString();

			if (s != null) {
				s = s.trim();

				if (s.length() > 0) {
					code = s.charAt(0);
				}
			}
		}

		// Subtracts the argument's code from this one, so 0 means the same kind: PAGAMENTO against
		// "Pagamento" gives 'P' - 'P' = 0, against 'D' gives 12. A null argument or blank text
		// returns -1, so matches is false.
		return (code == null ? -1 : this.getValue() - code);
	}

	private static CardTransactionType fromCode(char code) {
		for (CardTransactionType c : CardTransactionType.values()) {
			if (c.getValue() == code) {
				return c;
			}
		}

		return null;
	}

	/**
	 * Only String and Character inputs are read; any other type, including a CardTransactionType,
	 * gives null, as do unknown codes.
	 */
	public static CardTransactionType parse(Object o) {
		if (o instanceof String) {
			String s = ((String) o).trim();

			if (s.length() > 0) {
				return CardTransactionType.fromCode(s.charAt(0));
			}
		} else if (o instanceof Character) {
			return CardTransactionType.fromCode((Character) o);
		}

		return null;
	}

	public static CardTransactionType fromIndex(int index) {
		for (CardTransactionType c : CardTransactionType.values()) {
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
