package com.ixderio.plugmaker;

import com.ixderio.javassist.CtBehavior;
import com.ixderio.javassist.CtClass;
import com.ixderio.javassist.NotFoundException;

/**
 * I am a base class for all the conditions that are used to
 * test if an instrument is to be turned on or off.
 * 
 */
public abstract class Condition {

	/**
	 * Returns the boolean indicating whether the condition is true or false.
	 * @param context is the context used to compute the condition. 
	 */
	public abstract boolean eval(IContext context);
	
	/**
	 * Retrieves a description of this condition.
	 * @param sb is a string buffer where to append the description.
	 */
	public abstract void getDescription(StringBuffer sb); 

	/**
	 * Retrieves a description of this condition.
	 */
	public String getDescription() { 
		StringBuffer sb = new StringBuffer();
		synchronized (sb) {
			// Subclasses append into the shared buffer, which lets nested conditions build one
			// string without copies.
			getDescription(sb);
			return sb.toString(); 
		}
	}

	/**
	 * Support for alias.
	 */
	public String getAlias() { return itsAlias; }

	public void setAlias(String alias) { itsAlias = alias; }

	private String itsAlias;
	
	
	/* -------------------------------------------------------------------------------
	 * AND
	 * ------------------------------------------------------------------------------- */
	
	public static class And extends Condition {
		
		public And(Condition left, Condition right) {
			itsLeftOperand = left;
			itsRightOperand = right;
		}
		public boolean eval(IContext context) {
			// Short-circuits: the right operand is not evaluated, and its class lookup and caching
			// don't happen, when the left is false.
			return itsLeftOperand.eval(context) && itsRightOperand.eval(context);
		}
		public void getDescription(StringBuffer sb) { 
			itsLeftOperand.getDescription(sb);
			sb.append(" && ");
			itsRightOperand.getDescription(sb);
		}
		private Condition itsLeftOperand;
		private Condition itsRightOperand; 
		
	}
	
	/* -------------------------------------------------------------------------------
	 * OR
	 * ------------------------------------------------------------------------------- */
	
	public static class Or extends Condition {
		
		public Or(Condition left, Condition right) {
			itsLeftOperand = left;
			itsRightOperand = right;
		}
		public boolean eval(IContext context) {
			// Short-circuits: the right operand is not evaluated when the left is true.
			return itsLeftOperand.eval(context) || itsRightOperand.eval(context);
		}
		public void getDescription(StringBuffer sb) { 
			itsLeftOperand.getDescription(sb);
			sb.append(" || ");
			itsRightOperand.getDescription(sb);
		}
		private Condition itsLeftOperand;
		private Condition itsRightOperand; 
		
	}
	
	/* -------------------------------------------------------------------------------
	 * NOT
	 * ------------------------------------------------------------------------------- */
	
	public static class Not extends Condition {
		
		public Not(Condition operand) {
			itsCondition = operand;
		}
		public boolean eval(IContext context) {
			return !(itsCondition.eval(context));
		}
		public void getDescription(StringBuffer sb) { 
			sb.append('!');
			itsCondition.getDescription(sb);
		}
		private Condition itsCondition;
		
	}
	
	/* -------------------------------------------------------------------------------
	 * PARENTHESIS
	 * ------------------------------------------------------------------------------- */
	
	public static class Parenthesis extends Condition {
		
		public Parenthesis(Condition condition) {
			itsCondition = condition;
		}
		/**
		 * Only changes the description; evaluation is the same as the wrapped condition.
		 */
		public boolean eval(IContext context) {
			return itsCondition.eval(context);
		}
		public void getDescription(StringBuffer sb) { 
			sb.append('(');
			itsCondition.getDescription(sb);
			sb.append(')');
		}
		private Condition itsCondition;
		
	}
	
	/* -------------------------------------------------------------------------------
	 * CLASS EXISTS - true if a class exists.
	 * ------------------------------------------------------------------------------- */
	
	public static class Class extends Condition {
		
		public Class(String className, boolean mustNegate) {
			itsClassName = className;
			itMustNegate = mustNegate;
		}
		
		/**
		 * We check if this condition is true or false by looking up the class.
		 * Note that we cache the result in the plugmaker.
		 */
		public boolean eval(IContext context) {
			PlugMaker plugMaker = context.getPlugMaker();
			// The cache is keyed by this condition object and kept in the PlugMaker, so a lookup
			// is done once per PlugMaker rather than per class instrumented.
			Boolean cachedValue = plugMaker.getClassConditionValue(this);
			boolean computedValue;
			if (cachedValue == null) {
				
				// ok, we need to swim down the deep dark murky waters of trying to
				// get the class from Javassist.  It is an exception driven approach
				// so... we need to deal with that.
				try {
					CtClass cls = context.getCtClass(itsClassName);
					computedValue = (cls != null); 
				} 
				catch (NotFoundException ex) { 
					// A missing class is a normal false result, not an error.
					computedValue = false; 
				}			
				// The cached value already includes the negation, so a cache hit must not negate
				// again.
				if (itMustNegate) { computedValue = !(computedValue); }
				
				plugMaker.setClassConditionValue(this, computedValue);				
			}
			else {
				computedValue = cachedValue.booleanValue();
			}
			return computedValue;
		}
		
		public void getDescription(StringBuffer sb) { 
			// The description begins with a space when negated.
			if (itMustNegate) sb.append(" not ");
			sb.append("exists class ").append(itsClassName);
			sb.append(" (alias = ").append(getAlias()).append(")");
		}
		
		String itsClassName;
		boolean itMustNegate;
	}
	

	/* -------------------------------------------------------------------------------
	 * METHOD EXISTS - true if a method is declared in a class.
	 * ------------------------------------------------------------------------------- */
	
	public static class Method extends Condition {
		
		public Method(String className, MethodSig methodSig, boolean mustNegate) {
			itsClassName = className;
			itsMethodSig = methodSig;
			itMustNegate = mustNegate;
		}
		
		/**
		 * We check if this condition is true or false by looking up the declared method.
		 * Note that we cache the result in the plugmaker.
		 */
		public boolean eval(IContext context) {
			PlugMaker plugMaker = context.getPlugMaker();
			Boolean cachedValue = plugMaker.getMethodConditionValue(this);
			boolean computedValue;
			if (cachedValue == null) {
				
				// ok, we need to swim down the deep dark murky waters of trying to
				// get the method from Javassist.  It is an exception driven approach
				// so... we need to deal with that.
				try {
					CtClass cls = context.getCtClass(itsClassName);
					// A missing class or method both end in NotFoundException and give false.
					CtBehavior meth = context.getDeclaredCtMethod(
						cls, 
						itsMethodSig.getMethodName(), 
						itsMethodSig.getParameterTypes());
					
					computedValue = (meth != null); 
				} 
				catch (NotFoundException ex) { 
					computedValue = false; 
				}			
				if (itMustNegate) { computedValue = !(computedValue); }
				
				// The negated result is cached, the same as for class conditions.
				plugMaker.setMethodConditionValue(this, computedValue);				
			}
			else {
				computedValue = cachedValue.booleanValue();
			}
			return computedValue;
		}
		
		public void getDescription(StringBuffer sb) { 
			if (itMustNegate) sb.append(" not ");
			sb.append("exists method ").append(itsClassName);
			sb.append(' ');
			itsMethodSig.getSignature(sb);
			sb.append(" (alias =").append(getAlias()).append(")");
		}
		
		String itsClassName;
		MethodSig itsMethodSig;
		boolean itMustNegate;
	}
	
}
