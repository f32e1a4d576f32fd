package org.cyreto.genesis;

import org.cyreto.genesis.impl.InjectionContext;

/**
 * Processor that postprocess the implementation class found for a given interface or superclass.
 */
public interface ImplementationClassProcessor {

    /**
     * Receives the implementation class found for a type and returns the class to use in its
     * place.
     */
    Class process(Class implementationClass, Injector injector, InjectionContext ctx);

}
