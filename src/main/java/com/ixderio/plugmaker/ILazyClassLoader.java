/*
 * Declares an empty public interface, so implementing it requires no methods at all.
 */
package com.ixderio.plugmaker;

public interface ILazyClassLoader {    
}
