/*
 * Bare IllegalArgumentException subtype; it adds nothing beyond a serialization id.
 */
package com.obnotec.exception;

public class ObjetoNaoEncontradoException extends IllegalArgumentException {
	private static final long serialVersionUID = 5032758300691348204L;
}
