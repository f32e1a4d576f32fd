/*
 * Module with no configuration of its own, shared through getInstance().
 */
package org.cyreto.genesis.impl;

public class DefaultModule extends AbstractModule {

    public static DefaultModule getInstance() {
        return getInstance(DefaultModule.class);
    }
}
