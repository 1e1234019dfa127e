package com.ixderio.plugmaker;

import com.ixderio.plugmaker.classfilter.ClassFilterMatcher;
import com.ixderio.plugmaker.classfilter.InstrumentationBootClassFilter;
import com.ixderio.sdk.Log;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * The PlugMaker for JDK 1.5 and beyond, driven through java.lang.instrument.
 */
public class JDK15PlugMaker implements ClassFileTransformer, Log {

	// Bootstrap booleans
	private static boolean				itIsInitialized;

	private final ClassFilterMatcher		itsBootClassPathFilter;

	/**
	 * Agent entry point. This initializes the PlugMaker and registers JDK15PlugMaker as a ClassFileTransformer.
	 */
	public static void premain(String args, Instrumentation inst) {
		// Make sure BootClassLoaderRef is loaded before anything else
		BootClassLoaderRef.get();

		// The flag makes repeated premain calls register only one transformer.
		if (itIsInitialized) {
			return;
		}
		itIsInitialized = true;
		PlugMaker.init();

		if (DEBUG.canLog()) {
			DEBUG.log("Adding PlugMaker as a ClassFileTransformer (", PlugMaker.class, ")");
		}
		inst.addTransformer(new JDK15PlugMaker());
	}

	/**
	 * Prevent client instantiation
	 */
	private JDK15PlugMaker() {
		itsBootClassPathFilter = InstrumentationBootClassFilter.create();
		INFO.log("Boot classpath filtering set to: ", itsBootClassPathFilter);
	}

	/**
	 * <P>
	 * Passes each loaded class to the PlugMaker for instrumentation. Returns null when the class is left unchanged.
	 * </P>
	 */
	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined, ProtectionDomain domain, byte[] classFile)
					throws IllegalClassFormatException {
		try {
			if (className != null) {
				// Class names arrive as, for example, "java/lang/String" and are passed on as
				// "java.lang.String".
				className = className.replace('/', '.'); // Join-point has '.', JVM uses '/'
			}
			if (loader == null) {
				// loader is null for classes loaded by the bootstrap loader
				// We retrieve the BootClassLoader

				loader = BootClassLoaderRef.get();
				if (loader == null) {
					// This is a core class loaded before BootClassLoaderRef was initialized
					// We cannot instrument it at this point
					if (DEBUG.canLog()) {
						DEBUG.log("Cannot instrument core class ", className);
					}
					return null;
				}
				// Now we have a legit BootClassLoader, we only instrument if the filter accepts the class

				if (className != null && !itsBootClassPathFilter.mustInstrument(className)) {
					return null;
				}
			}

			return PlugMaker.instrument(loader, className, classFile, 0, classFile.length);
		} catch (Throwable e) {
			if (DEBUG.canLog())
				DEBUG.log("Problem while loading ", className, "\n", e);
			return null;
		}
	}
}
