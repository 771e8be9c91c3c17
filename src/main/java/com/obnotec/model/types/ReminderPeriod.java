/*
 * Reminder choices keep a value (0, 1, 2 or 7) apart from their list index (0 to 3);
 * findByValue(7) and findByIndex(3) both give UMA_SEMANA, while findByValue(3) gives null.
 */
package com.obnotec.model.types;

public enum ReminderPeriod {
	NENHUM(0, 0), UM_DIA(1, 1), DOIS_DIAS(2, 2), UMA_SEMANA(7, 3);

	private int value;
	private int index;

	private ReminderPeriod(int value, int index) {
		this.value = value;
		this.index = index;
	}

	public static ReminderPeriod findByValue(int value) {
		for (ReminderPeriod p : ReminderPeriod.values()) {
			if (p.getValue() == value) {
				return p;
			}
		}

		return null;
	}

	public static ReminderPeriod findByIndex(int index) {
		for (ReminderPeriod p : ReminderPeriod.values()) {
			if (p.getIndex() == index) {
				return p;
			}
		}

		return null;
	}

	public int getIndex() {
		return index;
	}

	public int getValue() {
		return value;
	}
}
