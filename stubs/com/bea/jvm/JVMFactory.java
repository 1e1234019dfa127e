// Stand-in for JRockit's com.bea.jvm API, which only that JVM supplies. It lets the project build
// and its tests run; it is not part of the jar. This JVM defines no class through the
// pre-processor that is registered with it: a test and example/demo/JRockit.java play that part.
package com.bea.jvm;

public class JVMFactory {

	private static final JVM THE_JVM = new JVM() {
		private final ClassLibrary itsClassLibrary = new ClassLibrary() {
			private ClassPreProcessor itsPreProcessor;

			public void setClassPreProcessor(ClassPreProcessor preProcessor) {
				itsPreProcessor = preProcessor;
			}
		};

		public ClassLibrary getClassLibrary() {
			return itsClassLibrary;
		}
	};

	public static JVM getJVM() {
		return THE_JVM;
	}
}
