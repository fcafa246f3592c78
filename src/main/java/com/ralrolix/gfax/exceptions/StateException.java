/*
 * An unchecked exception; a second image pick sent while one is still pending raises it at once.
 */
package com.ralrolix.gfax.exceptions;

public class StateException extends RuntimeException {
	public StateException(String message) {
		super(message);
	}
}
