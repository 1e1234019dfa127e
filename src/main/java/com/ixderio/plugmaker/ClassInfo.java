package com.ixderio.plugmaker;

import java.io.IOException;

/**
 * Provides information on a class file.
 */
class ClassInfo {
	private final String itsClassName;
	private final String itsSuperName;
	private final String[] itsInterfaces;

	public ClassInfo(final ClassFile aClass) {
		itsClassName = conform(aClass.getClassName());
		itsSuperName = conform(aClass.getSuperName());
		// The array is changed in place; getInterfaces on ClassFile builds a new one on every
		// call.
		itsInterfaces = aClass.getInterfaces();
		if (itsInterfaces != null) {
			final int l = itsInterfaces.length;
			for (int i = 0; i < l; i++) {
				itsInterfaces[i] = conform(itsInterfaces[i]);
			}
		}
	}

	public String getClassName() {
		return itsClassName;
	}

	public String getSuperClassName() {
		return itsSuperName;
	}

	public String[] getInterfaces() {
		return itsInterfaces;
	}

	private static String conform(final String aClass) {
		if (aClass == null) {
			return null;
		}
		// Interned so names from many class files share one instance.
		return aClass.replace('/', '.').intern();
	}

	/**
	 * Indicates whether the class described by the current
	 * <code>ClassInfo</code> matches the reference.
	 * 
	 * @param aPlugMaker
	 *            the hosting <code>Plugmaker</code> instance. This allows to
	 *            resolve indirect class hierarchies.
	 * @param aLoader
	 *            the loader that will be used to resolve indirect references
	 *            during instrumentation.
	 * @param aClassName
	 *            the class name that should be assignable to the current one.
	 *            MUST be in the . form, dollar-included if the class is not
	 *            top-level.
	 * @return <code>true</code> if the current class is assignable to the
	 *         given class name, <code>false</code> if the assignability
	 *         cannot be demonstrated.
	 * @throws IOException
	 *             in case of any parsing error.
	 */
	public boolean isAssignableFrom(PlugMaker aPlugMaker, ClassLoader aLoader,
			String aClassName) throws IOException {
		// reference == assignment
		if (itsClassName.equals(aClassName)) {
			// Comparison uses dotted names, which is why conform rewrites slashes.
			return true;
		}

		// short-cut by subtypes that are specified in the class file
		// 1. hierarchy
		if (itsSuperName != null && itsSuperName.equals(aClassName)) {
			return true;
		}
		// 2. interface implementation
		if (itsInterfaces != null) {
			for (int i = 0, length = itsInterfaces.length; i < length; i++) {
				if (itsInterfaces[i].equals(aClassName)) {
					return true;
				}
			}
		}

		// check all types that is specified in the class file
		// 1. hierarchy
		if (itsSuperName != null) {
			// Resolution goes through the PlugMaker with the given loader; a class it cannot
			// resolve gives null and that branch is skipped, not failed.
			ClassInfo mySC = aPlugMaker.loadClass(aLoader, itsSuperName);
			if (mySC != null
					&& mySC.isAssignableFrom(aPlugMaker, aLoader, aClassName)) {
				return true;
			}
		}
		// 2. interface implementation
		if (itsInterfaces != null) {
			for (int i = 0, length = itsInterfaces.length; i < length; i++) {
				ClassInfo mySuperIF = aPlugMaker.loadClass(aLoader,
						itsInterfaces[i]);
				if (mySuperIF != null
						&& mySuperIF.isAssignableFrom(aPlugMaker, aLoader,
								aClassName)) {
					return true;
				}
			}
		}

		// fails otherwise
		return false;
	}
}
