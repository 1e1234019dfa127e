package com.ixderio.plugmaker;

import com.ixderio.javassist.CtBehavior;
import com.ixderio.javassist.NotFoundException;

import java.util.ArrayList;

/**
 * I am a class that helps evaluate the expansion of $variable in code.
 * I do this by pre-processing the code string once and for all into
 * a set of code fragments, some of which are constants and some of
 * which are expansions that can be evaluated at runtime.
 * I then expose an "eval" method that cycles through the code fragments
 * and appends them together to the desired code.
 * 
 */
public class CodeVarExpansion {

	/**
	 * These are the code fragments.
	 */
	private IVarExpansion[] itsCodeFragments;
	
	/**
	 * This contains a minimal estimate of the code size in number of chars.
	 */
	private int itsCodeMinSizeEstimate;
	
	/**
	 * Basic constructor.
	 * @param codeVarExpansionList is a list of IVarExpansion instances 
	 * representing all possible variable expansion on the target language.
	 * @param codeTemplate is the template that is to be pre-processed 
	 * into code segments.
	 * @param methodSig is the method sig being instrumented.  It can be null
	 * if this is not a proper method (such as a class initializer).
	 * Note that this is used ONLY to estimate the code size.
	 * It has NO other effect on the instrumentation. 
	 */
	public CodeVarExpansion(
		IVarExpansion[] codeVarExpansionList,
		String codeTemplate,
		final MethodSig methodSig) {
		
		// The estimate context is shared by every expansion; its value slot is reset before each
		// newly split fragment, so a callback can keep state only while one fragment is being
		// split.
		IEstimateContext estimateContext = new IEstimateContext() {
			private Object itsValue;
			public MethodSig getMethodSig() { return methodSig; }
			public Object getValue() { return itsValue; }
			public void setValue(Object value) { itsValue = value; }
		};
	
		// prepare the code fragments by starting with the whole 
		// code template.
		ArrayList codeFragments = new ArrayList();
		// The list starts as one String holding the whole template; Strings are constant text
		// still to be scanned, other entries are expansions already recognized.
		codeFragments.add(codeTemplate);
		
		// cycle through every variable expansion and raise
		// the code fragments to a fully recognized set of pieces.
		for (IVarExpansion varExpansion : codeVarExpansionList) {
			
			// Expansions are matched in array order, so a name that is a prefix of another (such
			// as $wrapped and $wrapped_return) must come after the longer one, or the longer one
			// gets split into the shorter expansion plus leftover text.
			String varName = varExpansion.getVarName();
			// Stays null until this expansion matches somewhere, so templates without the name
			// keep the original list and nothing is copied.
			ArrayList codeFragmentsAfterThisVarExpansion = null;
			
			// scan all the code fragments specified till now.
			for (int i = 0, size = codeFragments.size(); i < size; ++i) {
				
				// if one of them is a constant....
				Object codeFragment = codeFragments.get(i);
				// Expansions found by earlier passes are never rescanned; only constant text can
				// still hold this name.
				if (codeFragment instanceof String) { 
					
					// scan for occurences of the varName.
					String constCodeFragment = (String) codeFragment;
					int lastVarFound = 0;
					int varIndex = constCodeFragment.indexOf(varName);
					if (varIndex >= 0) {
						
						// we will re-construct the list of code fragments 
						// that include the current var expansion.
						estimateContext.setValue(null);
						if (codeFragmentsAfterThisVarExpansion == null) {
							// On the first match, the fragments before index i are copied over
							// unchanged so the new list keeps the original order.
							codeFragmentsAfterThisVarExpansion = new ArrayList(codeFragments.size() * 2);
							for (int j=0; j < i; ++j) {
								codeFragmentsAfterThisVarExpansion.add(codeFragments.get(j));
							}
							
						}
					
						// found at least one instance of the var expansion;
						// now split the constant fragement to smaller pieces
						// until all the $xxx occurences have been replaced.
						do {
							// Only the first occurrence can start at index 0; a later one has
							// varIndex greater than lastVarFound, so the slice is added and may be
							// empty when two names sit side by side.
							if (varIndex > 0) { 
								codeFragmentsAfterThisVarExpansion.add(
									constCodeFragment.substring(lastVarFound, varIndex));
							}
							codeFragmentsAfterThisVarExpansion.add(varExpansion);
							
							// Each occurrence adds its own estimate, so a name used three times
							// counts three times.
							itsCodeMinSizeEstimate += varExpansion.getExpansionEstimate(estimateContext);
							
							// Scanning resumes after the matched name, so occurrences never
							// overlap.
							lastVarFound = varIndex + varName.length();
							varIndex = constCodeFragment.indexOf(varName, lastVarFound);
							
						} while (varIndex >= 0);
						
						// The trailing text is always added, even when empty; "a$method_name"
						// becomes "a", the expansion, and "".
						codeFragmentsAfterThisVarExpansion.add(constCodeFragment.substring(lastVarFound));
						// Skips the copy below, since the split pieces already replace the
						// original fragment.
						continue;
					}
				}
				// keep the fragments that this var expansion did not split.
				if (codeFragmentsAfterThisVarExpansion != null) {
					// Once a new list exists, every later fragment must be copied, or it would be
					// lost when the list is swapped in.
					codeFragmentsAfterThisVarExpansion.add(codeFragment);
				}
			}
			if (codeFragmentsAfterThisVarExpansion != null) {
				// The next expansion scans the split list, so it only sees the constant text left
				// over from earlier expansions.
				codeFragments = codeFragmentsAfterThisVarExpansion;
			}				
		}
		
		// transform the remaining constant fragments
		// to ConstantVarExpansion classes, so that the rest
		// of this class does not have to deal with special
		// cases of instanceof.
		for (int i=0, size = codeFragments.size(); i < size; ++i) {
			
			Object value = codeFragments.get(i); 
			if ( value instanceof String ) { 
				String constCodeValue = (String) value;
				codeFragments.set(i, new ConstantVarExpansion(constCodeValue));				
				// Constant text counts with its exact length; with the expansion estimates this
				// sizes the buffer in eval.
				itsCodeMinSizeEstimate += constCodeValue.length();
			}			
		}
		
		// we now retain only the constant / expansion fragments.
		itsCodeFragments = new IVarExpansion[codeFragments.size()];
		// An empty template still yields one empty constant fragment, so the array is never empty.
		codeFragments.toArray(itsCodeFragments);
	}

