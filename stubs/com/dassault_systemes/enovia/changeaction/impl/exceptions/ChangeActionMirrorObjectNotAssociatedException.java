// Stand-in for the host server's change services: raised for realized items whose mirrors are not realized; the message lists the mirror ids.
package com.dassault_systemes.enovia.changeaction.impl.exceptions;

public class ChangeActionMirrorObjectNotAssociatedException extends Exception {
	public ChangeActionMirrorObjectNotAssociatedException(String message) {
		super(message);
	}
}
