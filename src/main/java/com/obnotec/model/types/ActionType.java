/*
 * Pairs each data action with a one-letter code; matches compares only the first character of the
 * trimmed text form of its argument, so "Update" matches ATUALIZAR ('U') and a blank string never
 * matches.
 */
package com.obnotec.model.types;

public enum ActionType {
	INSERIR('I'), ATUALIZAR('U'), DELETAR('D'), RECARREGAR('R');
	private char code;

	private ActionType(char code) {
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
