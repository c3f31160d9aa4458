/*
 * Checked exception that carries only a message and no cause.
 */
package cn.brisatix.upay;

public class UpayException extends Exception {

	public UpayException(String message) {
		super(message);
	}
}
