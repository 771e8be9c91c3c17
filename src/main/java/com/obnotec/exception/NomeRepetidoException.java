/*
 * Unchecked IllegalArgumentException subtype that adds only a fixed serialization id.
 */
package com.obnotec.exception;

public class NomeRepetidoException extends IllegalArgumentException {
	private static final long serialVersionUID = 5032758300691348204L;
}
