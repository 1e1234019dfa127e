/*
 * Builds each ScopedClassPool directly: the loader-taking variant passes the given loader and
 * false, while the other passes a null loader and true as the final constructor argument.
 */
package com.ixderio.javassist.scopedpool;

import com.ixderio.javassist.ClassPool;

/**
 * The default implementation of ScopedClassPoolFactory
 */
public class ScopedClassPoolFactoryImpl implements ScopedClassPoolFactory {
    @Override
    public ScopedClassPool create(ClassLoader classloader, ClassPool src, 
                                  ScopedClassPoolRepository repository) {
        return new ScopedClassPool(classloader, src, repository, false);
    }

    @Override
    public ScopedClassPool create(ClassPool src, ScopedClassPoolRepository repository) {
        return new ScopedClassPool(null, src, repository, true);
    }
}
