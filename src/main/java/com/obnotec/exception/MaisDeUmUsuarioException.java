/*
 * Unchecked IllegalArgumentException subtype with no extra fields, messages or constructors.
 */
package com.obnotec.exception;

public class MaisDeUmUsuarioException extends IllegalArgumentException {
	private static final long serialVersionUID = -8506265347601231291L;
}
