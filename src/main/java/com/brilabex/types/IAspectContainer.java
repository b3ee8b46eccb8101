package com.brilabex.types;

import com.brilabex.types.collections.AspectCollection;

/**
 * An object that carries aspects (named metadata values).
 */
public interface IAspectContainer {
	/**
	 * Aspects are read and set as one AspectCollection.
	 */
	public AspectCollection getAspects();
	public void setAspects(AspectCollection value);
}
