/*
 * Holds a method name and an optional list of parameter type names, and compares such signatures
 * by value so they can act as keys in hash-based collections. fromCtBehavior builds one from a
 * Javassist method or constructor, naming each constructor "new". getSignature renders
 * name(type1,type2), for example foo(int,java.lang.String).
 */
package com.ixderio.plugmaker;

import com.ixderio.javassist.CtBehavior;
import com.ixderio.javassist.CtClass;
import com.ixderio.javassist.NotFoundException;

import java.util.List;

public class	MethodSig
{
	private String		itsMethodName;
	/**
	 * Null when no list was given; getParamCount treats null as empty, so a null list and an empty
	 * array compare equal.
	 */
	private String[]	itsParameterTypes;

	public MethodSig(String methodName)
	{
		itsMethodName = methodName;
	}

	public MethodSig(String methodName, List parameterTypes)
	{
		itsMethodName = methodName;
		if (parameterTypes != null)
		{
			itsParameterTypes = new String[parameterTypes.size()];
			parameterTypes.toArray(itsParameterTypes);
		}
	}

	public MethodSig(String methodName, String[] parameterTypes)
	{
		itsMethodName = methodName;
		// Keeps the caller's array itself, so later changes to it alter this signature and its
		// equality.
		itsParameterTypes = parameterTypes;
	}

	public String getMethodName()
	{
		return itsMethodName;
	}

	public String[] getParameterTypes()
	{
		return itsParameterTypes;
	}

	public int getParamCount()
	{
		return itsParameterTypes == null ? 0 : itsParameterTypes.length;
	}

	public String getSignature()
	{
		StringBuffer	sb = new StringBuffer();
		synchronized (sb)
		{
			getSignature(sb);
			return sb.toString();
		}
	}

	public void	getSignature(StringBuffer sb)
	{
		sb.append(itsMethodName).append('(');
		int	n	=	getParamCount();
		for (int i = 0;  i < n;  ++i)
		{
			if (i > 0)
				sb.append(',');
			sb.append(itsParameterTypes[i]);
		}
		sb.append(')');
	}

	/**
	 * Hashes only the name, which fits equals because equal signatures share a name; overloads
	 * land in the same hash bucket.
	 */
	public int	hashCode()
	{
		return itsMethodName.hashCode();
	}

	public boolean	equals(Object obj)
	{
		if (!(obj instanceof MethodSig))
			return false;
		MethodSig	otherMethod	=	(MethodSig) obj;
		if (!itsMethodName.equals(otherMethod.itsMethodName))
			return false;
		int	nParams	=	getParamCount();
		if (nParams != otherMethod.getParamCount())
			return false;
		String[]	params	=	getParameterTypes();
		String[]	otherParams	=	otherMethod.getParameterTypes();
		for (int j = 0;  j < nParams;  ++j)
			if (!params[j].equals(otherParams[j]))
				return false;
		return true;
	}

	public static MethodSig	fromCtBehavior(CtBehavior behavior)
					throws NotFoundException
	{
		CtClass[]	params	=	behavior.getParameterTypes();
		// A null parameter array from the behavior is treated as no parameters.
		int	nParams	=	params == null ? 0 : params.length;

		String[]	paramTypes	=	new String[nParams];
		for (int pIdx = 0;  pIdx < nParams;  ++pIdx)
			paramTypes[pIdx] = params[pIdx].getName();

		String	methodName;
		if (behavior.getMethodInfo().isConstructor())
			methodName = "new";
		else
			methodName = behavior.getName();
		return new MethodSig(methodName, paramTypes);
	}
}
