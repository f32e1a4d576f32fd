/*
 * Base for implementation finders that keeps the ReflectionHelper handed to it by the injector,
 * rejecting null with a GenesisException so a finder never holds a missing helper.
 */
package org.cyreto.genesis.impl;

import org.cyreto.common.exception.GenesisException;
import org.cyreto.common.helper.ReflectionHelper;

public abstract class AbstractImplementationFinder implements ImplementationFinder {

    protected ReflectionHelper reflectionHelper;

    public void setReflectionHelper(ReflectionHelper reflectionHelper) {
        if (reflectionHelper == null) {
            throw new GenesisException("ReflectionHelper must not be null");
        }
        this.reflectionHelper = reflectionHelper;
    }

}
