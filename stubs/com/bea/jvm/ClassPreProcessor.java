// Stand-in for JRockit's com.bea.jvm API, which only that JVM supplies. It lets the project build
// and its tests run; it is not part of the jar.
package com.bea.jvm;

/**
 * Handed every class that the JVM defines, before it is defined.
 */
public interface ClassPreProcessor {

	byte[] preProcess(ClassLoader loader, String className, byte[] classBytes);
}
