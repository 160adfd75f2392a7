/*
 * A checked exception that carries only a message.
 */
package fr.torralio.android.common;

public class CommonException extends Exception {
	public CommonException(String message) {
		super(message);
	}
}
