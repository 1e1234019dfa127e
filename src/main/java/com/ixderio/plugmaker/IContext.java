package com.ixderio.plugmaker;

import com.ixderio.javassist.CtBehavior;
import com.ixderio.javassist.CtClass;
import com.ixderio.javassist.NotFoundException;

/**
 * Defines a state machine that holds everything related to the class 
 * being inspected or being applied an instrumentation.
 * 
 * The compilation context, used to passed to instrument filters
 * and compilers. 
 * 
 */
public interface IContext {

	/**
	 * Returns the class that we are compiling.
	 */
	public CtClass getCtClass();
	
	/**
	 * Returns a JAVASSIST class.
	 */
	public CtClass getCtClass(String className) throws NotFoundException;
	
	/**
	 * Returns a method declared inside a class.
	 * @param clazz is the class containing the method.
	 * @param methodName is the method name.
	 * @param args is a list of class names of the argument types.
	 * @return the method that is found.
	 * @throws NotFoundException if the class or the method cannot be found.
	 */
	public CtBehavior getDeclaredCtMethod(CtClass clazz, String methodName, String[] args) throws NotFoundException;
	
	/**
	 * Same as above but considers the superclasses as well.
	 * @param ctClass is the class containing the method.
	 * @param methodName is the method name.
	 * @param args is a list of class names of the argument types.
	 * @return the method that is found.
	 * @throws NotFoundException if the method cannot be found.
	 */
	public CtBehavior getCtMethod(CtClass ctClass, String methodName, String[] args) throws NotFoundException;
	
	/**
	 * Returns the plugmaker currently being used.
	 */
	public PlugMaker getPlugMaker();
	
	/**
	 * Returns the classLoader of the class being inspected.
	 */
	public ClassLoader getClassLoader();
	
	/**
	 * Returns the ClassInfo of the class being inspected.
	 */
	public ClassInfo getClassInfo();
	
	/**
	 * Returns the classinfo for a related class.
	 * @param className is the class name of the class being retrieved.
	 * The package name must be included.
	 * @return the class information.
	 */
	public ClassInfo getClassInfo(String className) throws NotFoundException;
	
	/**
	 * Returns the classinfo for the super class.
	 * @return the class information.
	 */
	public ClassInfo getSuperClassInfo() throws NotFoundException;
	
	/**
	 * Marks the current class being compiled as modified.
	 */
	public void markModified();
	
	/**
	 * Returns true if the current class is modified.
	 */
	public boolean isModified();
	
	/**
	 * Returns a unique number each time it is called.
	 */
	public int getUniqueNumber();
	
	/**
	 * Reports an error during the execution of the instrument.
	 * @param instrument is the instrument triggering the error.
	 * @param error is the exception thrown.
	 */
	public void reportError(Instrument instrument, Throwable error);
	
}
