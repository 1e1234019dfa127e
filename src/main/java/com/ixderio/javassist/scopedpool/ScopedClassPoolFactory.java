package com.ixderio.javassist.scopedpool;

import com.ixderio.javassist.ClassPool;

/**
 * The factory interface for creating ScopedClassPools
 */
public interface ScopedClassPoolFactory {
    /**
     * Create a new ScopedClassPool
     * 
     * @param classloader the classloader that the ScopedClassPool represents
     * @param src the source ClassPool
     * @param repository the repository that created the ScopedClassPool
     * @return a new ScopedClassPool
     */
    public ScopedClassPool create(ClassLoader classloader, ClassPool src, 
                                  ScopedClassPoolRepository repository);

    /**
     * Create a new ScopedClassPool
     *
     * @param src the source ClassPool
     * @param repository the repository that created the ScopedClassPool
     * @return a new ScopedClassPool
     */
    public ScopedClassPool create(ClassPool src, ScopedClassPoolRepository repository);
}
