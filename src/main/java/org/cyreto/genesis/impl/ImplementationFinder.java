/*
 * Strategy that looks up an implementation class for an injected type in a class loader.
 */
package org.cyreto.genesis.impl;

public interface ImplementationFinder {
    public <T> Class<? extends T> find(ClassLoader classLoader, Class<T> injectedClass);
}
