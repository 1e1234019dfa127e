package com.ixderio.plugmaker;

import com.ixderio.javassist.CtBehavior;
import com.ixderio.javassist.CtClass;
import com.ixderio.javassist.CtMethod;
import com.ixderio.javassist.NotFoundException;
import com.ixderio.sdk.Log;

import java.io.IOException;

/**
 * The default context passed to the filters and to the dynamic applier classes.
 * 
 */
class ContextImpl implements IContext, Log {

	// the name used to represent a constructor.
	static final String CTOR_NAME = "new";
	
	ContextImpl(PlugMaker plugMaker, ClassLoader loader, CtClass clazz, ClassInfo classInfo) {
		itsPlugMaker = plugMaker;
		itsClassLoader = loader;
		itsClass = clazz;
		itsClassInfo = classInfo;
	}

	public CtClass getCtClass() { return itsClass; }
	public CtClass getCtClass(String className) throws NotFoundException {
		// Looked up through the instrumented class's pool, so names resolve against that class's
		// class path.
		return itsClass.getClassPool().get(className);
	}
	public CtBehavior getDeclaredCtMethod(CtClass cls, String methodName, String[] args) throws NotFoundException {
		// The name "new" picks the constructor; no method can be declared with that name.
		if (CTOR_NAME.equals(methodName)) {
			return cls.getDeclaredConstructor(getArgTypes(args));
		}
		else {
			return cls.getDeclaredMethod(methodName, getArgTypes(args));
		}
	}
	public CtBehavior getCtMethod(CtClass cls, String methodName, String[] args) throws NotFoundException{
		if (CTOR_NAME.equals(methodName)) {
			// Constructors aren't inherited, so a superclass search for them isn't offered.
			throw new NotFoundException("Unsupported feature");
		}
		else {
			CtClass currentClass = cls;
			CtClass[] argTypes = getArgTypes(args);
			// Walks up from cls to the root, so the nearest declaration wins and overrides hide
			// superclass versions.
			while (currentClass != null) {
				CtMethod ctMethod = null;
				try {
					ctMethod = currentClass.getDeclaredMethod(methodName, argTypes);
				} catch (NotFoundException  e) {
					// Lookup fails. Continue with super class.
				}
				if (ctMethod != null) {
					//	We found the method. 
					return ctMethod;
				} else {
					currentClass = currentClass.getSuperclass();
				}
			}
			// Reached only when no class in the chain declares the method.
			throw new NotFoundException(methodName);
		}
	}
	public PlugMaker getPlugMaker() { return itsPlugMaker; }
	public ClassLoader getClassLoader() { return itsClassLoader; }
	public ClassInfo getClassInfo() { return itsClassInfo; }
	public ClassInfo getClassInfo(String className) throws NotFoundException {
		
		try {
			return itsPlugMaker.loadClass(itsClassLoader, className);
		}
		catch (IOException ex) {
			throw new NotFoundException("Could not find " + className, ex);
		}
	}
	public ClassInfo getSuperClassInfo() throws NotFoundException {
		
		// A class with no superclass may give a null name here; what loadClass does then depends
		// on PlugMaker.
		String superClassName = itsClassInfo.getSuperClassName();
		try {
			return itsPlugMaker.loadClass(itsClassLoader, superClassName);
		}
		catch (IOException ex) {
			throw new NotFoundException("Could not find " + superClassName, ex);
		}		
	}

	/* -------------------------------------------------------------------------------
	 * Deal with the modification flag.
	 * ------------------------------------------------------------------------------- */
	public void markModified() { itIsModified = true; }
	public boolean isModified() { return itIsModified; }
	
	/* -------------------------------------------------------------------------------
	 * Deal with unique numbers.
	 * ------------------------------------------------------------------------------- */
	// The counter is static, so contexts on different threads share the class's lock.
	public int getUniqueNumber() { synchronized (ContextImpl.class) { return ++itsCounter; } }
	static int itsCounter;
	
	/**
	 * Presents an error message on the logging sub-system.
	 */
	public void reportError(Instrument instrument, Throwable error) {
		
		this.itHasErrors = true;
		
		// Building the description can itself fail, so anything thrown is logged instead of hiding
		// the first error.
		try {
		
			// Template instruments get the class name added, since one template applies to many
			// classes.
			if (instrument.isTemplate()) {
				ERROR.log(
					"Instrumentation error for class ", 
					getCtClass().getName(), 
					"\n", 
					instrument.getDescription(), 
					error);
			}
			else {
				ERROR.log(
					instrument.getDescription(),
					error);				
			}
		}
		catch (Throwable ex) {
			ERROR.log(ex);
		}
	}
	
	/* -------------------------------------------------------------------------------
	 * Deal with an optimization for CtClass.
	 * ------------------------------------------------------------------------------- */

	private CtClass[] getArgTypes(String[] args) throws NotFoundException {
		if (args == null) {
			// A shared empty array for null or no args, saving an allocation per lookup.
			return NO_ARGS;
		}
		if (args.length == 0) {
			return NO_ARGS;
		}
		CtClass[] types = new CtClass[args.length];
		for (int i = 0, size = args.length; i < size; ++i) {
			// Each arg type name is resolved through the class pool, so an unknown type throws
			// NotFoundException before the method lookup.
			types[i] = getCtClass(args[i]);
		}
		return types;
	}	

	/**
	 * Frees this context from the CtClass object that it is working on.  
	 * Normally, this is a very good idea since the CtClass pins the class loader and
	 * presents a resource leak.
	 */
	void terminate() {
		
		if (DEBUG_MODE) {
			String className = getCtClass().getName();
			String classAndVersion = itsPlugMaker.getClassNameAndVersion(className);
			
			if (this.isModified()) {
				DEBUG.log(
					"Instrumentation done on ", 
					classAndVersion, 
					" of ", 
					itsPlugMaker.toString());				
			}
			else {
				DEBUG.log(
					classAndVersion, 
					" of ", 
					itsPlugMaker.toString(), 
					" was left unchanged by the rules.");				
			}
		}		
		// After this, getCtClass returns null, so the context must not be used for lookups again.
		itsClass = null;
	}

	PlugMaker itsPlugMaker;
	ClassLoader itsClassLoader;
	CtClass itsClass;
	ClassInfo itsClassInfo;
	
	boolean itIsModified;
	boolean itHasErrors;
	
	private static final CtClass[] NO_ARGS = new CtClass[0];
	
}
