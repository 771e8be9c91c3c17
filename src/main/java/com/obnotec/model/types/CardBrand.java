package com.obnotec.model.types;

import com.obnotec.R;

/**
 * Each brand has a numeric code, an order and an icon resource. The constructor's parameter order
 * is (code, order, iconRes), so the second argument of each constant is stored as the order and the
 * third as the icon.
 */
public enum CardBrand {
	NENHUMA(CardBrand.NONE_VALUE, 0, -1), VISA(2, 1, R.drawable.cnt_bandeira_01), MASTERCARD(3, 2, R.drawable.cnt_bandeira_02), ELO(4, 3, R.drawable.cnt_bandeira_03), HIPERCARD(5, 4, R.drawable.cnt_bandeira_04), AMEX(
			6, 5, R.drawable.cnt_bandeira_05), DINERS(7, 6, R.drawable.cnt_bandeira_06), OUTRA(1, 7, R.drawable.cnt_bandeira_00);

	/**
	 * Declared after the constants yet usable in them, because a static final int constant is
	 * inlined at compile time.
	 */
	private static final int NONE_VALUE = 0;

	private int code;
	private int order;
	private int iconRes;

	private CardBrand(int code, int order, int iconRes) {
		this.code = code;
		this.order = order;
		this.iconRes = iconRes;
	}

	/**
	 * A null argument counts as NENHUMA, so NENHUMA.matches(null) is true. Any type other than
	 * Integer or CardBrand yields -1 and never matches.
	 */
	private int compareWith(Object o) {
		Integer code = null;

		if (o == null) {
			code = CardBrand.NENHUMA.getCode();
		} else if (o instanceof Integer) {
			code = (Integer) o;
		} else if (o instanceof CardBrand) {
			code = ((CardBrand) o).getCode();
		}

		return (code == null ? -1 : Integer.valueOf(this.getCode()).compareTo(code));
	}

	public boolean matches(Object o) {
		return (this.compareWith(o) == 0);
	}

	public int getCode() {
		return code;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getOrder() {
		return order;
	}

	/**
	 * Unknown codes and null both fall back to NENHUMA, never to null.
	 */
	public static CardBrand fromInteger(Integer i) {
		if (i != null) {
			for (CardBrand m : CardBrand.values()) {
				if (m.getCode() == i) {
					return m;
				}
			}
		}

		return CardBrand.NENHUMA;
	}

	public static CardBrand fromOrder(int order) {
		for (CardBrand m : CardBrand.values()) {
			if (m.getOrder() == order) {
				return m;
			}
		}

		return CardBrand.NENHUMA;
	}

	/**
	 * Only Integer input is looked up. Strings such as "2" give NENHUMA.
	 */
	public static CardBrand fromObject(Object o) {
		if (o != null && o instanceof Integer) {
			return CardBrand.fromInteger((Integer) o);
		} else {
			return CardBrand.NENHUMA;
		}
	}

	/**
	 * Prints the numeric code, e.g. "2" for VISA, not the constant name.
	 */
	@Override
	public String toString() {
		return String.valueOf(this.getCode());
	}
}
