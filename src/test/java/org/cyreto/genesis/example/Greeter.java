/*
 * Greeting contract that GreeterImpl fulfils, found by the naming convention.
 */
package org.cyreto.genesis.example;

public interface Greeter {

    public String greet();

}
