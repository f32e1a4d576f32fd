/*
 * Injector built from the given modules, with AbstractInjector behavior unchanged.
 */
package org.cyreto.genesis.impl;

public class DefaultInjector extends AbstractInjector {
    public DefaultInjector(org.cyreto.genesis.Module... modules) {
        super(modules);
    }
}