	/**
	 * Generates the final code by scanning all the parts and appending them
	 * in the final string sent back to the caller.
	 * @param method is the method needed by certain var expansion to eval themselves.
	 * @param wrappedName is the method wrapped name where applicable.
	 * @return the final expanded code
	 * @throws NotFoundException if a variable expansion requeted information
	 * that could not be found.
	 */
	public String eval(final CtBehavior method, final String wrappedName) throws NotFoundException {
		
		IEvalContext context = new IEvalContext() {
			public CtBehavior getMethod() { return method; }
			public String getWrappedName() { return wrappedName; }
		};
		
		// special fast case - if there is only one code fragment, 
		// we don't need to go through the overhead of a string buffer.
		if (itsCodeFragments.length == 1) {	
			// A single fragment is returned as is, without building a copy.
			return itsCodeFragments[0].eval(context);
		}

		// general case - need to use a string buffer to concatenate every item.
		StringBuffer sbCode = new StringBuffer(itsCodeMinSizeEstimate);
		synchronized (sbCode) {
			for (int i=0, size=itsCodeFragments.length; i < size; ++i) {
				sbCode.append(itsCodeFragments[i].eval(context));
			}
			return sbCode.toString();
		}
	}	
	
	/* -----------------------------------------------------------------------------
	 * Here is the list of all possible var expansion.
	 * -----------------------------------------------------------------------------*/

	public interface IVarExpansion {
		/**
		 * Must be non-empty, or indexOf matches at every position and the splitting loop never
		 * ends.
		 */
		public String getVarName();
		/**
		 * Used only to size the output buffer, so an estimate that is too low only costs regrowth.
		 */
		public int getExpansionEstimate(IEstimateContext context);
		public String eval(IEvalContext context) throws NotFoundException;
	}
	
	private static abstract class VarExpansionBase implements IVarExpansion {	
		public String toString() { return getVarName(); }
	}
	
