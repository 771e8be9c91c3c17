/*
 * Assigns a one-letter code to each goal state; compareCode returns this code minus the first
 * letter of the argument's trimmed text, so CONCLUIDO against "F" gives 0.
 */
package com.obnotec.model.types;

public enum GoalStatus {
	NAOCONCLUIDO('A'), SUSPENSO('C'), CONCLUIDO('F');
	

	private char code;
	private GoalStatus(Character c) {
		this.code =  c;
	}

	public int compareCode(Object o) {
		Character code = null;
		
		if (o instanceof Character) {
			code = (Character) o;
		} else {
			String s = o.toString().trim();
			
			if (s.length() > 0) code = s.charAt(0);
		}
		return (code == null ? -1 : this.getCode() - code);
	}

	
	
	public char getCode() {
		return code;
	}
	
	
}
