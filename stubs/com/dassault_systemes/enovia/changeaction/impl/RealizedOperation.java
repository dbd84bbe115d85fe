// Stand-in for the host server's change services: an element touched under a change-log stamp.
package com.dassault_systemes.enovia.changeaction.impl;

public class RealizedOperation {
	private final String elementId;

	public RealizedOperation(String elementId) {
		this.elementId = elementId;
	}
}