	private static class ConstantVarExpansion implements IVarExpansion {
			
		ConstantVarExpansion(String constant) {
			itsConstant = constant;
		}
		public String getVarName() {
			// Constant fragments are made after matching is done and never go through name lookup.
			throw new RuntimeException("Unexpectedly being called");
		}
		public int getExpansionEstimate(IEstimateContext context) {
			return itsConstant.length();
		}
		public String eval(IEvalContext context) {
			return itsConstant;
		}				
		public String toString() { return itsConstant; }
		
		private String itsConstant;
	}
	
	public static final IVarExpansion WRAPPED = new VarExpansionBase() {		

		public String getVarName() { return "$wrapped"; }
		public int getExpansionEstimate(IEstimateContext context) {
			
			// 12 chars estimated for the decoration around the method name.
			MethodSig methodSig = context.getMethodSig();
			if (methodSig == null) { 
				// With no method sig, only the 12-char decoration is counted.
				return 12;
			} else {
				return 12 + methodSig.getMethodName().length();
			}
		}
		public String eval(IEvalContext context) { return context.getWrappedName(); }		
	};

	public static final IVarExpansion WRAPPED_RETURN = new VarExpansionBase() {
		public String getVarName() { return "$wrapped_return"; }
		public int getExpansionEstimate(IEstimateContext context) { return 0; }
		// Template use of $wrapped_return is parsed and estimated as 0, but eval always throws.
		public String eval(IEvalContext context) { throw new RuntimeException("NYI"); }		
	};

	// $method_name generates the quoted method name.
	public static final IVarExpansion METHOD_NAME = new VarExpansionBase() {
				
		public String getVarName() { return "$method_name"; }
		public int getExpansionEstimate(IEstimateContext context) {
			MethodSig methodSig = context.getMethodSig();
			if (methodSig == null) { 
				return 0;
			} else {
				return methodSig.getMethodName().length();
			}
		}
		public String eval(IEvalContext context) { 
			
			// The estimate uses the MethodSig given to the constructor, but eval uses the
			// CtBehavior of the call; the two are expected to name the same method.
			String name = context.getMethod().getName();
			StringBuffer sb = new StringBuffer(name.length() + 2);
			synchronized (sb) {
				sb.append('"').append(name).append('"');
				return sb.toString();								
			}
			
		}		
	};

	// $method_sig generates the quoted method signature.
	public static final IVarExpansion METHOD_SIG = new VarExpansionBase() {
		
		public String getVarName() { return "$method_sig"; }
		public int getExpansionEstimate(IEstimateContext context) {
			MethodSig methodSig = context.getMethodSig();
			if (methodSig == null) { 
				return 0;
			} else {
				// Two extra chars for the quotes added in eval.
				return methodSig.getSignature().length() + 2;
			}
		}
		public String eval(IEvalContext context) throws NotFoundException {
			
			// Throws NotFoundException when the signature's types can't be resolved, which eval
			// passes on to its caller.
			MethodSig methodSig = MethodSig.fromCtBehavior(context.getMethod());
			String signature = methodSig.getSignature();
			
			StringBuffer sb = new StringBuffer(signature.length() + 2);
			synchronized (sb) {
				sb.append('"').append(signature).append('"');
				return sb.toString();								
			}
		}		
	};
	
	/**
	 * Communicates with the var expansion to give them information about the
	 * target code being instrumented.
	 */
	private interface IEvalContext {
		
		/**
		 * Returns the method currently being tuned.
		 */
		public CtBehavior getMethod();

		/**
		 * Returns the wrapped name of the wrapped method being tuned.
		 */
		public String getWrappedName();
		
	}
	
	/**
	 * Communicates with the var expansion to give them information about the
	 * target code being estimated.  This context is only used to
	 * run the expansion estimator.
	 */
	private interface IEstimateContext {
		
		/**
		 * Returns the method sig of the method being tuned (if any).  
		 * It can be null.
		 */
		public MethodSig getMethodSig();

		/**
		 * Returns a temporary store for the estimation call-backs.
		 */
		public Object getValue();
		
		/**
		 * Sets a temporary store for the estimation call-backs.
		 */
		public void setValue(Object value);
		
	}
	
}
