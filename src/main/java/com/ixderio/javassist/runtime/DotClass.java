package com.ixderio.javassist.runtime;

/**
 * Runtime support for <code>.class</code> expressions.
 */
public class DotClass {
    /**
     * Converts a {@link ClassNotFoundException} into a
     * {@link NoClassDefFoundError} carrying the same message.
     *
     * @param t the exception raised while resolving the class.
     * @return NoClassDefFoundError instance with the same message.
     */
    public static NoClassDefFoundError fail(ClassNotFoundException t) {
    	// Only the message carries over; the original exception is not attached as a cause, so its
    	// stack trace is lost.
    	return new NoClassDefFoundError(t.getMessage());
    }

}
