package com.ixderio.plugmaker;

/**
 * A holder for the Java bootstrap classloader.
 */
class BootClassLoaderRef {
	/**
	 * Resolved once at class initialization, when the field is still null, so the guard inside
	 * never short-circuits on this path.
	 */
	private static volatile ClassLoader itsBootClassLoader = getBootClassLoader();

	/**
	 * Returns the bootstrap classloader if it can be resolved. May return
	 * <code>null</code>
	 *
	 * @return the best matching bootstrap classloader, otherwise returns
	 * 	<code>null</code> if the bootstrap classloader could not be identified.
	 */
	static ClassLoader get() {
		return itsBootClassLoader;
	}

	private static ClassLoader getBootClassLoader() {
		try {
			if (itsBootClassLoader != null) {
				// already resolved
				return itsBootClassLoader;
			}
			ClassLoader myCL = ClassLoader.getSystemClassLoader();
			if (myCL == null) {
				// fall back to the loader of this class
				myCL = BootClassLoaderRef.class.getClassLoader();
				if (myCL == null) {
					return null;
				}
			}
			ClassLoader myParent = null;
			while (true) {
				// walk up to the topmost parent
				myParent = myCL.getParent();
				// Parentless or self-parented loaders end the walk, which stops a cycle from
				// looping forever.
				if (myParent == null || myParent == myCL) {
					// the Oracle policy classloader is not taken as boot classloader
					if ("oracle.classloader.PolicyClassLoader".equals(myCL
							.getClass().getName())) {
						// A top loader of that class yields null instead of being used as the boot
						// loader.
						return null;
					}
					// we have a match
					break;
				}
				myCL = myParent;
			}
			itsBootClassLoader = myCL;
			return myCL;
		} catch (Throwable myThrowable) {
			// Any failure, a SecurityException included, makes the holder report null.
			return null;
		}
	}
}
