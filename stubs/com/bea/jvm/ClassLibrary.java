// Stand-in for JRockit's com.bea.jvm API, which only that JVM supplies. It lets the project build
// and its tests run; it is not part of the jar.
package com.bea.jvm;

public interface ClassLibrary {

	void setClassPreProcessor(ClassPreProcessor preProcessor);
}
