package com.ixderio.plugmaker;

import com.ixderio.javassist.CannotCompileException;
import com.ixderio.javassist.NotFoundException;

import java.util.Map;

/**
 * Defines a method filter that can be associated to PlugMaker.
 * 
 */
public interface IMethodFilter {

	/**
	 * This interface is sent to the method filter along with the context.
	 */
	public interface IInstrumentMethodContext {
		/**
		 * Returns a parsed version of the arguments send to the instance filter.
		 */
		public Map getArguments();
		
		/**
		 * Instruments the given method.
		 * @param methodSig is a qualified method signature to the method to instrument.  
		 * The class and package names must be included.
		 */
		public void instrument(MethodSig methodSig) throws CannotCompileException, NotFoundException; 
		
		/**
		 * Returns the name of the super type / interface instance to be applied to the method.
		 */
		public String getInstanceOf();
	}
	
	/**
	 * Applies the method filter.
	 * @param context is the IContext for the class being compiled.
	 * @param methodContext is a class given to the callee to help 
	 * instrument the method. 
	 */
	public void instrument(
		IContext context, 
		IInstrumentMethodContext methodContext) throws CannotCompileException, NotFoundException;
}
