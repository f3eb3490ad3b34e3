package com.renvidor.navonline;

/**
 * Checked exception of the invoice receiver: an error answer of the NAV service, or a request or
 * database step that cannot go on.
 */
public class InvoiceReceiverException extends Exception {

	private static final long serialVersionUID = 3179482150914410742L;

	public InvoiceReceiverException(String message) {
		super(message);
	}
}
