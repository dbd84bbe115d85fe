// Stand-in for the host server's change services: raised for items not frozen; the message is ids#from:relId,... for items, then instances.
package com.dassault_systemes.enovia.changeaction.impl.exceptions;

public class ChangeActionObjectNotFrozenException extends Exception {
	public ChangeActionObjectNotFrozenException(String message) {
		super(message);
	}
}
