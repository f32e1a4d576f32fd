package org.cyreto.genesis.example.impl;

import javax.inject.Inject;

import org.cyreto.genesis.example.Example;
import org.cyreto.genesis.example.Greeter;

/**
 * Found for {@link Greeter} by convention: p.Foo is implemented by p.impl.FooImpl.
 */
public class GreeterImpl implements Greeter {

    /**
     * Injected despite being private. With ExampleModule it holds World, so greet() returns
     * "Hello, world!".
     */
    @Inject
    private Example.Name name;

    @Override
    public String greet() {
        return "Hello, " + name.get() + "!";
    }

}
