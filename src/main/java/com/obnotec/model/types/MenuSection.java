/*
 * Lists the menu sections with a lookup key, a position and an index, and lets both numbers close
 * up around the credit-card section when ActivityHelper reports that feature off; the check runs
 * on every call, so results follow the current setting. Keys are matched without regard to case,
 * and a Character can never reach the two-letter key "CC".
 */
package com.obnotec.model.types;

import com.obnotec.controller.activities.ActivityHelper;

public enum MenuSection {
	VISAO_GERAL("V", 0, 0), SALDO_CONTAS("C", 1, 1), CARTAO_CREDITO("CC", 2, 2), EXTRATO_MENSAL("E", 3, 3), GRAFICO_MENSAL("G", 4, 4), ORCAMENTO("O", 5, 6), SONHOS("S", 6, 7), NOTIFICACOES("N", 7, 8);

	private String key;
	private int position;
	private int index;

	private MenuSection(String key, int position, int index) {
		this.key = key;
		this.position = position;
		this.index = index;
	}

	private static MenuSection fromKey(String key) {
		for (MenuSection ms : MenuSection.values()) {
			if (ms.getKey().equalsIgnoreCase(key)) {
				return ms;
			}
		}

		return null;
	}

	public static MenuSection parse(Object o) {
		MenuSection result = null;

		if (o instanceof String) {
			String r = ((String) o).trim();

			if (r.length() > 0) {
				result = MenuSection.fromKey(r);
			}
		} else if (o instanceof Character) {
			result = MenuSection.fromKey(String.valueOf(o));
		}

		return result;
	}

	/**
	 * With the card feature off, position 2 resolves to EXTRATO_MENSAL (stored 3, shifted to 2);
	 * CARTAO_CREDITO is skipped explicitly because its own position 2 is not shifted and it would
	 * be found first.
	 */
	public static MenuSection fromPosition(int pos) {
		for (MenuSection ms : MenuSection.values()) {
			if (ms.getPosition() == pos && (ms != MenuSection.CARTAO_CREDITO || ActivityHelper.isCardFeatureEnabled())) {
				return ms;
			}
		}

		return null;
	}

	public int getIndex() {
		// without the card feature, sections after the card section move up one place
		if (!ActivityHelper.isCardFeatureEnabled() && index > MenuSection.CARTAO_CREDITO.index) {
			return index - 1;
		}

		return index;
	}

	public int getPosition() {
		if (!ActivityHelper.isCardFeatureEnabled() && position > MenuSection.CARTAO_CREDITO.position) {
			return position - 1;
		}

		return position;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return this.getKey();
	}
}
