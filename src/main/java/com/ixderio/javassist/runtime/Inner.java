/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixderio.javassist.runtime;

public class Inner {
}
