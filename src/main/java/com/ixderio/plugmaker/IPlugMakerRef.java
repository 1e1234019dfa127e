package com.ixderio.plugmaker;

/**
 * Gives access to the PlugMaker an object is associated with.
 */
interface IPlugMakerRef {
	
	/**
	 * Returns the PlugMaker that this object belongs to.
	 */
	public PlugMaker getPlugMaker();

}
