// Stand-in for the host server's change services: a dependency link to a change action.
package com.dassault_systemes.enovia.changedependencies.interfaces;

public interface IChangeDependencyLink {
	String getLinkToId();
}
