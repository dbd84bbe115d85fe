// Stand-in for the host server's change services: raised for proposed or realized items that do not exist; the message lists their ids.
package com.dassault_systemes.enovia.changeaction.impl.exceptions;

public class ChangeActionObjectDoesNotExistException extends Exception {
	public ChangeActionObjectDoesNotExistException(String message) {
		super(message);
	}
}
