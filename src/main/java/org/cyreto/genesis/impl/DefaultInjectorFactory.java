/*
 * Factory that inherits all its behavior from AbstractInjectorFactory unchanged.
 */
package org.cyreto.genesis.impl;

public class DefaultInjectorFactory extends AbstractInjectorFactory {

}
