package com.ixderio.plugmaker;

/**
 * I represent a factory returning the PlugMaker for a classloader.
 * 
 */
interface IPlugMakerFactory {

	/**
	 * Returns the PlugMaker bound to the given class loader.
	 */
	public PlugMaker getPlugMaker(ClassLoader loader);
	
}
