/*
 * Registers itself as the JVM's class preprocessor and passes each class's bytes to
 * PlugMaker.instrument, returning the instrumented bytes or else the original ones. A system
 * property read once in the static block decides what happens to null-loader (boot path) classes:
 * print their names, skip them all, or skip them until a named class has been seen. Any throwable
 * raised while processing is logged, not rethrown.
 */
package com.ixderio.plugmaker;

import com.ixderio.sdk.Log;
import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVMFactory;

public class BeaPlugMaker implements ClassPreProcessor, Log {
	private static final String FIRST_CLASS_TO_SEEK_FOR;
	private static final boolean NEVER_INSTRUMENT_BOOT_CP;
	private static final boolean DUMP_BOOT_CP_CLASSES;

	static {
    	String myFirstClass = System
    			.getProperty("com.ixderio.plugmaker.bea.bootstrap",
    					"java.util.Random");
    	boolean myNever;
    	boolean myDump = false;
    	if (myFirstClass == null) {
    		myNever = true;
    	} else {
    		// The value "dump" both prints boot class names and turns off their instrumentation,
    		// while an empty value only turns it off.
    		myDump = "dump".equals(myFirstClass);
    		if (myDump) {
    			myNever = true;
    		} else {
    			myNever = (myFirstClass.length() == 0);
    		}
    	}
    	FIRST_CLASS_TO_SEEK_FOR = myFirstClass;
    	NEVER_INSTRUMENT_BOOT_CP = myNever;
    	DUMP_BOOT_CP_CLASSES = myDump;
	}

    /**
     * Set once the named class appears on the boot path, after which every later null-loader class
     * is instrumented; it is static and shared by all instances.
     */
    private static boolean itCanStartProcessing;

    /**
     * Registration happens in the constructor, so preprocessing starts as soon as an instance
     * exists.
     */
    public BeaPlugMaker() {
        JVMFactory.getJVM().getClassLibrary().setClassPreProcessor(this);
    }

	@Override
	public byte[] preProcess(ClassLoader aLoader, final String aClassName,
			byte[] aBytecode) {
		try {
			ClassLoader myLoader;
			if (aLoader == null) {
				// Boot classpath classes come with a null classloader.
				// They are either dumped, never instrumented, or only
				// instrumented once FIRST_CLASS_TO_SEEK_FOR has been seen.
		        if (DUMP_BOOT_CP_CLASSES) {
		        	System.out.println("==> " + aClassName);
		        	return null;
		        } else if (NEVER_INSTRUMENT_BOOT_CP) {
		        	return null;
		        } else if (!itCanStartProcessing) {
		        	// Incoming names are slash-separated, so the dotted property value is
		        	// converted first; for example, java.util.Random becomes java/util/Random.
		        	itCanStartProcessing = FIRST_CLASS_TO_SEEK_FOR.replace('.', '/')
		        			.equals(aClassName);
		        	if (!itCanStartProcessing) {
		        		return null;
		        	}
		        }
				// the parent of this class's loader stands for the boot classpath
				myLoader = BeaPlugMaker.class.getClassLoader().getParent();
			} else {
				// myLoader is an 'active' one
				myLoader = aLoader;
			}
			String myName;
			if (aClassName == null) {
				myName = null;
			} else {
				// PlugMaker.instrument is given the dotted form, so java/util/Random is passed as
				// java.util.Random.
				myName = aClassName.replace('/', '.');
			}
			byte[] myInstrumented = PlugMaker.instrument(myLoader, myName, aBytecode, 0,
					aBytecode.length);
			// A null result from instrument keeps the original bytes.
			if (myInstrumented != null) {
				aBytecode = myInstrumented;
			}
		} catch (Throwable myError) {
			if (DEBUG.canLog()) {
				DEBUG
						.log("Problem while loading ", aClassName, "\n",
								myError);
			}
		}
		// On failure this still returns the bytes received.
		return aBytecode;
	}
}
