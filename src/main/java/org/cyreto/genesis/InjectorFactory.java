/*
 * Hands out an Injector; implementations decide how it is built.
 */
package org.cyreto.genesis;

public interface InjectorFactory {

    public Injector getInjector();

}
